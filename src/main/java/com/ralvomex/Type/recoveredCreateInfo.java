/*
 * Carries a vehicle reply with car details and a list of unpaid items, read from JSON through
 * AppJsonResult and written back for storage in a private file. SaveObject serializes with
 * CreateObject(), and LoadObject feeds the text back through the string constructor, so only what
 * CreateObject() writes survives a save and load. ClearObject deletes that file.
 */
package com.ralvomex.Type;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply about a vehicle and its unpaid items. It is stored in and loaded from the
 * "recoveredCreateInfo" file.
 */
public class recoveredCreateInfo extends AppJsonResult{
	public long batch_no;
	public long pay_hostls;
	public String car_type;
	public String car_license;
	public String car_depict;
	public String is_arrears;
	/**
	 * The count from the reply decides whether arrears_list is parsed and written.
	 */
	public int arrears_nums;
	public long arrears_amount;
	public List<ArrearsInfo> arrears_list;
	
	public String management;
	public String monitor_tel;
	
	public recoveredCreateInfo(){
		
	}
	
	public recoveredCreateInfo(String strObj)
	{
		try {
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public recoveredCreateInfo(JSONObject jsonObj)
	{
		CreateObject(jsonObj);
	}

	public void CreateObject(JSONObject jsonObj)
	{
		try {
			super.CreateObject(jsonObj);
			if(return_code.equals("00"))
			{
				// Missing or JSON-null numeric keys become 0 and missing text keys become "".
				batch_no = jsonObj.isNull("batch_no") ? 0 : jsonObj.getLong("batch_no");
				pay_hostls = jsonObj.isNull("pay_hostls") ? 0 : jsonObj.getLong("pay_hostls");
				car_type = jsonObj.isNull("car_type") ? "" : jsonObj.getString("car_type");
				car_license = jsonObj.isNull("car_license") ? "" : jsonObj.getString("car_license");
				car_depict = jsonObj.isNull("car_depict") ? "" : jsonObj.getString("car_depict");
				is_arrears = jsonObj.isNull("is_arrears") ? "" : jsonObj.getString("is_arrears");
				arrears_nums = jsonObj.isNull("arrears_nums") ? 0 : jsonObj.getInt("arrears_nums");
				
				arrears_amount = jsonObj.isNull("arrears_amount") ? 0 : jsonObj.getLong("arrears_amount");
				
				// The list is created fresh on every "00" parse, so it is never null afterwards,
				// even when empty.
				arrears_list = new ArrayList<ArrearsInfo>();
				// Items are read only when arrears_nums is positive, and their number is the array
				// length, not arrears_nums. For example, arrears_nums 2 with a three-element array
				// gives three items.
				if((arrears_nums > 0) && !jsonObj.isNull("arrears_list"))
				{
					JSONArray jsonObjs = jsonObj.getJSONArray("arrears_list");
					for(int i = 0; i < jsonObjs.length(); i++)
					{
						// Each item is built with its array index and the code "00".
						arrears_list.add(new ArrearsInfo(jsonObjs.getJSONObject(i), i, "00"));
					}
				}
				
				management = jsonObj.isNull("management") ? "" : jsonObj.getString("management");
				monitor_tel = jsonObj.isNull("monitor_tel") ? "" : jsonObj.getString("monitor_tel");
			}
		} catch (JSONException e) {
			// Unlike its sibling classes, this handler only prints the error, so return_code is
			// not changed and fields read before the failure keep their values.
			e.printStackTrace();
		}
	}
	
	public JSONObject CreateObject()
	{
		JSONObject param = null;
		try {
			param = super.CreateObject();
			if(return_code.equals("00"))
			{
				param.put("batch_no", batch_no);
				param.put("pay_hostls", pay_hostls);
				if(car_type != null && car_type != "")
					param.put("car_type", car_type);
				if(car_license != null && car_license != "")
					param.put("car_license", car_license);
				if(car_depict != null && car_depict != "")
					param.put("car_depict", car_depict);
				if(is_arrears != null && is_arrears != "")
					param.put("is_arrears", is_arrears);
				// Both totals are written for every "00" reply, even when the count is 0.
				param.put("arrears_nums", arrears_nums);
				param.put("arrears_amount", arrears_amount);
				// The item list is written only for a positive count, so with a count of 0 no
				// "arrears_list" key appears.
				if(arrears_nums > 0)
				{
					param.put("arrears_nums", arrears_nums);
					param.put("arrears_amount", arrears_amount);
					JSONArray jsonObjs = new JSONArray();
					for(ArrearsInfo arrearsItem: arrears_list)
					{
						// Each ArrearsInfo serializes itself, and its JSON is appended in list
						// order.
						jsonObjs.put(arrearsItem.CreateObject());
					}
					param.putOpt("arrears_list", jsonObjs);
				}
				if(management != null && management != "")
					param.put("management", management);
				if(monitor_tel != null && monitor_tel != "")
					param.put("monitor_tel", monitor_tel);
			}
		} catch (JSONException e) {
			param = null;
			e.printStackTrace();
		}
		
		return param;
	}
	
	
	/**
	 * Overwrites the "recoveredCreateInfo" file with this object serialized as JSON.
	 */
	public void SaveObject(Context context)
	{
		ConfigControl.writeFileData(context, "recoveredCreateInfo", CreateObject().toString());
	}
	
	public void ClearObject(Context context)
	{
		// Once the file is gone, the next LoadObject finds nothing to read and returns an unparsed
		// object.
		ConfigControl.FileDel(context, "recoveredCreateInfo");
	}
	
	/**
	 * Reads the same "recoveredCreateInfo" file. An empty recoveredCreateInfo is returned when
	 * nothing is read.
	 */
	static public recoveredCreateInfo LoadObject(Context context)
	{
		recoveredCreateInfo sign_info = new recoveredCreateInfo();
		String str_value = ConfigControl.readFileData(context, "recoveredCreateInfo");
		// The check compares references, so a null or the literal "" counts as nothing read. The
		// default object then has no parsed fields.
		if((str_value != null)&&(str_value != ""))
			sign_info = new recoveredCreateInfo(str_value);
		
		return sign_info;
	}
}
