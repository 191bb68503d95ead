// Stand-in for the Baidu map SDK: a change of the map status; what it leaves unset stays as it was.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	private final MapStatus status;
	private final LatLng target;

	MapStatusUpdate(MapStatus status, LatLng target) {
		this.status = status;
		this.target = target;
	}

	MapStatus applyTo(MapStatus current) {
		float zoom = status != null ? status.zoom : current.zoom;
		return new MapStatus(zoom, target != null ? target : current.target);
	}
}
