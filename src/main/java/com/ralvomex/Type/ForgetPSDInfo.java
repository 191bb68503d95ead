/*
 * Holds a reply carrying return_code, error_mess, trans_date and, only when return_code is "00",
 * tkey, converting it to and from JSON. SaveObject, ClearObject and LoadObject persist it in the
 * private file ForgetPSDInfo through ConfigControl.
 */
package com.ralvomex.Type;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码返回信息类
 */
public class ForgetPSDInfo extends AppJsonResult{
		
	public String tkey;
	
	public ForgetPSDInfo(){}
	
	public ForgetPSDInfo(String strObj){
		try {
			// If the string is not valid JSON the exception is printed and every field stays
			// unset, including return_code.
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 由JSON对像创建
	 *
	 * @param jsonObj
	 */
	public ForgetPSDInfo(JSONObject jsonObj){
		CreateObject(jsonObj);
	}
	
	@Override
	public void CreateObject(JSONObject jsonObj) {
		try {
			return_code=jsonObj.isNull("return_code")?"":jsonObj.getString("return_code");
			error_mess=jsonObj.isNull("error_mess")?"":jsonObj.getString("error_mess");
			trans_date=jsonObj.isNull("trans_date")?"":jsonObj.getString("trans_date");
			if (return_code.equals("00")){
				tkey=jsonObj.isNull("tkey")?"":jsonObj.getString("tkey");
			}
		} catch (JSONException e) {
			// A JSON read failure marks the result as code 96 with the exception message instead
			// of leaving fields half filled.
			return_code="96";
			error_mess=e.getMessage();
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject CreateObject() {
		JSONObject param = new JSONObject();
		try {
			if (return_code!=null && return_code!="")
			{
				param.put("return_code", return_code);
			}
			if (error_mess!=null && error_mess!="")
			{
				param.put("error_mess", error_mess);
			}
			if (trans_date!=null&&trans_date!="")
			{
				param.put("trans_date", trans_date);
			}
			if (return_code!=null && return_code.equals("00"))
			{
				if (tkey!=null&&tkey!="")param.put("tkey", tkey);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Callers get null when serialisation fails.
			param=null;
		}
		return param;
	}

	public void SaveObject(Context context) {
		ConfigControl.writeFileData(context, "ForgetPSDInfo", CreateObject().toString());
	}

	public void ClearObject(Context context) {
		ConfigControl.FileDel(context,"ForgetPSDInfo");
	}

	public static ForgetPSDInfo LoadObject(Context context) {
		ForgetPSDInfo sign_info=new ForgetPSDInfo();
		String str_value=ConfigControl.readFileData(context, "ForgetPSDInfo");
		// readFileData returns an empty string when the file cannot be read, in which case the
		// blank instance made above is returned.
		if (str_value!=null && str_value!="")
		{
			sign_info=new ForgetPSDInfo(str_value);
		}
		return sign_info;
	}

}
