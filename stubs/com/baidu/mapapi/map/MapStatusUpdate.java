// Stand-in for the Baidu map SDK: a change of the map status, which nothing draws.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
}
