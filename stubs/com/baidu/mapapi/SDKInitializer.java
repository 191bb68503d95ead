// Stand-in for the Baidu map SDK: there is no map engine or key check to set up here.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
