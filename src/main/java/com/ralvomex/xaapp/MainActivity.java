/*
 * Builds the app's main screen: a left sliding drawer with login, history and service entries,
 * plus a tab host of four screens that a radio group switches between while keeping currentTab and
 * the title text in step. The activity, the tab host and the radio group are stored on the
 * application object, where code holding the application can reach them. The launching intent can
 * pick the starting tab through "tabnum" and "tabhost", and an "urlapk" extra opens an update
 * dialog that queues the file with DownloadManager. While the activity is resumed, a receiver for
 * PARKING_SEND signs in if no tkey is cached, posts pushArrival, vibrates, and then either
 * broadcasts REFUSH or shows a message dialog.
 */
package com.ralvomex.xaapp;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.ralvomex.Operation.CustomDialog;
import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Operation.Utils;
import com.ralvomex.Service.Common;
import com.ralvomex.Type.PushParkReturnInfo;
import com.ralvomex.Type.ResultData;
import com.ralvomex.Type.SignRetInfo;
import com.google.android.gms.common.api.GoogleApiClient;
import com.slidingmenu.lib.SlidingMenu;
import com.tencent.mm.sdk.openapi.IWXAPI;

public class MainActivity extends TabActivity {

	private TabHost tabHost;
	private ralvoMexApplication app_cache;
	private TextView main_tab_new_message;
	private TextView sliding_icon_phone_text;
	private ImageView sliding_icon_phone;
	private LinearLayout sliding_lin_login;
	private LinearLayout sliding_lin_history;
	private LinearLayout sliding_lin_service;
	/**
	 * Drawer attached in onCreate; the title button and the back key both open or close it through
	 * toggle.
	 */
	SlidingMenu menu;
	private ImageButton title_btn_cfg;
	private TextView title_text;
	/**
	 * Result of the last sign() answer; saved on "00" and cleared otherwise.
	 */
	SignRetInfo sign_info;

	private IWXAPI api;
	/**
	 * Code of the latest push; the dialog's click listener reads it later, so a newer broadcast
	 * replaces the value it acts on.
	 */
	private String transNumber;
	private static final int PERMISSION_LOCATION = 5;
	private static BaiduMap mBaiduMap;
	private GoogleApiClient client;

	/**
	 * Registered in onResume and unregistered in onPause, so pushes are handled only while this
	 * activity is in the foreground.
	 */
	Servicereceiver servicereceiver = new Servicereceiver();
	/**
	 * Index of the tab last picked through the radio group, 0 to 3 in the order the tabs are
	 * added; the receiver compares it with 2, the self-pickup tab.
	 */
	int currentTab = 0;

	/**
	 * The "tabhost" extra; when it is present, onCreate checks the self-pickup radio button before
	 * it selects a tab.
	 */
	private String tag = null;
	/**
	 * Index of the starting tab from the "tabnum" extra, 0 when the extra is absent.
	 */
	private int tabnum = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		Intent i = this.getIntent();
		tag = i.getStringExtra("tabhost");
		tabnum = i.getIntExtra("tabnum", 0);

