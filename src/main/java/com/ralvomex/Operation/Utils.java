/*
 * Static, stateless helpers used across the app: unit conversion, app version lookup, phone and
 * plate format checks, network type, package presence, and a coordinate conversion. Each method
 * takes all it needs as arguments; only the coordinate conversion writes shared state, storing its
 * result in Common instead of returning it.
 */
package com.ralvomex.Operation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralvomex.Service.Common;

import java.util.regex.Pattern;

/**
 * Small helpers: sizes, version, number checks, network, installed apps and map coordinates.
 */
public class Utils {

	// px 转 dp
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest value: 45 px at density 2.0 gives
		// 22.5 + 0.5 = 23.
		return (int) (pxValue / scale + 0.5f);
	}

	// 上送服务器的版本号
	public static String SverName(Context context) {
		return getAppVersionName(context);
	}

	// 应用版本名称
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// A missing package is logged and a null name is replaced, so callers never get null,
			// only "" at worst.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (versionName == null)
				versionName = "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	// 手机号: 1[3-9]开头的11位数字
	public static boolean isMobileNO(String mobiles) {
		// For example, "13800138001" passes: it starts with 1, then 3, then nine digits. A second
		// digit of 2, or a total length other than 11, fails.
		return mobiles != null && Pattern.matches("^1[3-9]\\d{9}$", mobiles);
	}

	// 车牌号: 省份简称 + 字母 + 5位字母或数字(新能源6位)
	public static boolean isCarnumberNO(String carnumber) {
		// Only uppercase letters match after the province character, so a lowercase plate fails;
		// the total length must be 7 or 8 characters.
		return carnumber != null && Pattern.matches(
				"^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Z][A-Z0-9]{5,6}$", carnumber);
	}

	// 系统下载服务是否可用
	public static boolean isDownloadManagerAvailable(Context context) {
		return context.getSystemService(Context.DOWNLOAD_SERVICE) != null;
	}

	// 网络类型: 1 Wi-Fi, 2 移动网络, -1 无网络
	public static int GetNetype(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// An absent or disconnected network gives -1, and so does a connected network of any type
		// other than Wi-Fi or mobile.
		if (info == null || !info.isConnected())
			return -1;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return 1;
		if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			return 2;
		return -1;
	}

	// 是否安装了指定包名的应用
	public static boolean isAvilible(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 百度坐标(BD-09)转高德坐标(GCJ-02), type 1 起点, 2 终点
	public static void Convert_BD09_To_GCJ02(double lat, double lng, int type) {
		double x_pi = Math.PI * 3000.0 / 180.0;
		// The shifted point is turned into polar form: radius z and angle theta, each nudged by a
		// small sine or cosine term. It is then turned back into longitude (cos) and latitude
		// (sin).
		double x = lng - 0.0065, y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
		// Any type other than 1 or 2 computes the point but stores nothing.
		if (type == 1) {
			Common.setStartLongitudeTogcj02(z * Math.cos(theta));
			Common.setStartLatitudeTogcj02(z * Math.sin(theta));
		} else if (type == 2) {
			Common.setEndLongitudeTogcj02(z * Math.cos(theta));
			Common.setEndLatitudeTogcj02(z * Math.sin(theta));
		}
	}
}
