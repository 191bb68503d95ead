// Stand-in for the Baidu map SDK: the settings of a marker to add.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
	public enum MarkerAnimateType {
		drop
	}

	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/** Nothing is drawn, so there is no order, dragging or animation. */
	public MarkerOptions zIndex(int zIndex) {
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		return this;
	}

	public MarkerOptions animateType(MarkerAnimateType type) {
		return this;
	}

	@Override
	Marker create() {
		return new Marker(position, icon);
	}
}
