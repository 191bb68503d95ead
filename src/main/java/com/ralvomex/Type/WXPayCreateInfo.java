/*
 * Holds a payment-creation reply as public string fields and converts it to and from JSON. Parsing
 * runs the AppJsonResult parse first and reads the payment fields only when return_code is "00".
 * Serializing starts from the base-class JSON and adds the same fields under the same keys. A JSON
 * error inside CreateObject is reported through return_code and error_mess, not thrown.
 */
package com.ralvomex.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayCreateInfo extends AppJsonResult{
	public String pay_hostls;
	public String appid;
	public String xtimestamp;
	public String nonce_str;
	public String partnerid;
	public String prepayid;
	public String packages;
	public String pay_sign;
	
	public WXPayCreateInfo(){
		
	}
	
	/**
	 * If the text is not valid JSON, the exception is raised before CreateObject runs, so it is
	 * only printed and the fields declared here stay null.
	 */
	public WXPayCreateInfo(String strObj)
	{
		try {
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public WXPayCreateInfo(JSONObject jsonObj)
	{
		CreateObject(jsonObj);
	}

	public void CreateObject(JSONObject jsonObj)
	{
		try {
			super.CreateObject(jsonObj);
			if(return_code.equals("00"))
			{
				// A missing or JSON-null key becomes "", so after a "00" parse none of these
				// fields is null.
				pay_hostls =  jsonObj.isNull("pay_hostls") ? "" : jsonObj.getString("pay_hostls");
				appid =  jsonObj.isNull("appid") ? "" : jsonObj.getString("appid");
				xtimestamp =  jsonObj.isNull("xtimestamp") ? "" : jsonObj.getString("xtimestamp");
				nonce_str =  jsonObj.isNull("nonce_str") ? "" : jsonObj.getString("nonce_str");
				partnerid =  jsonObj.isNull("partnerid") ? "" : jsonObj.getString("partnerid");
				prepayid =  jsonObj.isNull("prepayid") ? "" : jsonObj.getString("prepayid");
				// The JSON key "package" is a Java keyword, so its value is kept in packages and
				// written back under "package".
				packages =  jsonObj.isNull("package") ? "" : jsonObj.getString("package");
				pay_sign =  jsonObj.isNull("pay_sign") ? "" : jsonObj.getString("pay_sign");
			}
		} catch (JSONException e) {
			// A JSONException from the base parse or any field read sets return_code to "96" and
			// keeps the message in error_mess.
			return_code = "96";
			error_mess = e.getMessage();
			e.printStackTrace();
		}
	}
	
	public JSONObject CreateObject()
	{
		JSONObject param = null;
		try {
			param = super.CreateObject();
			// Payment fields are written only for a "00" code, and null or empty fields are left out.
			if(return_code != null && return_code.equals("00"))
			{
				if(pay_hostls != null && !pay_hostls.equals(""))
					param.put("pay_hostls", pay_hostls);
				if(appid != null && !appid.equals(""))
					param.put("appid", appid);
				if(xtimestamp != null && !xtimestamp.equals(""))
					param.put("xtimestamp", xtimestamp);
				if(nonce_str != null && !nonce_str.equals(""))
					param.put("nonce_str", nonce_str);

				if(partnerid != null && !partnerid.equals(""))
					param.put("partnerid", partnerid);
				if(prepayid != null && !prepayid.equals(""))
					param.put("prepayid", prepayid);
				if(packages != null && !packages.equals(""))
					param.put("package", packages);
				if(pay_sign != null && !pay_sign.equals(""))
					param.put("pay_sign", pay_sign);
			}
		} catch (JSONException e) {
			// On a JSONException the method returns null, so callers must check the result.
			param = null;
			e.printStackTrace();
		}
		
		return param;
	}
}