		menu = new SlidingMenu(getApplicationContext());
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// The behind offset is the part of the content that stays visible while the drawer is
		// open; on a 1080-pixel-wide display, 1080 / 3 = 360 pixels remain.
		menu.setBehindOffset(getWindowManager().getDefaultDisplay().getWidth() / 3);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.drawer_layout);

		app_cache = (ralvoMexApplication) getApplication();
		// These widgets belong to R.layout.drawer_layout, so they can only be looked up after
		// setMenu has placed that layout in the window.
		sliding_icon_phone_text = (TextView) findViewById(R.id.sliding_icon_phone_text);
		sliding_icon_phone = (ImageView) findViewById(R.id.sliding_icon_phone);
		// A non-empty cached phone shows the number and the logged-in icon; otherwise the entry
		// reads "登陆" (log in) with the phone icon.
		if (app_cache.phone != null && !app_cache.phone.equals("")) {
			sliding_icon_phone_text.setText(app_cache.phone);
			sliding_icon_phone.setImageResource(R.drawable.sliding_icon_logined);
		} else {
			sliding_icon_phone_text.setText("登陆");
			sliding_icon_phone.setImageResource(R.drawable.sliding_icon_phone);
		}

		sliding_lin_login = (LinearLayout) findViewById(R.id.sliding_lin_login);
		sliding_lin_history = (LinearLayout) findViewById(R.id.sliding_lin_history);
		sliding_lin_service = (LinearLayout) findViewById(R.id.sliding_lin_service);

		title_btn_cfg = (ImageButton) findViewById(R.id.title_btn_cfg);
		title_btn_cfg.setOnClickListener(new ImageButton.OnClickListener() {

			@Override
			public void onClick(View v) {
				initSliding();
			}
		});

		sliding_lin_login.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a cached tkey this entry opens SignOut; without one it opens SignFrom. Both
				// use the same ap2/ap1 transition, which is set right after startActivity.
				if (app_cache.tkey != null && app_cache.tkey != "") {
					Intent intent = new Intent(MainActivity.this, SignOut.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.ap2, R.anim.ap1);
				} else {
					Intent intent = new Intent(MainActivity.this, SignFrom.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.ap2, R.anim.ap1);
				}
			}
		});

		sliding_lin_history.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(MainActivity.this, HistoryParkingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.ap2, R.anim.ap1);

			}
		});

		sliding_lin_service.setOnClickListener(new LinearLayout.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(MainActivity.this, ServiceActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.ap2, R.anim.ap1);

			}
		});

		title_text = (TextView) findViewById(R.id.title_text);

		((ralvoMexApplication) this.getApplication()).main_from = this;
		// Activity本身已继承TabActivity；
		tabHost = this.getTabHost();
		((ralvoMexApplication) this.getApplication()).main_tab = tabHost;
		// 所要显示的首页Activity；
		Intent intent = new Intent().setClass(this, StopNavigation.class);
		// These tags are the keys that the radio listener passes to setCurrentTabByTag, so the two
		// must match. The indicators are empty because the radio group acts as the visible tab
		// bar.
		TabHost.TabSpec spec = tabHost.newTabSpec("停车导航").setIndicator("")
				.setContent(intent);
		tabHost.addTab(spec);
		// Tabs are added in this order: StopNavigation 0, StopScanCode 1, SelfLeave 2,
		// SettingActivity 3. Both tabnum and currentTab use these indexes.
		intent = new Intent().setClass(this, StopScanCode.class).
				addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("扫码取证").setIndicator("")
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, SelfLeave.class).
				addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("自助取车").setIndicator("")
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec = tabHost.newTabSpec("常用车辆").setIndicator("")
				.setContent(intent);
		tabHost.addTab(spec);

		RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.main_tab_group);
		((ralvoMexApplication) this.getApplication()).main_radio = radioGroup;

		// Each radio id maps to a tab tag, its index and a title. Ids that are not listed leave
		// the tab, the index and the title unchanged.
		radioGroup.setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.main_tab_myExam:
							tabHost.setCurrentTabByTag("停车导航");
							currentTab = 0;
							title_text.setText("停车导航");
							break;
						case R.id.main_tab_qrExam:
							tabHost.setCurrentTabByTag("扫码取证");
							currentTab = 1;
							title_text.setText("扫码");
							break;
						case R.id.main_tab_message:
							tabHost.setCurrentTabByTag("自助取车");
							currentTab = 2;
							title_text.setText("自助取车");
							break;
						case R.id.main_tab_settings:
							tabHost.setCurrentTabByTag("常用车辆");
							currentTab = 3;
							title_text.setText("常用车辆");
							break;
						}
					}
				});

		// Without a "tabhost" extra, only tabnum picks the tab. With one, checking
		// main_tab_message first runs the listener, which selects "自助取车", sets currentTab to 2 and
		// the title; then tabnum is applied. PaySuccessActivity sends "自助取车" and 2, so both steps
		// land on the same tab.
		if (tag == "" || tag == null) {
			tabHost.setCurrentTab(tabnum);
		} else {
			((ralvoMexApplication) this.getApplication()).main_radio
					.check(R.id.main_tab_message);
			tabHost.setCurrentTab(tabnum);
		}
		// A non-empty "urlapk" extra is taken as a download address and offered through the update
		// dialog.
		String urlapk = i.getStringExtra("urlapk");
		if (urlapk != null && !urlapk.equals("")) {
			updateonline(urlapk);
		}
	}




	/**
	 * Shows the update prompt. "更新" (update) builds a DownloadManager request for apkUrl, and "取消"
	 * (cancel) ends the whole process with System.exit(0).
	 */
	private void updateonline(final String apkUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("下载更新");//设置对话框的标题 
		builder.setMessage("有新版本更新");//设置对话框的内容  
		//设置确定按钮  
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {  
		@Override  
		public void onClick(DialogInterface dialog, int which) {  
			dialog.dismiss();
				//下载方法  
			if (Utils.isDownloadManagerAvailable(MainActivity.this)) {
				final DownloadManager manage=(DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
				// The file goes under ralvomex/ in the public Downloads folder, named with the
				// time in whole seconds: 123456789 ms becomes 123456, giving
				// "ralvomex/app.carpark.example_123456.apk".
				request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "ralvomex/app.carpark.example_"+System.currentTimeMillis()/1000 + ".apk");
				request.allowScanningByMediaScanner();  
				request.setVisibleInDownloadsUi(true);  
				request.setTitle("下载");  
				request.setDescription("西安停车在线下载");  

				// Any network type other than 1 shows a second dialog, whose message asks whether
				// to continue downloading on mobile data. Type 1 goes straight to the Wi-Fi-only
				// settings below.
				if (Utils.GetNetype(MainActivity.this)!=1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setTitle("下载更新");
					builder.setMessage("亲~检测到您正在使用移动网络，是否继续下载？");
					builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {//设置确定按钮
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							dialog.dismiss(); //关闭dialog
							// The continue choice sets the notification to stay visible after
							// completion and allows mobile networks.
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);  //如果继续，就让消息栏可见状态
							request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE);
				 		
							
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {//设置取消按钮
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							dialog.dismiss();
							// The cancel choice hides the notification and limits the request to
							// Wi-Fi.
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN); //设置消息栏不可见
							request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
						
						}
					});
					//参数都设置完成了，创建并显示出来
					builder.create().show();
 		
				}else {  
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //设置消息栏可见
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);//设置网络类型
				}
				// enqueue returns the download id, which is kept in the "downloadcomplete"
				// preferences under the key "refernece"; commit writes it before the toast
				// appears.
				long refernece = manage.enqueue(request);  
				SharedPreferences sPreferences = getSharedPreferences("downloadcomplete", MODE_PRIVATE);  
				sPreferences.edit().putLong("refernece", refernece).commit(); 
				Toast.makeText(MainActivity.this, "开始下载....", Toast.LENGTH_SHORT).show();  

			} else {  
				// When Utils reports DownloadManager as unavailable, nothing is queued; the toast
				// is shown and the thread then pauses for one second.
				Toast.makeText(MainActivity.this, "下载失败,请检查设置是否允许下载", Toast.LENGTH_SHORT).show();  
		  
				try {  
					Thread.sleep(1000);  
				} catch (InterruptedException e) {  
					e.printStackTrace();
				}  
			}
			}  
		});  
		//设置取消按钮  
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
		@Override  
		public void onClick(DialogInterface dialog, int which) {  
		dialog.dismiss();  
		//退出程序  
		System.exit(0);
		}  
		});  
		//使用builder创建出对话框对象  
		AlertDialog dialog = builder.create();  
		//显示对话框  
		dialog.show(); 
}

	private void initSliding() {// 展开或隐藏侧滑菜单
		menu.toggle();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only intents with the action "com.ralvomex.xaapp.PARKING_SEND" reach servicereceiver.
		// Each registration is paired with the unregister in onPause, and unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		registerReceiver(servicereceiver, new IntentFilter(
				"com.ralvomex.xaapp.PARKING_SEND"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(servicereceiver);
	}

	/**
	 * Time in milliseconds of the last back press that showed the exit hint; it starts at 0, so
	 * the first press always shows the hint.
	 */
	private long exitTime = 0;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		// Back key-down closes an open drawer. Otherwise a press more than 2000 ms after the last
		// hint shows the hint again, and a quicker press exits. Example: a hint at 10000, then a
		// press at 11500 (gap 1500) exits, while a press at 12500 (gap 2500) shows the hint again.
		// Every other event goes to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// 按下的如果是BACK
			if (menu.isMenuShowing()) {
				menu.toggle();
			} else if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(),
						"再按一次后退键退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				System.exit(0);
			}
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/**
	 * Posts to Sign with the device id as both sid and token and a timestamp in seconds. On "00"
	 * the answer is saved and tkey and phone are cached. Any other code clears the saved info and
	 * empties tkey.
	 */
	private void sign() {
		NetworkControl nc = new NetworkControl(null) {
			@Override
			public void onPostExecute(ResultData r_data) {
				if (r_data.isSuc()) {
					sign_info = new SignRetInfo(r_data.result_data);
					if (sign_info.return_code.equals("00")) {
						sign_info.SaveObject(getBaseContext());
						app_cache.tkey = sign_info.temp_key;
						app_cache.phone = sign_info.phone;
					} else {
						sign_info.ClearObject(getBaseContext());
						app_cache.tkey = "";
						// Copying the sign-in's own code and message into r_data lets
						// super.onPostExecute receive them instead of the transport result.
						r_data.return_code = sign_info.return_code;
						r_data.error_mess = sign_info.error_mess;
					}
				}
				super.onPostExecute(r_data);
			}
		};
		String uuid = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		nc.execute("POST", String.format("%sSign?sid=%s&tstamp=%d&token=%s&sver=0",
				getString(R.string.server_url),
				uuid,
				System.currentTimeMillis() / 1000,
				((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId()),
				"");
	}

	/**
	 * 服务推送广播接收
	 */
	public class Servicereceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Signs in when no tkey is cached. The pushArrival request below is still built from
			// the tkey value present at this moment.
			if (app_cache.tkey == null || app_cache.tkey.equals("")) {
				sign();
			}

			transNumber = intent.getStringExtra("transnumber");

			// On a "00" answer, every entry in trans_obj saves itself against this activity.
			NetworkControl nc = new NetworkControl(null) {
				@Override
				public void onPostExecute(ResultData r_data) {
					if (r_data.isSuc()) {
						PushParkReturnInfo pushp = new PushParkReturnInfo(
								r_data.result_data);
						if (pushp.return_code.equals("00")) {
							for (int i = 0; i < pushp.trans_obj.size(); i++) {
								pushp.trans_obj.get(i)
										.SaveObject(MainActivity.this);
							}
						}
					}
					super.onPostExecute(r_data);
				}
			};
			nc.execute("POST", String.format(
					"%spushArrival?tkey=%s&tstamp=%d&ls=",
					getString(R.string.server_url), app_cache.tkey,
					System.currentTimeMillis() / 1000), "");

			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);   //震动，提示用户
			// The pattern {300, 500} waits 300 ms and then vibrates 500 ms; a repeat index of -1
			// plays it once.
			vibrator.vibrate(new long[]{300, 500}, -1);

			// When tab 2 is the last one picked, "01" and "11" only broadcast REFUSH, and "11"
			// adds type=online. Every other combination, including "02" on any tab, shows the
			// dialog.
			if (transNumber.equals("01") && currentTab == 2){
				Intent intents=new Intent("com.ralvomex.xaapp.REFUSH"); 	
				sendBroadcast(intents);
			}else if(transNumber.equals("11") && currentTab == 2){
				Intent intents=new Intent("com.ralvomex.xaapp.REFUSH"); 	
				intents.putExtra("type","online");
				sendBroadcast(intents);
			} else {
				// 当在非自助取车页面，这这里进行提示弹窗
				CustomDialog.Builder builder = new CustomDialog.Builder(context);
				// The message follows the code: "01" a parking message, "02" a pickup message,
				// "11" a parking-confirmation message, and any other code a general park-or-pickup
				// message.
				if (transNumber.equals("01")) {
					builder.setMessage("您收到一则停车消息");
				} else if (transNumber.equals("02")) {
					builder.setMessage("您收到一则取车消息");
				} else if (transNumber.equals("11")) {
					builder.setMessage("您收到一则在停确认消息");
				} else {
					builder.setMessage("您收到一则停取车消息");
				}
				builder.setTitle("消息");
				builder.setPositiveButton("查看",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// "查看" (view): "01" checks the self-pickup radio button, which
								// switches tabs through the listener; "02" opens
								// DeparPushkActivity; "11" sets Common's stopping flag before
								// switching; any other code only closes the dialog.
								dialog.dismiss();
								// 当为停车时，跳转到自助取车页面
								if (transNumber.equals("01")) {
									dialog.dismiss();
									((ralvoMexApplication) getApplication()).main_radio.check(R.id.main_tab_message);
								} else if (transNumber.equals("02")) {
									// 当取车时，打开取车推送页面

									dialog.dismiss();
									Intent intent = new Intent(context,	DeparPushkActivity.class);	
									startActivity(intent);
									overridePendingTransition(R.anim.ap2,R.anim.ap1);

								} else if (transNumber.equals("11")) {
									dialog.dismiss();
									Common.setIsstoping(true);
									((ralvoMexApplication) getApplication()).main_radio.check(R.id.main_tab_message);
								} else {
									dialog.dismiss();
								}
							}
						});

				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		}
	}
	/**
	 * Handles only intents whose action equals Common.START_LATITUDE. It stores the extra keyed by
	 * String.valueOf(Common.START_LONGITUDE) in locationInfo and then unregisters itself, so it
	 * acts once per registration.
	 */
	private class LocationBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Common.START_LATITUDE)){
				ralvoMexApplication app_cache=(ralvoMexApplication) getApplication();

				app_cache.locationInfo= intent.getStringExtra(String.valueOf(Common.START_LONGITUDE)); // 获得广播传来的数据
				unregisterReceiver(this);

			}

		}

	}

}
