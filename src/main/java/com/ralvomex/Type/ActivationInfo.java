/*
 * Holds the fields of an activation request and serialises them into the JSON body string sent to
 * the server; callers set the public fields and then call CreateObject.
 */
package com.ralvomex.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationInfo {
	public String tkey;
	public String timestamp;

	public String phone;
	public String password;
	public String sid;
	public String wxid;
	public String dtype;
	public String dmodel;
	public String sys_ver;
	public String dname;
	public String verify_c;

	/**
	 * The timestamp field is not used. The current time in whole seconds is sent instead, so
	 * 1234567 ms becomes "1234". Returns "" if building the JSON fails.
	 */
	public String CreateObject()
	{
        String return_data = "";
		try {
			JSONObject param = new JSONObject();
			// tkey is always put; with a null value JSONObject drops the key rather than writing
			// null.
			param.put("tkey", tkey);
            param.put("timestamp", Long.valueOf((System.currentTimeMillis()/1000)).toString());
            // Each optional field is added only when it is not null, so unset fields are absent
            // from the body.
            if((phone!=null) && (phone!="") ) param.put("phone", phone);
            if((password!=null) && (password!="") ) param.put("password", password);
            if((sid!=null) && (sid!="") ) param.put("sid", sid);
            if((wxid!=null) && (wxid!="") ) param.put("wxid", wxid);
            if((dtype!=null) && (dtype!="") ) param.put("dtype", dtype);
            if((dmodel!=null) && (dmodel!="") ) param.put("dmodel", dmodel);
            if((sys_ver!=null) && (sys_ver!="") ) param.put("sys_ver", sys_ver);
            if((dname!=null) && (dname!="") ) param.put("dname", dname);
            if((verify_c!=null) && (verify_c!="") ) param.put("verify_c", verify_c);
			return_data = param.toString();
		} catch (JSONException e) {
			e.printStackTrace();
            return_data = "";
		}
		return return_data;
	}
	
}
