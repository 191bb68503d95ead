/*
 * Parses a scan reply in which scan_type decides the class of trans_obj. Serialization builds its
 * JSON itself, without the base-class serializer.
 */
package com.ralvomex.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class scanQrcodeInfo extends AppJsonResult{
	public String scan_type;
	public Object trans_obj;
	
	public scanQrcodeInfo(){
		
	}
	
	public scanQrcodeInfo(String strObj)
	{
		try {
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public scanQrcodeInfo(JSONObject jsonObj)
	{
		CreateObject(jsonObj);
	}
	
	public void CreateObject(JSONObject jsonObj)
	{
		try {
			super.CreateObject(jsonObj);
			if(return_code.equals("00"))
			{
				scan_type = jsonObj.isNull("scan_type") ? "" : jsonObj.getString("scan_type");
				// Only scan_type "01" builds a StopCertificate. Any other type leaves trans_obj
				// null.
				if(scan_type.equals("01"))
					trans_obj = new StopCertificate(jsonObj.getJSONObject("trans_obj"));
			}
		} catch (JSONException e) {
			return_code = "96";
			error_mess = e.getMessage();
			e.printStackTrace();
		}
	}
	
	public JSONObject CreateObject()
	{
		// The JSON holds only return_code, error_mess and trans_date, each written when non-null
		// and not the literal "".
		JSONObject param = new JSONObject();
		try {
			if(return_code != null && return_code != "")
				param.put("return_code", return_code);
			if(error_mess != null && error_mess != "")
				param.put("error_mess", error_mess);
			if(trans_date != null && trans_date != "")
				param.put("trans_date", trans_date);
			if(return_code.equals("00"))
			{

			}
		} catch (JSONException e) {
			// A JSONException makes the method return null.
			param = null;
			e.printStackTrace();
		}
		
		return param;
	}
	
}
