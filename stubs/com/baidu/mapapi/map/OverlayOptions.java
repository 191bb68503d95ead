// Stand-in for the Baidu map SDK: what BaiduMap.addOverlay takes.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Marker create();
}
