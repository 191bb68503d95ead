/*
 * Holds one arrears (unpaid parking) record and converts it between JSON and fields. Records
 * arrive as JSON text or a JSONObject and are copied field by field through one of the two reading
 * CreateObject overloads. The no-argument CreateObject builds JSON back from the fields.
 * SaveObject writes that JSON under the config name "ArrearsInfo", and LoadObject reads it back
 * through the string constructor, so a saved record comes back under the same keys.
 */
package com.ralvomex.Type;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ArrearsInfo {
	public String arrears_hostls;  		//欠费流水号
	public String park_name;  			//停车场名称
	public String depark_plm; 			//车牌号
	public String depark_plm_name; 		//车牌号名称
	public String depark_plm_phone; 	//车牌号手机号码
	public String plm_url; 				//车牌照片地址
	public String depark_terminal; 		//离场停车设备编号
	public String arrive_time; 			//入场时间
	public String depark_time; 			//出场时间小时
	public String arrears_type; 		//欠费类型
	public long   arrears_pay; 			//实付金额(单位分)
	public long   should_pay; 			//应付金额(单位分)
	public long   total_arrive; 		//总停车时长(单位小时)
	public String image_url; 			//图片地址
	public int    index; 				//第几笔
	public String ret; 					//返回结果
	
	/**
	 * Leaves every String field null and every number 0; LoadObject returns such an object when
	 * nothing is stored.
	 */
	public ArrearsInfo() {
		
	}
	
	/**
	 * If strObj is not valid JSON, the parse error is only printed and the object keeps the
	 * defaults of the empty constructor.
	 */
	public ArrearsInfo(String strObj, int idx, String t_ret) {
		super();
		
		try {
			JSONObject jsonObj = new JSONObject(strObj);
			CreateObject(jsonObj, idx, t_ret);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Unlike the three-argument form, this takes index and ret from the JSON itself, which is how
	 * LoadObject restores what SaveObject wrote.
	 */
	public ArrearsInfo(String strObj) {
		super();
		
		try {
			JSONObject jsonObj = new JSONObject(strObj);
			CreateObject(jsonObj);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * A missing key or a JSON null becomes "" for text and 0 for numbers. For example,
	 * {"park_name":null} gives park_name "", and a JSON without an "index" key gives index 0.
	 */
	public void CreateObject(JSONObject jsonObj){
        try {       	
        	arrears_hostls = jsonObj.isNull("arrears_hostls")?"":jsonObj.getString("arrears_hostls");
        	park_name = jsonObj.isNull("park_name")?"":jsonObj.getString("park_name");
        	depark_plm = jsonObj.isNull("depark_plm")?"":jsonObj.getString("depark_plm");
        	depark_plm_name = jsonObj.isNull("depark_plm_name")?"":jsonObj.getString("depark_plm_name");
        	depark_plm_phone = jsonObj.isNull("depark_plm_phone")?"":jsonObj.getString("depark_plm_phone");
        	plm_url = jsonObj.isNull("plm_url")?"":jsonObj.getString("plm_url");
        	depark_terminal = jsonObj.isNull("depark_terminal")?"":jsonObj.getString("depark_terminal");
        	arrive_time = jsonObj.isNull("arrive_time")?"":jsonObj.getString("arrive_time");
        	depark_time = jsonObj.isNull("depark_time")?"":jsonObj.getString("depark_time");
        	arrears_type = jsonObj.isNull("arrears_type")?"":jsonObj.getString("arrears_type");
        	// getLong throws if the value is a string that is not a number. The catch then skips
        	// every later assignment, so fields after the failing one keep the values they already
        	// had.
        	arrears_pay = jsonObj.isNull("arrears_pay")?0:jsonObj.getLong("arrears_pay");
        	should_pay = jsonObj.isNull("should_pay")?0:jsonObj.getLong("should_pay");
        	total_arrive = jsonObj.isNull("total_arrive")?0:jsonObj.getLong("total_arrive");
        	image_url = jsonObj.isNull("image_url")?"":jsonObj.getString("image_url");
        	index = jsonObj.isNull("index")?0:jsonObj.getInt("index");
        	ret = jsonObj.isNull("ret")?"":jsonObj.getString("ret");

        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Takes an already parsed object, so no parse error can occur here; index and ret come from
	 * the arguments.
	 */
	public ArrearsInfo(JSONObject jsonObj, int idx, String t_ret) {
		super();
		
		CreateObject(jsonObj, idx, t_ret);
	}
	
	/**
	 * Reads the same keys as the one-argument overload, but index and ret come from the caller, so
	 * any "index" or "ret" in the JSON is ignored.
	 */
	public void CreateObject(JSONObject jsonObj, int idx, String t_ret){
        try {       	
        	arrears_hostls = jsonObj.isNull("arrears_hostls")?"":jsonObj.getString("arrears_hostls");
        	park_name = jsonObj.isNull("park_name")?"":jsonObj.getString("park_name");
        	depark_plm = jsonObj.isNull("depark_plm")?"":jsonObj.getString("depark_plm");
        	depark_plm_name = jsonObj.isNull("depark_plm_name")?"":jsonObj.getString("depark_plm_name");
        	depark_plm_phone = jsonObj.isNull("depark_plm_phone")?"":jsonObj.getString("depark_plm_phone");
        	plm_url = jsonObj.isNull("plm_url")?"":jsonObj.getString("plm_url");
        	depark_terminal = jsonObj.isNull("depark_terminal")?"":jsonObj.getString("depark_terminal");
        	arrive_time = jsonObj.isNull("arrive_time")?"":jsonObj.getString("arrive_time");
        	depark_time = jsonObj.isNull("depark_time")?"":jsonObj.getString("depark_time");
        	arrears_type = jsonObj.isNull("arrears_type")?"":jsonObj.getString("arrears_type");
        	arrears_pay = jsonObj.isNull("arrears_pay")?0:jsonObj.getLong("arrears_pay");
        	should_pay = jsonObj.isNull("should_pay")?0:jsonObj.getLong("should_pay");
        	total_arrive = jsonObj.isNull("total_arrive")?0:jsonObj.getLong("total_arrive");
        	image_url = jsonObj.isNull("image_url")?"":jsonObj.getString("image_url");

        	// Assigned last, so if any getString or getLong above throws, these two are not set
        	// either.
        	index = idx;
        	ret = t_ret;
	
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	/**
	 * Text fields that are null are left out of the result, while the three amounts and index are
	 * written even when 0. A JSONException makes the method return null instead of a partial
	 * object.
	 */
	public JSONObject CreateObject() {
		JSONObject returnObj = new JSONObject();
		
		try {
			if (arrears_hostls != null && arrears_hostls != "")
				returnObj.put("arrears_hostls", arrears_hostls);
			
			if (park_name != null && park_name != "")
				returnObj.put("park_name", park_name);
			
			if (depark_plm != null && depark_plm != "")
				returnObj.put("depark_plm", depark_plm);
			
			if (depark_plm_name != null && depark_plm_name != "")
				returnObj.put("depark_plm_name", depark_plm_name);
			
			if (depark_plm_phone != null && depark_plm_phone != "")
				returnObj.put("depark_plm_phone", depark_plm_phone);
			
			if (plm_url != null && plm_url != "")
				returnObj.put("plm_url", plm_url);
			
			if (depark_terminal != null && depark_terminal != "")
				returnObj.put("depark_terminal", depark_terminal);
			
			if (arrive_time != null && arrive_time != "")
				returnObj.put("arrive_time", arrive_time);
			
			if (depark_time != null && depark_time != "")
				returnObj.put("depark_time", depark_time);
			
			if (arrears_type != null && arrears_type != "")
				returnObj.put("arrears_type", arrears_type);
		
			returnObj.put("arrears_pay", arrears_pay);
			returnObj.put("should_pay", should_pay);
			returnObj.put("total_arrive", total_arrive);
			
			if (image_url != null && image_url != "")
				returnObj.put("image_url", image_url);			
			
			returnObj.put("index", index);
			
			if (ret != null && ret != "")
				returnObj.put("ret", ret);
			
		} catch (JSONException e) {
            e.printStackTrace();
            returnObj = null;
		}
		
        return returnObj;
	}
	
	/**
	 * The record is stored in the config file named "ArrearsInfo"; ClearObject deletes that same
	 * file.
	 */
	public void SaveObject(Context context){
		// Calls toString directly on the result of CreateObject, so this relies on that method
		// returning a non-null object.
		ConfigControl.writeFileData(context, "ArrearsInfo", CreateObject().toString());
	}
	
	public void ClearObject(Context context){
		ConfigControl.FileDel(context, "ArrearsInfo");
	}
	
	/**
	 * Returns a new object on every call, never a shared instance. With no stored data, its text
	 * fields are null rather than "".
	 */
	public static ArrearsInfo LoadObject(Context context){
		ArrearsInfo sign_info;
			
		sign_info = new ArrearsInfo();
		String str_value = ConfigControl.readFileData(context, "ArrearsInfo");
		// Only a non-null read is parsed. Stored text that fails to parse still yields an object
		// with default fields.
		if (str_value != null && str_value != ""){
			sign_info = new ArrearsInfo(str_value);
		}
				
		return sign_info;
	}
}
