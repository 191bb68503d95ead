/*
 * Parses and builds the reply header shared by the server's replies. Subclasses override
 * CreateObject(JSONObject) to read their own fields after calling this version.
 */
package com.ralvomex.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header shared by every server reply: return_code, error_mess and trans_date.
 */
public class AppJsonResult {
	public String return_code;		//返回码
	public String error_mess;		//错误信息
	public String trans_date;		//交易日期

	/**
	 * No-argument constructor for subclasses that parse in their own constructor, such as
	 * AddressList, so the header is not parsed twice.
	 */
	public AppJsonResult() {
	}

	public AppJsonResult(String strObj) {
		try {
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			// Any parse failure is recorded as return_code "96" with the exception message, so
			// callers check return_code rather than catching an exception.
			return_code = "96";
			error_mess = e.getMessage();
			e.printStackTrace();
		}
	}

	public AppJsonResult(JSONObject jsonObj) {
		CreateObject(jsonObj);
	}

	// 生成对象内容
	public void CreateObject(JSONObject jsonObj) {
		try {
			// Missing or JSON-null keys become "", so return_code is never null after this method
			// returns.
			return_code = jsonObj.isNull("return_code") ? "" : jsonObj.getString("return_code");
			error_mess = jsonObj.isNull("error_mess") ? "" : jsonObj.getString("error_mess");
			trans_date = jsonObj.isNull("trans_date") ? "" : jsonObj.getString("trans_date");
		} catch (JSONException e) {
			return_code = "96";
			error_mess = e.getMessage();
			e.printStackTrace();
		}
	}

	// 生成JSON对象
	public JSONObject CreateObject() {
		// Null fields are omitted; a JSON error yields null rather than a partial object.
		JSONObject param = new JSONObject();
		try {
			if (return_code != null && return_code != "")
				param.put("return_code", return_code);
			if (error_mess != null && error_mess != "")
				param.put("error_mess", error_mess);
			if (trans_date != null && trans_date != "")
				param.put("trans_date", trans_date);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return param;
	}
}
