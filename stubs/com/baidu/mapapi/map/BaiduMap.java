// Stand-in for the Baidu map SDK: keeps the markers, the info window and the marker and long-press
// listeners it is given; the getters let a test read them and fire the listeners. Nothing is drawn, so
// the map status and the my-location layer are taken and dropped, and no map click ever comes.
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mapView;
	private final List<Marker> overlays = new ArrayList<Marker>();
	private InfoWindow infoWindow;
	private OnMapLongClickListener onMapLongClickListener;
	private OnMarkerClickListener onMarkerClickListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public Marker addOverlay(OverlayOptions options) {
		Marker marker = options.create();
		overlays.add(marker);
		return marker;
	}

	public List<Marker> getOverlays() {
		return Collections.unmodifiableList(overlays);
	}

	/** Removes the markers and the info window. */
	public void clear() {
		overlays.clear();
		hideInfoWindow();
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		mapView.addView(window.getView(), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			mapView.removeView(infoWindow.getView());
			infoWindow = null;
		}
	}

	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	public void setMapStatus(MapStatusUpdate update) {
	}

	public void animateMapStatus(MapStatusUpdate update) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMyLocationData(MyLocationData data) {
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	public OnMapLongClickListener getOnMapLongClickListener() {
		return onMapLongClickListener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}
}
