/*
 * Wraps a reply whose header is read by the base class and whose body is a list of StopCertificate
 * records under trans_obj. The reader builds the list only when return_code is then "00". The
 * writer mirrors this, adding trans_obj only for that code and only when the list is non-empty. A
 * JSONException while reading is recorded as return_code "96" with the exception message.
 */
package com.ralvomex.Type;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushParkReturnInfo extends AppJsonResult {
	//***************************************************************************
	//*                                                                         *        
	//*                        请求应答: 获取停车返回                              *
	//*                                                                         *
	//***************************************************************************
	//**
	//应答参数说明
	public List<StopCertificate> trans_obj;         //停车数据数组

	//构造函数
	public PushParkReturnInfo() {
	}
	
	public PushParkReturnInfo(String strObj) {
   		try {
    		CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	public PushParkReturnInfo(JSONObject jsonObj) {
		CreateObject(jsonObj);
	}
	
	//***************************************************************************
    //*  封装对象函数                                                           *
    //***************************************************************************
	
	// 生成对象
	@Override
	public void CreateObject(JSONObject jsonObj) {
		try {
			super.CreateObject(jsonObj);
			
			// For any other code, trans_obj keeps its earlier value, which is null on a fresh
			// object.
			if (return_code.equals("00")) {
				// 记录列表
				trans_obj = new ArrayList<StopCertificate>();
				
				// getJSONArray throws when trans_obj is absent, so a "00" reply without the list
				// ends with code "96" and an empty or partly filled list.
				JSONArray jsonObjs = jsonObj.getJSONArray("trans_obj");
				for (int i = 0; i < jsonObjs.length(); ++i) {
					trans_obj.add(new StopCertificate(jsonObjs.getJSONObject(i)));
				}
			}

		} catch (JSONException e) {
			return_code = "96";
			error_mess = e.getMessage();
			e.printStackTrace();
		}
	}

	//生成对象内容
	@Override
	public JSONObject CreateObject() {
		JSONObject param = super.CreateObject();
		
		try {
			if (return_code.equals("00")) {
				// 生成请求参数
				JSONArray arr = new JSONArray();
				
				for (int i = 0 ; i < trans_obj.size(); ++i)
					arr.put(trans_obj.get(i).CreateObject());
				if (trans_obj.size() > 0)
					param.putOpt("trans_obj", arr);
			}
		} catch (JSONException e) {	
			e.printStackTrace();
			return null;
		}
	
		return param;
}

}
