/*
 * Runs as a started Android service that keeps one socket open to a push server and reopens it
 * when connectivity returns, on each minute tick and on screen unlock. A receiver registered in
 * onCreate turns system broadcasts into connect, close or restart actions. PushConnect builds a
 * SocketControls whose callbacks acknowledge each received frame, hand it to PashTipsAyncControl,
 * and reconnect after an error. main_sctrl and network_isrun are shared by the receiver,
 * PushConnect and those callbacks. showNotification either broadcasts to the visible app or posts
 * a notification, depending on foreground and lock state.
 */
package com.ralvomex.Service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralvomex.Operation.LogControl;
import com.ralvomex.Operation.PashTipsAyncControl;
import com.ralvomex.Operation.SocketControls;
import com.ralvomex.Type.PushServerInfo;
import com.ralvomex.Type.RefInteger;
import com.ralvomex.Type.ResultData;
import com.ralvomex.xaapp.DeparPushkActivity;
import com.ralvomex.xaapp.MainActivity;
import com.ralvomex.xaapp.R;
import com.ralvomex.xaapp.ralvoMexApplication;

import java.util.List;

public class PushService extends Service {

	/**
	 * Compared with running service class names in the tick and unlock checks, so it must equal
	 * this class's fully qualified name.
	 */
	private String serviceName = "com.ralvomex.Service.PushService";
	private String server_push_ip="203.0.113.10";
	/**
	 * Port used by PushConnect together with the host from the R.string.push_host resource.
	 */
	private int server_push_port=61000;
	private SocketControls main_sctrl = null;
	/**
	 * Gates every reconnect: set true by onStartCommand and when a network is available, false
	 * when connectivity is lost.
	 */
	private boolean network_isrun=false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		// The receiver is registered here and unregistered in onDestroy, so it only works while
		// this service object exists.
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_TIME_TICK);// 每分钟广播一次
		mFilter.addAction(Intent.ACTION_BOOT_COMPLETED);// 开机广播
		mFilter.addAction(Intent.ACTION_USER_PRESENT);// 解锁广播
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(myNetReceiver, mFilter);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Marks the network as usable on each start, so the next tick reconnects if main_sctrl is
		// still null.
		network_isrun=true;
		new LogControl(PushService.class, String.format("开启服务PushService flags:%d", flags)).start();
		return super.onStartCommand(intent, START_STICKY, startId);
	}
	
	@Override
	public void onDestroy() {
		// The socket is closed and cleared before the receiver is removed, so no broadcast can
		// reach a half-torn-down service.
		if (main_sctrl != null) {
			main_sctrl.Close();
			main_sctrl = null;
		}
		unregisterReceiver(myNetReceiver);
		// A logging failure is swallowed so that super.onDestroy still runs.
		try{
			new LogControl(PushService.class, "停止服务PushService").start();
		}catch(Exception e){
			
		}
		
		super.onDestroy();
	}

	private BroadcastReceiver myNetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Connectivity change maps to 0, time tick to 1, user present to 2 and boot
				// completed to 3; any other action stays -1 and matches no case below.
				int controlcode = -1;
				switch (intent.getAction()) {
				case ConnectivityManager.CONNECTIVITY_ACTION:
					controlcode = 0;
					break;
				case Intent.ACTION_TIME_TICK:
					controlcode = 1;
					break;// 每分钟启动
				case Intent.ACTION_USER_PRESENT:
					controlcode = 2;
					break;// 开屏启动
				case Intent.ACTION_BOOT_COMPLETED:
					controlcode = 3;
					break;// 开机启动
				}

				switch (controlcode) {
				case 0:
					ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = mConnectivityManager
							.getActiveNetworkInfo();
					// With an available network PushConnect runs, and it closes any old socket
					// first; otherwise the socket is closed and main_sctrl becomes null.
					if (netInfo != null && netInfo.isAvailable()) {
						network_isrun = true;
						PushConnect();
						new LogControl(PushService.class,"网络连接成功").start();
					} else {
						network_isrun = false;
						new LogControl(PushService.class,"网络不稳定断开").start();
						// 在这里关闭SOCKET
						PushClose();
					}
					break;
				case 1:
					ActivityManager myManager = (ActivityManager) context
							.getSystemService(Context.ACTIVITY_SERVICE);
					// Scans running services for this class: if found, with the network marked on
					// and no socket, it reconnects; if not found, it starts the service again.
					List<RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
					boolean isServiceRunning = false;
					for (RunningServiceInfo serviceInfo : runningService) {
						if (serviceInfo.service.getClassName().equals(serviceName)) {
							isServiceRunning = true;
							if (network_isrun && main_sctrl == null) {
								PushConnect();
								new LogControl(PushService.class,"重新连接网络").start();
							}
							break;
						}
					}
					if (!isServiceRunning) {
						Intent i = new Intent(context, PushService.class);
						context.startService(i);
						new LogControl(PushService.class,"重新定时启动服务PushService").start();
					}

					break;
				case 2:
					ActivityManager myManager2 = (ActivityManager) context
							.getSystemService(Context.ACTIVITY_SERVICE);
					List<RunningServiceInfo> runningService2 = myManager2
							.getRunningServices(Integer.MAX_VALUE);
					// Same check as the minute tick, but it also logs when a socket already exists
					// or the network is marked off.
					boolean isServiceRunning2 = false;
					for (RunningServiceInfo serviceInfo2 : runningService2) {
						if (serviceInfo2.service.getClassName().equals(
								serviceName)) {
							isServiceRunning2 = true;
							if (network_isrun && main_sctrl == null) {
								PushConnect();
								new LogControl(PushService.class,"用户开屏重新连接网络").start();
							} else {
								new LogControl(PushService.class,"用户开屏监听启动").start();
							}
							break;
						}
					}
					if (!isServiceRunning2) {
						Intent i = new Intent(context, PushService.class);
						context.startService(i);
						new LogControl(PushService.class,"用户开屏重新定时启动服务PushService").start();
					}
					break;

				case 3:
					// Boot always calls startService, without checking whether the service is
					// already running.
					Intent i = new Intent(context, PushService.class);
					context.startService(i);
					new LogControl(PushService.class,"开机启动服务PushService").start();
					break;
				}
			} catch (Exception e) {
				// Any exception in the handler is only logged, so one bad broadcast does not stop
				// later ones.
				new LogControl(PushService.class, "广播处理异常：" + e.getMessage()).start();
			}
		}
	};

	/**
	 * Setting main_sctrl to null lets the tick and unlock handlers see that a reconnect is needed.
	 */
	public void PushClose() {
		try {
			if (main_sctrl != null) {
				main_sctrl.Close();
				main_sctrl = null;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * synchronized so that calls from the receiver and from the socket's error callback cannot
	 * interleave the close-and-replace of main_sctrl. The device ID comes from the "Devicid"
	 * preferences and defaults to "" when absent.
	 */
	public synchronized void PushConnect() {
		SharedPreferences sdcl = getSharedPreferences("Devicid",Context.MODE_PRIVATE);
		String deviceID=sdcl.getString("deviceId", "");
		Log.e("key", deviceID);
		if (deviceID != null) {
			if (main_sctrl != null) {
				main_sctrl.Close();
			}

			main_sctrl = new SocketControls(deviceID, getString(R.string.push_host),
					server_push_port) {
				@Override
				public void onPostExecute(ResultData r_data) {
					// On a socket result it logs the error text, closes the socket and, while
					// network_isrun is true, calls PushConnect again at once; that call replaces
					// main_sctrl with a new socket.
					new LogControl(PushService.class, r_data.error_mess).start();
					if (PushService.this.main_sctrl != null) {
						PushService.this.main_sctrl.Close();
						if (PushService.this.network_isrun) {
							PushService.this.PushConnect();
							new LogControl(PushService.class,"重新连接网络").start();
						}
					}
				}

				@Override
				public void onRecvData(byte[] r_data) {
					// All four reads share idx, so each one starts where the previous one stopped;
					// the order token, host_ls, trans_type, body must match the server's frame
					// layout.
					RefInteger idx = new RefInteger(0);
					PushServerInfo p_info = new PushServerInfo();
					p_info.token = SocketControls.GetVarStr(r_data, idx, 2);
					p_info.host_ls = SocketControls.GetVarLong(r_data, idx);
					p_info.trans_type = SocketControls.GetVarStr(r_data, idx, 1);
					p_info.body = SocketControls.GetVarStr(r_data, idx,3);

					// Acknowledges with type byte 1 as two-digit token length, token, two-digit
					// digit count of host_ls, host_ls, then "200"; token "abc" and host_ls 12345
					// give "03abc0512345200".
					SendData((byte) 1, String.format("%02d%s%02d%d200",
							p_info.token.length(), p_info.token, String
									.valueOf(p_info.host_ls).length(),
							p_info.host_ls));
					//推送消息处理
					new PashTipsAyncControl(PushService.this, p_info).start();
				}

			};
			main_sctrl.start();
		}
	}

	//桌面提示处理
	@SuppressWarnings("deprecation")
	public void showNotification(PushServerInfo p_info) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);
		android.app.Notification ntification = mBuilder.build();
		ntification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		ntification.flags = Notification.FLAG_AUTO_CANCEL;

		mBuilder.setContentTitle(getString(R.string.app_name))
				.setContentText(p_info.body).setWhen(System.currentTimeMillis())
				.setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL).setSmallIcon(R.drawable.p_icon);
		
		// main_radio is read only to be logged.
		String str = String.valueOf(((ralvoMexApplication)getApplication()).main_radio);
		Log.e("Ta", str);
		// Foreground and unlocked sends the PARKING_SEND broadcast with transnumber and lsh extras
		// and posts no notification; foreground and locked, or a result of 0 or -1, posts a
		// notification instead.
		if (isBackground(this) == 1) { // 处于前台
			if (isLock(PushService.this) != true) { // 如果不是锁屏的状态下
				Intent i = new Intent("com.ralvomex.xaapp.PARKING_SEND");
				i.putExtra("transnumber", p_info.trans_type);
				i.putExtra("lsh", p_info.host_ls);
				sendBroadcast(i);

			} else {
				Intent i = new Intent(PushService.this, MainActivity.class);
				// "02" opens DeparPushkActivity. "01" and "11" open MainActivity on tab 2, any other
				// type MainActivity as it starts.
				switch (p_info.trans_type) {
				case "02":
					i = new Intent(PushService.this,DeparPushkActivity.class);
					i.putExtra("p_info", p_info.CreateObject().toString());
					break;
				case "11":
				case "01": 
					i = new Intent(PushService.this,MainActivity.class);
					i.putExtra("tabhost", "自助取车");
					i.putExtra("tabnum", 2);
					i.putExtra("p_info", p_info.CreateObject().toString());
					break;
				}

				// Request code 0 with FLAG_ONE_SHOT; the notification ID is host_ls cast to int,
				// so a repeated host_ls replaces the earlier notification, and the cast keeps only
				// the low 32 bits (4294967297 becomes 1).
				PendingIntent pi = PendingIntent.getActivity(PushService.this,
						0, i, PendingIntent.FLAG_ONE_SHOT);
				mBuilder.setContentIntent(pi);
				mNotificationManager.notify((int) p_info.host_ls,
						mBuilder.build());

			}
		} else {
			// Not in the foreground: it uses the same trans_type routing and notification as the
			// locked-foreground branch.
			Intent i = new Intent(PushService.this, MainActivity.class);
			switch (p_info.trans_type) {
			case "02":
				i = new Intent(PushService.this,DeparPushkActivity.class);
				i.putExtra("p_info", p_info.CreateObject().toString());
				break;
			case "11":
			case "01":
				i = new Intent(PushService.this, MainActivity.class);
				i.putExtra("tabhost", "自助取车");
				i.putExtra("tabnum", 2);
				i.putExtra("p_info", p_info.CreateObject().toString());
				break;
			}

			PendingIntent pi = PendingIntent.getActivity(PushService.this, 0,i, PendingIntent.FLAG_ONE_SHOT);
			mBuilder.setContentIntent(pi);
			mNotificationManager.notify((int) p_info.host_ls, mBuilder.build());
		}
	}
	
    // 返回1为前台，0为后台，-1为未找到本应用进程
    public static  int isBackground(Context context){
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
      // The first process whose name equals the package name decides the result; only
      // IMPORTANCE_FOREGROUND gives 1, and any other importance, such as visible, gives 0.
      for (RunningAppProcessInfo appProcess : appProcesses) {
          if(appProcess.processName.equals(context.getPackageName())){
          	Log.i(context.getPackageName(),"此appimportace ="+appProcess.importance+",context.getClass().getName()="+context.getClass().getName());
              if(appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                  Log.i(context.getPackageName(), "处于后台"
                  		
                          + appProcess.processName);
                  return 0;
              }else{
                  Log.i(context.getPackageName(), "处于前台"
                  		+ appProcess.processName);
                  return 1;
              }
          
          }
      }
      return -1;
    }
    
    /**
	 * 判断锁屏
	 */
	public static boolean isLock(Context context){
		KeyguardManager mKeyguardManager =  (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the keyguard restricts input, which sends showNotification down the
		// notification path instead of the broadcast.
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}
}
