/*
 * Converts a reply that carries batch and host serial numbers plus a stop_trans object whose class
 * depends on is_stop. The parse and the serialization run the same "01" test on is_stop, so the
 * cast back in CreateObject() matches the class built by the parse.
 */
package com.ralvomex.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class leaveCreateInfo extends AppJsonResult{
	public long batch_no;
	public long host_ls;
	public String is_stop;
	public Object stop_trans;
	
	public leaveCreateInfo(){
		
	}
	
	public leaveCreateInfo(String strObj)
	{
		try {
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public leaveCreateInfo(JSONObject jsonObj)
	{
		CreateObject(jsonObj);
	}
	
	public void CreateObject(JSONObject jsonObj)
	{
		try {
			super.CreateObject(jsonObj);
			if(return_code.equals("00"))
			{
				// Missing numeric keys become 0, and CreateObject() always writes both numbers
				// back.
				batch_no = jsonObj.isNull("batch_no") ? 0 : jsonObj.getLong("batch_no");
				host_ls = jsonObj.isNull("host_ls") ? 0 : jsonObj.getLong("host_ls");
				is_stop = jsonObj.isNull("is_stop") ? "" : jsonObj.getString("is_stop");
				// is_stop "01" builds a LeaveInfo; any other value, including "" for a missing
				// key, builds a LeaveCertificate. A missing stop_trans object throws
				// JSONException, which ends up as return_code "96".
				if(is_stop.equals("01"))
					stop_trans = new LeaveInfo(jsonObj.getJSONObject("stop_trans"));
				else
				    stop_trans = new LeaveCertificate(jsonObj.getJSONObject("stop_trans"));
			}
		} catch (JSONException e) {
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
			if(return_code.equals("00"))
			{
				param.put("batch_no", batch_no);
				param.put("host_ls", host_ls);
				if(is_stop != null && is_stop != "")
					param.put("is_stop", is_stop);
				// The cast follows the same is_stop test as the parse, so the cast class matches
				// the object built there.
				if(is_stop.equals("01"))
					param.put("stop_trans", ((LeaveInfo)stop_trans).CreateObject());
				else
					param.put("stop_trans", ((LeaveCertificate)stop_trans).CreateObject());
			}
		} catch (JSONException e) {
			param = null;
			e.printStackTrace();
		}
		
		return param;
	}
	
}
