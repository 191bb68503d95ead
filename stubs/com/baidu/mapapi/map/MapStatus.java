// Stand-in for the Baidu map SDK: the map's zoom; nothing is drawn, so it is not kept.
package com.baidu.mapapi.map;

public class MapStatus {
	public static class Builder {
		public Builder zoom(float zoom) {
			return this;
		}

		public MapStatus build() {
			return new MapStatus();
		}
	}
}
