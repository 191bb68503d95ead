/*
 * Parses the server's common-car search reply into the car list and contact details on top of the
 * fields read by AppJsonResult, and caches it in a file. The car list and contact details are read
 * only when return_code is "00". A JSON error marks the object with code "96" and its message
 * instead of throwing. SaveObject, LoadObject and ClearObject all use the "commonSearchInfo" file
 * through ConfigControl.
 */
package com.ralvomex.Type;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonSearchInfo  extends AppJsonResult{

	public List<CarInfo> common_list;  // 常用车集合
	public String management;// 管理单位
	public String monitor_tel;// 停车场监控语音电话

	public CommonSearchInfo() {
	}

	public CommonSearchInfo(String strObj)
	{
		try {
			JSONObject jsonObj = new JSONObject(strObj);
			CreateObject(jsonObj) ;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public CommonSearchInfo(JSONObject jsonObj)
	{
		CreateObject(jsonObj) ;
	}

	@Override
	public void CreateObject(JSONObject jsonObj) {
		try {
			super.CreateObject(jsonObj);
			// A non-"00" reply keeps common_list, management and monitor_tel null.
			if(!return_code.equals("00"))   // 如果返回的不是00
				return;
			management  = jsonObj.isNull("management")?"":jsonObj.getString("management");
			monitor_tel = jsonObj.isNull("monitor_tel")?"":jsonObj.getString("monitor_tel");

			common_list = new ArrayList<CarInfo>();
			// Unlike the optional string fields, a missing common_list throws here and turns the
			// result into code "96".
			JSONArray jsonObjs = jsonObj.getJSONArray("common_list");

			for (int i = 0; i < jsonObjs.length(); i++) {
				common_list.add(new CarInfo(jsonObjs.getJSONObject(i))) ;
			}
		} catch (JSONException e) {
			return_code = "96" ;
			error_mess = e.getMessage();
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject CreateObject()
	{
		JSONObject param = super.CreateObject();

		try {
			// The extra fields are written only for a "00" result, which mirrors the parsing
			// above.
			if(return_code.equals("00")) {

			if (management != null && management != ""){
				param.put("management",management);
			}
			if (monitor_tel != null && monitor_tel != ""){
				param.put("monitor_tel",monitor_tel);
			}

			JSONArray arr = new JSONArray();
			for(int i = 0; i < common_list.size() ; i ++ ) {
				arr.put(common_list.get(i).CreateObject());
			}
			// An empty car list is left out of the JSON, so reading it back hits the missing-array
			// case and yields code "96".
			if(common_list.size() > 0) {
				param.putOpt("common_list", arr);
			}
		}
		} catch (JSONException e) {
			e.printStackTrace();
			param = null ;
		}
		return param ;
	}
	/**
	 * 文件保存进缓存*/
	public void SaveObject(Context context)
	{
		// CreateObject can return null on a JSON error, and toString on that would then throw.
		ConfigControl.writeFileData(context, "commonSearchInfo", CreateObject().toString());
	}

	/**
	 * 文件缓存删除*/
	public void ClearObject(Context context)
	{
		ConfigControl.FileDel(context, "commonSearchInfo");
	}

	/**
	 * 文件缓存读取*/
	static public CommonSearchInfo LoadObject(Context context)
	{
		CommonSearchInfo commonSearchInfo = new CommonSearchInfo();
		String str_value = ConfigControl.readFileData(context, "commonSearchInfo");

		// A missing or empty cache file yields an object with code "96" and a not-found message,
		// rather than null.
		if(str_value != null && !str_value.equals(""))
			commonSearchInfo = new CommonSearchInfo(str_value);
		else
		{
			commonSearchInfo.return_code = "96";
			commonSearchInfo.error_mess  = "未找到临时缓存数据";
		}

		return commonSearchInfo ;
	}

}
