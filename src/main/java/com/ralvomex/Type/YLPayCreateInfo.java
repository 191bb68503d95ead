/*
 * Converts another payment-creation reply, with host serial, timestamp, spid, package and model
 * fields, between JSON and public strings. CreateObject(JSONObject) fills the base fields through
 * AppJsonResult and then reads its own fields only for a "00" return_code. CreateObject() builds
 * the reverse JSON on the base-class output.
 */
package com.ralvomex.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class YLPayCreateInfo extends AppJsonResult{
	public String pay_hostls;
	public String ytimestamp;
	public String spid;
	public String packages;
	public String model;
	
	public YLPayCreateInfo(){
		
	}
	
	/**
	 * Invalid JSON fails before CreateObject is reached, so the exception is only printed and no
	 * fields are set.
	 */
	public YLPayCreateInfo(String strObj)
	{
		try {
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public YLPayCreateInfo(JSONObject jsonObj)
	{
		CreateObject(jsonObj);
	}

	public void CreateObject(JSONObject jsonObj)
	{
		try {
			super.CreateObject(jsonObj);
			if(return_code.equals("00"))
			{
				// Absent or JSON-null keys are stored as "", so these fields are non-null after a
				// "00" parse.
				pay_hostls =  jsonObj.isNull("pay_hostls") ? "" : jsonObj.getString("pay_hostls");
				ytimestamp =  jsonObj.isNull("ytimestamp") ? "" : jsonObj.getString("ytimestamp");
				spid =  jsonObj.isNull("spid") ? "" : jsonObj.getString("spid");
				// The reply key is "package" because that word cannot name a Java field.
				packages =  jsonObj.isNull("package") ? "" : jsonObj.getString("package");
				model =  jsonObj.isNull("model") ? "" : jsonObj.getString("model");
			}
		} catch (JSONException e) {
			// Parse failures are turned into return_code "96" plus the exception message in
			// error_mess.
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
			// For any code other than "00", only the base-class fields are written. A null or empty
			// field is skipped.
			if(return_code != null && return_code.equals("00"))
			{
				if(pay_hostls != null && !pay_hostls.equals(""))
					param.put("pay_hostls", pay_hostls);
				if(ytimestamp != null && !ytimestamp.equals(""))
					param.put("ytimestamp", ytimestamp);
				if(spid != null && !spid.equals(""))
					param.put("spid", spid);
				if(packages != null && !packages.equals(""))
					param.put("package", packages);
				if(model != null && !model.equals(""))
					param.put("model", model);
			}
		} catch (JSONException e) {
			// Any JSONException makes the method return null instead of a partial object.
			param = null;
			e.printStackTrace();
		}
		
		return param;
	}
}
