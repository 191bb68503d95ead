// Stand-in for the Baidu map SDK: a map point of interest; the app only names the type.
package com.baidu.mapapi.map;

public class MapPoi {
}
