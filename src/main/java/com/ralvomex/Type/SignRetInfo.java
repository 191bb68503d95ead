package com.ralvomex.Type;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to terminal registration, also cached on the device under "SignRetInfo".
 */
public class SignRetInfo extends AppJsonResult {
	//***************************************************************************
	//*                                                                         *        
	//*                        请求应答: 注册用户终端                              *
	//*                                                                         *
	//***************************************************************************
	//**
	//应答参数说明
	public String temp_key;												//临时密钥
	public String phone;
	public String upgrade_url;

	// 构造函数
	public SignRetInfo() {
	}

	public SignRetInfo(String strObj) {
		try {
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public SignRetInfo(JSONObject jsonObj) {
		CreateObject(jsonObj);
	}
	
	// ***************************************************************************
	// * 封装对象函数 *
	// ***************************************************************************
	
	// 生成对象内容
	@Override
	public void CreateObject(JSONObject jsonObj) {
		try {
			// Reads the header fields itself instead of calling super.CreateObject, so the header
			// comes only from these three keys. temp_key, phone and upgrade_url are read only when
			// the code is "00" or "10" (the same with an upgrade URL); otherwise they stay null.
			return_code =	jsonObj.isNull("return_code") ? "" : jsonObj.getString("return_code");
			error_mess = jsonObj.isNull("error_mess") ? "" : jsonObj.getString("error_mess");
			trans_date = jsonObj.isNull("trans_date") ? "" : jsonObj.getString("trans_date");
			
			if (return_code.equals("00") || return_code.equals("10")) {
				temp_key = jsonObj.isNull("temp_key") ? "" : jsonObj.getString("temp_key");
				phone = jsonObj.isNull("phone") ? "" : jsonObj.getString("phone");
				upgrade_url = jsonObj.isNull("upgrade_url") ? "" : jsonObj.getString("upgrade_url");
			}
		} catch (JSONException e1) {
			return_code = "96";
			error_mess = e1.getMessage();
			e1.printStackTrace();
		}
	}

	// 生成JSON对象
	@Override
	public JSONObject CreateObject() {
		// Built from an empty JSONObject rather than super.CreateObject, so only these three
		// header keys are written. The reply fields follow only for code "00" or "10".
		JSONObject param = new JSONObject();

		// 生成请求参数
		try {
			if (return_code != null && return_code != "")
				param.put("return_code", return_code);
			if (error_mess != null && error_mess != "")
				param.put("error_mess", error_mess);
			if (trans_date != null && trans_date != "")
				param.put("trans_date", trans_date);
			
			if (return_code != null && (return_code.equals("00") || return_code.equals("10"))) {
				if (temp_key != null && temp_key != "")
					param.put("temp_key", temp_key);
				if (phone != null && phone != "")
					param.put("phone", phone);
				if (upgrade_url != null && upgrade_url != "")
					param.put("upgrade_url", upgrade_url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return param;
	}

    //***************************************************************************
    //*  Object Load&Save                                                       *
    //***************************************************************************
	public void SaveObject(Context context){
		ConfigControl.writeFileData(context, "SignRetInfo", this.CreateObject().toString());
	}
	
	public void ClearObject(Context context){
		ConfigControl.FileDel(context, "SignRetInfo");
	}

	/**
	 * Never returns null. With nothing stored, the result is an empty instance whose reply fields
	 * are null.
	 */
	static public SignRetInfo LoadObject(Context context) {
		SignRetInfo sign_info = new SignRetInfo();
		String str_value = ConfigControl.readFileData(context, "SignRetInfo");
		if (str_value != null && str_value != "") {
			sign_info = new SignRetInfo(str_value);
		}
		
		return sign_info;
	}

}
