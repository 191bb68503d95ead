/*
 * Shows a Baidu map centred on the device and marks parking lots that the server's searchNearby
 * endpoint returns within 1000 of a chosen point. Four triggers pick that point: the first
 * location fix, a long press on the map, the locate button, and a place returned by the search
 * activity. Each successful search replaces the shared list field, and the marker-click handler
 * later matches clicked markers against that list to fill an info-window popup. The popup's
 * navigation link opens a bottom dialog that passes the start and end values kept in Common to the
 * Amap or Baidu Map app, or to the app store when that app is missing. Map, button, mode and
 * first-fix state are static, so the nested fragment and the location listener reach them without
 * an activity reference.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Operation.Utils;
import com.ralvomex.Service.Common;
import com.ralvomex.Type.AddressInfo;
import com.ralvomex.Type.ParkInfo;
import com.ralvomex.Type.ParkList;
import com.ralvomex.Type.ResultData;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class StopNavigation extends Activity {


	public static final String KEY = "YOUR_BAIDU_MAP_KEY";
	// 定位相关
	public BDLocationListener myListener = new MyLocationListenner();

	/**
	 * Static, so it can only reach the activity's static fields: requestLocButton, mCurrentMode,
	 * mBaiduMap and mCurrentMarker. onCreate adds it only on a fresh start.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.stop_navigation,
					container, false);

			// 定位图层初始化
			requestLocButton = (Button) rootView.findViewById(R.id.button1);
			// COMPASS is only stored here, not applied to the map. The map gets a location mode
			// only on the first button click.
			mCurrentMode = MyLocationConfiguration.LocationMode.COMPASS;
			requestLocButton.setText("??");
			View.OnClickListener btnClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					// Each click moves to the next mode in the cycle COMPASS → NORMAL → FOLLOWING
					// → COMPASS and applies it to the shared map. For example, the first click
					// starts from the stored COMPASS and sets NORMAL. The same mCurrentMarker is
					// passed every time.
					switch (mCurrentMode) {
					case NORMAL:
						requestLocButton.setText("??");
						mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
						mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
								mCurrentMode, true, mCurrentMarker));
						break;
					case COMPASS:
						requestLocButton.setText("??");
						mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
						mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
								mCurrentMode, true, mCurrentMarker));
						break;
					case FOLLOWING:
						requestLocButton.setText("??");
						mCurrentMode = MyLocationConfiguration.LocationMode.COMPASS;
						mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
								mCurrentMode, true, mCurrentMarker));
						break;
					default:
						break;
					}
				}
			};
			requestLocButton.setOnClickListener(btnClickListener);
			return rootView;
		}
	}

	/**
	 * 构造广播监听类，监听 SDK key 验证以及网络异常广播
	 */
	public class SDKReceiver extends BroadcastReceiver {
		/**
		 * Gets only the three actions that onCreate adds to the filter before registering this
		 * receiver.
		 */
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (s.equals("permission check error")) {

			} else if (s.equals("permission check ok")) {

			} else if (s.equals("network error")) {

			}
		}
	}

	// 定位相关
	private static LocationClient mLocClient = null;
	private BMapManager mBMapMan = null;
	/**
	 * Assigned only by the destination search in onActivityResult. It holds the last park marker
	 * added there.
	 */
	private Marker marker;
	/**
	 * Shared by both navigation buttons in the dialog. Each click overwrites it with the intent it
	 * is about to start.
	 */
	public Intent intent;
	public String data;
	/**
	 * Passed to startActivityForResult. onActivityResult switches on the result code only, so this
	 * value is not checked on return.
	 */
	private static final int REQUEST_CODE = 0;

	private ListView mListView;
	public ArrayAdapter<String> aAdapter;
	public AutoCompleteTextView autoComplete;
	public List<String> suggest;

	/**
	 * Reset to true in every onCreate. The listener then treats the next fix as the first: it
	 * centres the map, stores the start values and runs a nearby search.
	 */
	private static boolean isFirstLoc;

	private Button btn_loc;

	/**
	 * Static so the nested fragment's click listener can relabel it.
	 */
	private static Button requestLocButton;

	private static MapView mMapView;

	private TextView mTextView;
	private static BaiduMap mBaiduMap;

	/**
	 * Starts empty and is replaced, not appended, by every successful search. Marker clicks match
	 * only against the latest response.
	 */
	List<ParkInfo> list = new ArrayList<ParkInfo>();
	private InfoWindow mInfoWindow;

	/**
	 * Stays null until a destination comes back from the search activity. The marker-click handler
	 * reads it once Common holds a destination.
	 */
	AddressInfo add_info;

	/**
	 * Overwritten by each successful network response before its return code is checked.
	 */
	ParkList p_list;
	private SDKReceiver mReceiver;
	private static MyLocationConfiguration.LocationMode mCurrentMode;
	private static BitmapDescriptor mCurrentMarker;

	private boolean isshowing = true;

	/**
	 * Re-bound on every marker click to the views of the newly inflated popup. Between clicks they
	 * refer to the last popup shown.
	 */
	private TextView p_park_name;
	private TextView p_pack_distence;
	private TextView p_pack_type;
	private TextView p_pack_port;
	private TextView p_pack_kong;
	private TextView p_park_state;
	private TextView p_park_address;
	private TextView t_park_navigation;

	private Button send_to_gaodemap;
	private Button send_to_baidumap;
	private Button send_exit;
	private static Button button9;

	/**
	 * Uses the application context so the client is not tied to this view hierarchy. Fixes come in
	 * bd09ll, the map's own system, which is why the Baidu Map intent gets raw coordinates while
	 * the Amap path converts first. A scan span of 10000 ms refreshes the location every 10 s.
	 * Address lookup is enabled so getAddrStr and getCity are filled for Common's start address
	 * and city.
	 */
	public void initBaiduMap() {
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(10000);
		option.setIsNeedAddress(true);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}


	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	/**
	 * isFirstLoc is set before initBaiduMap starts the client, so the first fix is handled as
	 * first. Listeners that use mTextView are registered before it is looked up, which is fine
	 * because none of them can fire until onCreate returns.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stop_navigation);

		isFirstLoc = true; // 第一次定位

		initBaiduMap();

		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.bmapView);
		btn_loc = (Button) findViewById(R.id.btn_loc);
		// 隐藏缩放控件
		View child = mMapView.getChildAt(1);
		if (child != null&& (child instanceof ZoomControls)) {
			child.setVisibility(View.INVISIBLE);

		}

		mBaiduMap = mMapView.getMap();
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// Sets zoom 17 without a target. Every later recentring resets this zoom before animating
		// to its point.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory
				.newMapStatus(new MapStatus.Builder().zoom(17).build()));


		// Routes through the overridden onSearchRequested, which opens the search activity for a
		// result.
		findViewById(R.id.srh_sreach).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						onSearchRequested();
					}
				});

		/** 隐藏infowindow*/
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			// Any plain tap on the map closes an open parking popup.
			public void onMapClick(LatLng latLng) {
				mBaiduMap.hideInfoWindow();
			}

			public boolean onMapPoiClick(MapPoi mapPoi) {
				// Returning false leaves POI taps to the map's default handling.
				return false;
			}
		});

		/*** 长按地图显示该点周边停车场*/

		mBaiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {

			// Clears every overlay, so the previous lots and destination icon disappear before the
			// new search. The drop-animated icon is added at once, and the lot markers are added
			// later when the response arrives. The icon is not stored in add_info, so clicking it
			// later opens a popup instead of the "selected position" toast.
			public void onMapLongClick(LatLng point) {
				mBaiduMap.setMapStatus(MapStatusUpdateFactory
						.newMapStatus(new MapStatus.Builder().zoom(17).build()));
				// Clearing also hides an open info window along with all markers.
				mBaiduMap.clear();
				mTextView.setText("请告诉我您去哪儿？");
				//地图移动的方法和中心店背景的设置。
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(point);

				mBaiduMap.animateMapStatus(u);

				// 点图标自定义
				BitmapDescriptor bitmap = BitmapDescriptorFactory
						.fromResource(R.drawable.search_icon);

				// 构建MarkerOption，用于在地图上添加Marker
				OverlayOptions option = new MarkerOptions().position(point)
						.icon(bitmap).zIndex(9).draggable(true)
						.animateType(MarkerOptions.MarkerAnimateType.drop);
				// 在地图上添加Marker，并显示
				mBaiduMap.addOverlay(option);


				// Null is passed as the constructor argument here. onActivityResult passes the
				// activity instead. The request is a POST of the formatted URL with an empty body.
				// The URL carries the device id as sid, the time in whole seconds as tstamp, and
				// longitude before latitude with a range of 1000.
				new NetworkControl(null) {

					@Override
					public void onPostExecute(ResultData r_data) {
						// On a successful request with return code "00", the list is replaced and
						// one marker is drawn per lot. On any other code, the parsed code and
						// message are copied into r_data. Either way, super.onPostExecute receives
						// r_data.
						if (r_data.isSuc()) {
							p_list = new ParkList(r_data.result_data);

							if (p_list.return_code.equals("00")) {

								list = p_list.park_list;

								for (int i = 0; i < list.size(); i++) {

									String park_lat = list.get(i).m_lat;
									String park_lng = list.get(i).m_lng;

									// Coordinates arrive as strings. A value Double.valueOf cannot
									// parse throws NumberFormatException and stops drawing the
									// remaining lots.
									LatLng pt2 = new LatLng(Double
											.valueOf(park_lat), Double
											.valueOf(park_lng));
									BitmapDescriptor park_p;
									// The icon family depends on p_type. A type outside the six
									// listed names uses the s_ icons, and a listed type uses the
									// c_ icons. Within each family, u_state "00" or "01" gives
									// gray. Any other state gives red when b_seat is 0 and blue
									// otherwise. For example, type "停车楼" with state "02" and
									// b_seat 0 gives c_red_icon.
									if(!"院内停车场".equals(list.get(i).p_type) && !"地下停车场".equals(list.get(i).p_type) && !"露天停车场".equals(list.get(i).p_type) && !"停车楼".equals(list.get(i).p_type) && !"机械式立体停车库".equals(list.get(i).p_type) && !"地下+露天".equals(list.get(i).p_type)){
										if (list.get(i).u_state.equals("00")) {
											park_p = BitmapDescriptorFactory
													.fromResource(R.drawable.s_gray_icon_park_f);
										} else if (list.get(i).u_state
												.equals("01")) {
											park_p = BitmapDescriptorFactory
													.fromResource(R.drawable.s_gray_icon_park_f);
										} else{ 
											if(list.get(i).b_seat == 0){ 
												park_p =  BitmapDescriptorFactory
														.fromResource(R.drawable.s_red_icon_full); 
											}else{ 
												park_p =  BitmapDescriptorFactory
														.fromResource(R.drawable.s_blue_icon_park_f); 
											} 
										}
									}else{
										if (list.get(i).u_state.equals("00")) {
											park_p = BitmapDescriptorFactory
													.fromResource(R.drawable.c_gray_icon);
										} else if (list.get(i).u_state
												.equals("01")) {
											park_p = BitmapDescriptorFactory
													.fromResource(R.drawable.c_gray_icon);
										} else{ 
											if(list.get(i).b_seat == 0){ 
												park_p =  BitmapDescriptorFactory
														.fromResource(R.drawable.c_red_icon); 
											}else{ 
											park_p =  BitmapDescriptorFactory
													.fromResource(R.drawable.c_blue_icon); 
										} 
									}
									}
									
									OverlayOptions option1 = new MarkerOptions()
											.position(pt2).icon(park_p);
									// These markers get no zIndex or draggable flag, unlike the
									// search icon added at zIndex 9.
									mBaiduMap.addOverlay(option1);
								}
							} else {
								// Exposes the server's failure code and message to the base
								// class's handling.
								r_data.return_code = p_list.return_code;
								r_data.error_mess = p_list.error_mess;
							}
						}
						super.onPostExecute(r_data);
					}
				}.execute(new String[] {
						"POST",
						String
								.format(
										"%ssearchNearby?sid=%s&tstamp=%d&lng=%s&lat=%s&range=%d",
										getString(R.string.server_url),
										((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
												.getDeviceId(),
										System.currentTimeMillis() / 1000,

										point.longitude, point.latitude, 1000),
						"" });



			}
		});



		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			// The map recentres and zooms to 17 on the clicked marker before the popup is chosen.
			// There are three branches. If no destination is set in Common, any marker opens the
			// popup. If a destination is set, markers away from add_info's coordinates open the
			// popup. The destination marker itself only shows a toast.
			public boolean onMarkerClick(Marker p) {

				LatLng pt = new LatLng(p.getPosition().latitude, p
						.getPosition().longitude);

				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(pt);
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(17).build()));
				mBaiduMap.animateMapStatus(u);

				if (Common.getYourlat() == null || Common.getYourlat() == ""
						|| Common.getYourlng() == "" || Common.getYourlng() == null) {
					// The end coordinates are set before matching, so navigation targets the
					// clicked marker even when no lot matches.
					Common.setEndLatitude(p.getPosition().latitude);
					Common.setEndLongitude(p.getPosition().longitude);
					View view = getLayoutInflater().inflate(
							R.layout.popwindow, null, false);
					p_park_name = (TextView) view.findViewById(R.id.p_park_name);
					p_pack_distence = (TextView) view.findViewById(R.id.p_pack_distence);
					p_pack_type = (TextView) view.findViewById(R.id.p_pack_type);
					p_pack_port = (TextView) view.findViewById(R.id.p_pack_port);
					p_pack_kong = (TextView) view.findViewById(R.id.p_pack_kong);
					p_park_state = (TextView) view.findViewById(R.id.p_park_state);
					p_park_address = (TextView) view.findViewById(R.id.p_park_address);
					// Each popup gets its own listener. The dialog it opens reads whatever start
					// and end values Common holds at tap time.
					t_park_navigation = (TextView) view.findViewById(R.id.t_park_navigation);
					t_park_navigation.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showDialog();
						}
					});
					// A lot is matched to the clicked marker by the numbers its marker was built
					// from. It relies on list from the last successful search (empty before the
					// first). If nothing matches, the popup keeps its layout defaults and EndAdd
					// keeps its previous value.
					for (int j = 0; j < list.size(); j++) {
						if (Double.valueOf(list.get(j).m_lat) == p.getPosition().latitude
								&& Double.valueOf(list.get(j).m_lng) == p.getPosition().longitude) {

							Log.e("kk", list.get(j).p_name
									+ list.get(j).distance
									+ list.get(j).p_type
									+ list.get(j).t_seat + list.get(j).p_adr);

							p_park_name.setText(list.get(j).p_name);
							Common.setEndAdd(list.get(j).p_name);
							// Distance is shown as the integer followed by the metre suffix. For
							// example, 350 becomes "350米".
							p_pack_distence.setText(String.format("%s米",Integer.toString(list.get(j).distance)));
							p_pack_type.setText(list.get(j).p_type);
							p_pack_port.setText(Integer.toString(list.get(j).t_seat));
							p_pack_kong.setText(Integer.toString(list.get(j).b_seat));                                                                                                                            
							// Uses the same state codes as the icon colours: "00" and "01" get the
							// two offline labels, and any other code is shown as online.
							if(list.get(j).u_state.equals("00")){
								p_park_state.setText("未注册");
							}
							else if(list.get(j).u_state.equals("01")){
								p_park_state.setText("未上线");
							}
							else{
								p_park_state.setText("在线");
							}
							p_park_address.setText(list.get(j).p_adr);
							break;
						} else {
							continue;
						}
					}

					// The offset of -70 lifts the popup above the marker's anchor point.
					mInfoWindow = new InfoWindow(view, pt, -70);
					mBaiduMap.showInfoWindow(mInfoWindow);
				} else if (Double.valueOf(add_info.lat) != p.getPosition().latitude
						|| Double.valueOf(add_info.lng) != p.getPosition().longitude) {
					Common.setEndLatitude(p.getPosition().latitude);
					Common.setEndLongitude(p.getPosition().longitude);
					View view = getLayoutInflater().inflate(
							R.layout.popwindow, null, false);
					p_park_name = (TextView) view.findViewById(R.id.p_park_name);
					p_pack_distence = (TextView) view.findViewById(R.id.p_pack_distence);
					p_pack_type = (TextView) view.findViewById(R.id.p_pack_type);
					p_pack_port = (TextView) view.findViewById(R.id.p_pack_port);
					p_pack_kong = (TextView) view.findViewById(R.id.p_pack_kong);
					p_park_state = (TextView) view.findViewById(R.id.p_park_state);
					p_park_address = (TextView) view.findViewById(R.id.p_park_address);
					t_park_navigation = (TextView) view.findViewById(R.id.t_park_navigation);
					t_park_navigation.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showDialog();
						}
					});
					for (int j = 0; j < list.size(); j++) {
						if (Double.valueOf(list.get(j).m_lat) == p.getPosition().latitude
								&& Double.valueOf(list.get(j).m_lng) == p.getPosition().longitude) {

							Log.e("kk", list.get(j).p_name
									+ list.get(j).distance
									+ list.get(j).p_type
									+ list.get(j).t_seat + list.get(j).p_adr);

							p_park_name.setText(list.get(j).p_name);
							// Only a matched lot updates the end name. Otherwise, navigation
							// reuses the name from an earlier match.
							Common.setEndAdd(list.get(j).p_name);
							p_pack_distence.setText(String.format("%s米",Integer.toString(list.get(j).distance)));
							p_pack_type.setText(list.get(j).p_type);
							p_pack_port.setText(Integer.toString(list.get(j).t_seat));
							p_pack_kong.setText(Integer.toString(list.get(j).b_seat));                                                                                                                            
							if(list.get(j).u_state.equals("00")){
								p_park_state.setText("未注册");
							}
							else if(list.get(j).u_state.equals("01")){
								p_park_state.setText("未上线");
							}
							else{
								p_park_state.setText("在线");
							}
							p_park_address.setText(list.get(j).p_adr);
							break;
						} else {
							continue;
						}
					}

					mInfoWindow = new InfoWindow(view, pt, -70);
					mBaiduMap.showInfoWindow(mInfoWindow);
				} else {
					Toast.makeText(StopNavigation.this, "您选中的位置", Toast.LENGTH_SHORT).show();
				}
				// False does not mark the click as consumed, so the map's default marker handling
				// still runs.
				return false;
			}
		});

		mTextView = (TextView) findViewById(R.id.srh_text);

		// Searches around the stored start point, which is set by the first location fix. Unlike a
		// long press, no search icon is added for the centre.
		btn_loc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Removes the destination icon too. Common's destination stays set, so later
				// marker clicks still compare against add_info.
				mBaiduMap.clear();
				mTextView.setText("请告诉我您去哪儿？");
				// 地图移动的方法和中心店背景的设置。
				LatLng ll = new LatLng(Common.getStartLatitude(), Common
						.getStartLongitude());

				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(17).build()));
				mBaiduMap.animateMapStatus(u);

				// Same request and rendering as the long-press search, centred on Common's start
				// longitude and latitude.
				new NetworkControl(null) {

					@Override
					public void onPostExecute(ResultData r_data) {
						if (r_data.isSuc()) {
							p_list = new ParkList(r_data.result_data);

							if (p_list.return_code.equals("00")) {

								list = p_list.park_list;

								for (int i = 0; i < list.size(); i++) {

									String park_lat = list.get(i).m_lat;
									String park_lng = list.get(i).m_lng;
									LatLng pt2 = new LatLng(Double
											.valueOf(park_lat), Double
											.valueOf(park_lng));
									BitmapDescriptor park_p;
									if(!"院内停车场".equals(list.get(i).p_type) && !"地下停车场".equals(list.get(i).p_type) && !"露天停车场".equals(list.get(i).p_type) && !"停车楼".equals(list.get(i).p_type) && !"机械式立体停车库".equals(list.get(i).p_type) && !"地下+露天".equals(list.get(i).p_type)){
										if (list.get(i).u_state.equals("00")) {
											park_p = BitmapDescriptorFactory
													.fromResource(R.drawable.s_gray_icon_park_f);
										} else if (list.get(i).u_state
												.equals("01")) {
											park_p = BitmapDescriptorFactory
													.fromResource(R.drawable.s_gray_icon_park_f);
										} else{ 
											if(list.get(i).b_seat == 0){ 
												park_p =  BitmapDescriptorFactory
														.fromResource(R.drawable.s_red_icon_full); 
											}else{ 
												park_p =  BitmapDescriptorFactory
														.fromResource(R.drawable.s_blue_icon_park_f); 
											} 
										}
									}else{
										if (list.get(i).u_state.equals("00")) {
											park_p = BitmapDescriptorFactory
													.fromResource(R.drawable.c_gray_icon);
										} else if (list.get(i).u_state
												.equals("01")) {
											park_p = BitmapDescriptorFactory
													.fromResource(R.drawable.c_gray_icon);
										} else{ 
											if(list.get(i).b_seat == 0){ 
												park_p =  BitmapDescriptorFactory
														.fromResource(R.drawable.c_red_icon); 
											}else{ 
											park_p =  BitmapDescriptorFactory
													.fromResource(R.drawable.c_blue_icon); 
										} 
									}
									}

									OverlayOptions option1 = new MarkerOptions()
											.position(pt2).icon(park_p);
									mBaiduMap.addOverlay(option1);
								}
							} else {
								r_data.return_code = p_list.return_code;
								r_data.error_mess = p_list.error_mess;
							}
						}
						super.onPostExecute(r_data);
					}
				}.execute(new String[] {
						"POST",
						String
								.format(
										"%ssearchNearby?sid=%s&tstamp=%d&lng=%s&lat=%s&range=%d",
										getString(R.string.server_url),
										((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
												.getDeviceId(),
										System.currentTimeMillis() / 1000,

										Common.getStartLongitude(), Common.getStartLatitude(),
										1000), "" });
			}
		});

		// 注册 SDK 广播监听者
		IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("permission check ok");
        iFilter.addAction("permission check error");
        iFilter.addAction("network error");
        mReceiver = new SDKReceiver();
        // Stays registered for the activity's life and is unregistered in onDestroy.
        registerReceiver(mReceiver, iFilter);


		// After recreation, the fragment manager restores the fragment itself, so adding it again
		// would duplicate it.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.map_container, new PlaceholderFragment())
					.commit();
		}
	}

	/*** 搜索*/
	@Override
	public boolean onSearchRequested() {
		mTextView.setText("请告诉我您去哪儿？");
		Intent intent = new Intent(this, SrhSearchableDictionary.class);
		startActivityForResult(intent, REQUEST_CODE); // 采用forResult打开
		return true;
	}

	/*** 弹出导航框*/
	private void showDialog() {
		//定义布局文件
		View view = getLayoutInflater().inflate(R.layout.naviga_dialog, null);
		//定义对话框
		final Dialog dialog = new Dialog(this, R.style.transparentFrameWindowStyle);  
		//bind layout with dialog
		dialog.setContentView(view, new ViewGroup.LayoutParams(  
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); 
		Window window = dialog.getWindow();  
		window.setWindowAnimations(R.style.main_menu_animstyle);  
		WindowManager.LayoutParams wl = window.getAttributes();  

		wl.x = 0;  
		// Setting y to the full display height pushes the full-width dialog to the bottom edge.
		wl.y = getWindowManager().getDefaultDisplay().getHeight();  
		// 宽度全屏  
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;  
		// 高度包裹内容  
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;  

		send_to_gaodemap = (Button) view.findViewById(R.id.send_to_gaodemap);
		send_to_baidumap = (Button) view.findViewById(R.id.send_to_baidumap);
		send_exit = (Button) view.findViewById(R.id.send_exit);
		/** 界面响应事件*/
		send_to_gaodemap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissed before anything is launched, so the dialog is closed whether
				// navigation starts or the store opens.
				dialog.dismiss();
				if (Utils.isAvilible(getApplicationContext(), "com.autonavi.minimap")) {
					try {

						// Called once for the start pair and once for the end pair before the
						// Togcj02 getters below are read, so the conversion must precede building
						// the URI.
						Utils.Convert_BD09_To_GCJ02(Common.getStartLatitude(), Common.getStartLongitude(), 1);
						Utils.Convert_BD09_To_GCJ02(Common.getEndLatitude(), Common.getEndLongitude(), 2);
						// Names go through Uri.encode so spaces or symbols in an address cannot
						// break the query string. Intent.getIntent can throw URISyntaxException,
						// which is caught below.
						intent = Intent
								.getIntent("androidamap://route?sourceApplication=西安停车"+
										"&slat="
										+ Common.getStartLatitudeTogcj02()
										+ "&slon=" + Common.getStartLongitudeTogcj02()
										+ "&sname=" + Uri.encode(Common.getStartAdd()) + "&dlat="
										+ Common.getEndLatitudeTogcj02()
										+ "&dlon=" + Common.getEndLongitudeTogcj02() + "&dname="
										+ Uri.encode(Common.getEndAdd()) + "&dev=0&m=0&t=2");
						// NEW_TASK is needed because the activity is started from the application
						// context, not from this activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intent);

					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(StopNavigation.this, "您尚未安装高德地图",
							Toast.LENGTH_SHORT).show();
					// Falls back to the store page for the missing app after a short toast.
					Uri uri = Uri.parse("market://details?id=com.autonavi.minimap");
					intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
				}
			}

		});

		send_to_baidumap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (Utils.isAvilible(getApplicationContext(), "com.baidu.BaiduMap")) {
					try {
						// Baidu Map takes the bd09 coordinates directly, with the start city as
						// the region. The intent: URI names the bdapp scheme and the package, so
						// parsing yields an explicit intent for that app.
						intent = Intent.getIntent("intent://map/direction?origin=latlng:" + Common.getStartLatitude() + "," + Common.getStartLongitude() + 
								"|name:" + Uri.encode(Common.getStartAdd()) + "&destination=" + Uri.encode(Common.getEndAdd()) + "|latlng:" + Common.getEndLatitude() + "," + Common.getEndLongitude() + "&mode=driving&region=" + Common.getStartCity() +
								"&src=西安停车#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intent);
					} catch (URISyntaxException e) {
						Log.e("intent", e.getMessage());
					}
				} else {
					Toast.makeText(StopNavigation.this, "您尚未安装百度地图",
							Toast.LENGTH_SHORT).show();
					Uri uri = Uri.parse("market://details?id=com.baidu.BaiduMap");
					intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
				}
			}
		});	

		send_exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Applies the edited position and size to the dialog window before it is shown.
		dialog.onWindowAttributesChanged(wl);      
		// 设置点击外围解散  
		dialog.setCanceledOnTouchOutside(true);  
		dialog.show();
	}

	/**
	 * 搜索返回后获得目的地坐标，并搜索其周边停车场
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			Bundle b = data.getExtras();
			// Clears the old lots and icons before the new search so markers from different
			// searches do not mix.
			mBaiduMap.clear();

			add_info = new AddressInfo((String) b.get("selected_index"));

			Common.setYourlat(add_info.lat);
			Common.setYourlng(add_info.lng);

			mBaiduMap = mMapView.getMap();

			// 地图移动的方法和中心店背景的设置。
			LatLng ll = new LatLng(Double.valueOf(add_info.lat), Double
					.valueOf(add_info.lng));
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			// Unlike the other searches, the zoom is not reset here, so the user's current zoom is
			// kept.
			mBaiduMap.animateMapStatus(u);
			mTextView.setText(String.format("正在搜索“%s”周边停车场",
					add_info.place_name));

			// Passes the activity rather than null to NetworkControl.
			new NetworkControl(this) {

				@Override
				public void onPostExecute(ResultData r_data) {
					if (r_data.isSuc()) {
						p_list = new ParkList(r_data.result_data);

						if (p_list.return_code.equals("00")) {

							list = p_list.park_list;

							for (int i = 0; i < list.size(); i++) {

								String park_lat = list.get(i).m_lat;
								String park_lng = list.get(i).m_lng;
								LatLng pt2 = new LatLng(Double
										.valueOf(park_lat), Double
										.valueOf(park_lng));

								BitmapDescriptor park_p;
								if(!"院内停车场".equals(list.get(i).p_type) && !"地下停车场".equals(list.get(i).p_type) && !"露天停车场".equals(list.get(i).p_type) && !"停车楼".equals(list.get(i).p_type) && !"机械式立体停车库".equals(list.get(i).p_type) && !"地下+露天".equals(list.get(i).p_type)){
									if (list.get(i).u_state.equals("00")) {
										park_p = BitmapDescriptorFactory
												.fromResource(R.drawable.s_gray_icon_park_f);
									} else if (list.get(i).u_state
											.equals("01")) {
										park_p = BitmapDescriptorFactory
												.fromResource(R.drawable.s_gray_icon_park_f);
									} else{ 
										if(list.get(i).b_seat == 0){ 
											park_p =  BitmapDescriptorFactory
													.fromResource(R.drawable.s_red_icon_full); 
										}else{ 
											park_p =  BitmapDescriptorFactory
													.fromResource(R.drawable.s_blue_icon_park_f); 
										} 
									}
								}else{
									if (list.get(i).u_state.equals("00")) {
										park_p = BitmapDescriptorFactory
												.fromResource(R.drawable.c_gray_icon);
									} else if (list.get(i).u_state
											.equals("01")) {
										park_p = BitmapDescriptorFactory
												.fromResource(R.drawable.c_gray_icon);
									} else{ 
										if(list.get(i).b_seat == 0){ 
											park_p =  BitmapDescriptorFactory
													.fromResource(R.drawable.c_red_icon); 
										}else{ 
										park_p =  BitmapDescriptorFactory
												.fromResource(R.drawable.c_blue_icon); 
									} 
								}
								}

								OverlayOptions option1 = new MarkerOptions()
										.position(pt2).icon(park_p);
								// Keeps only the last lot marker added in this loop.
								marker = (Marker) (mBaiduMap
										.addOverlay(option1));

							}
						} else {
							r_data.return_code = p_list.return_code;
							r_data.error_mess = p_list.error_mess;
						}
					}
					super.onPostExecute(r_data);
				}
			}.execute(new String[] {
					"POST",
					String
							.format(
									"%ssearchNearby?sid=%s&tstamp=%d&lng=%s&lat=%s&range=%d",
									getString(R.string.server_url),
									((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
											.getDeviceId(),
									System.currentTimeMillis() / 1000,

									add_info.lng, add_info.lat, 1000), "" });

			// 点图标自定义
			BitmapDescriptor bitmap = BitmapDescriptorFactory
					.fromResource(R.drawable.search_icon);

			// 构建MarkerOption，用于在地图上添加Marker
			OverlayOptions opt = new MarkerOptions().position(ll).icon(bitmap)
					.zIndex(9).draggable(true);
			// 在地图上添加Marker，并显示
			mBaiduMap.addOverlay(opt);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
	}

	@Override
	protected void onPause() {
		if (mMapView != null) {
			// The map view is paused and resumed together with the activity.
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops location updates before the map view is destroyed. The receiver registered in
		// onCreate is released afterwards.
		mLocClient.stop();
		mMapView.onDestroy();
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		/**
		 * Runs for every fix, about every 10 s. The location dot is always updated, with a fixed
		 * accuracy of 400 and direction of 2. Centring, storing the start values and the nearby
		 * search happen only for the first fix after onCreate.
		 */
		public void onReceiveLocation(BDLocation location) {
			if (location == null || mMapView == null)
				return;

			MyLocationData locData = new MyLocationData.Builder()
			.accuracy(400)
			// 此处设置开发者获取到的方向信息，顺时针0-360
			.direction(2).latitude(location.getLatitude())
			.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);

			if (isFirstLoc) {
				// Cleared before the work below, so later fixes only move the location dot.
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(), location
						.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);

				String city = location.getCity();
				double longi = location.getLongitude();
				double lati = location.getLatitude();

				String add = location.getAddrStr();

				String locationdata = new StringBuilder().append("城市：").append(
						city).append(";").append(longi).append(",")
						.append(lati).append(",地址：").append(add).toString();

				Log.e("TAG", locationdata);


				// These start values feed the locate button and both navigation intents.
				Common.setStartLongitude(longi);
				Common.setStartLatitude(lati);
				Common.setStartAdd(add);
				Common.setStartCity(city);
				/*** 当前位置附近停车场*/

				new NetworkControl(null) {

					@Override
					public void onPostExecute(ResultData r_data) {
						if (r_data.isSuc()) {
							p_list = new ParkList(r_data.result_data);

							if (p_list.return_code.equals("00")) {

								list = p_list.park_list;

								for (int i = 0; i < list.size(); i++) {

									String park_lat = list.get(i).m_lat;
									String park_lng = list.get(i).m_lng;
									LatLng pt2 = new LatLng(Double
											.valueOf(park_lat), Double
											.valueOf(park_lng));

									BitmapDescriptor park_p;
									if(!"院内停车场".equals(list.get(i).p_type) && !"地下停车场".equals(list.get(i).p_type) && !"露天停车场".equals(list.get(i).p_type) && !"停车楼".equals(list.get(i).p_type) && !"机械式立体停车库".equals(list.get(i).p_type) && !"地下+露天".equals(list.get(i).p_type)){
										if (list.get(i).u_state.equals("00")) {
											park_p = BitmapDescriptorFactory
													.fromResource(R.drawable.s_gray_icon_park_f);
										} else if (list.get(i).u_state
												.equals("01")) {
											park_p = BitmapDescriptorFactory
													.fromResource(R.drawable.s_gray_icon_park_f);
										} else{ 
											if(list.get(i).b_seat == 0){ 
												park_p =  BitmapDescriptorFactory
														.fromResource(R.drawable.s_red_icon_full); 
											}else{ 
												park_p =  BitmapDescriptorFactory
														.fromResource(R.drawable.s_blue_icon_park_f); 
											} 
										}
									}else{
										if (list.get(i).u_state.equals("00")) {
											park_p = BitmapDescriptorFactory
													.fromResource(R.drawable.c_gray_icon);
										} else if (list.get(i).u_state
												.equals("01")) {
											park_p = BitmapDescriptorFactory
													.fromResource(R.drawable.c_gray_icon);
										} else{ 
											if(list.get(i).b_seat == 0){ 
												park_p =  BitmapDescriptorFactory
														.fromResource(R.drawable.c_red_icon); 
											}else{ 
											park_p =  BitmapDescriptorFactory
													.fromResource(R.drawable.c_blue_icon); 
										} 
									}
									}

									OverlayOptions option1 = new MarkerOptions()
									.position(pt2).icon(park_p);
									mBaiduMap.addOverlay(option1);
								}
							} else {
								r_data.return_code = p_list.return_code;
								r_data.error_mess = p_list.error_mess;
							}
						}
						super.onPostExecute(r_data);
					}
				}.execute(new String[] {
						"POST",
						String
								.format(
										"%ssearchNearby?sid=%s&tstamp=%d&lng=%s&lat=%s&range=%d",
										getString(R.string.server_url),
										((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
												.getDeviceId(),
										System.currentTimeMillis() / 1000,

										longi, lati, 1000), "" });

			}
		}

	}

}
