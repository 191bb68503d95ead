// Stand-in for the Baidu map SDK: the app only declares a field of this type.
package com.baidu.mapapi;

public class BMapManager {
}
