/*
 * Parses a result object whose return_code, error_mess and trans_date come from AppJsonResult, and
 * builds park_list from the park_list array only when return_code is "00". CreateObject() writes
 * the same shape back.
 */
package com.ralvomex.Type;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkList extends AppJsonResult {
	public List<ParkInfo> park_list;

	public ParkList(String strObj) {
		try {
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ParkList(JSONObject jsonObj)
	{
		CreateObject(jsonObj);
	}

	@Override
	public void CreateObject(JSONObject jsonObj)
	{
		try {
			return_code   = jsonObj.isNull("return_code")?"":jsonObj.getString("return_code");
			error_mess    = jsonObj.isNull("error_mess")?"":jsonObj.getString("error_mess");
			trans_date    = jsonObj.isNull("trans_date")?"":jsonObj.getString("trans_date");
			if(return_code.equals("00")) {
				park_list = new ArrayList<ParkInfo>();
				JSONArray jsonObjs = jsonObj.getJSONArray("park_list");
				for (int i = 0; i < jsonObjs.length(); i++) {
					park_list.add(new ParkInfo(jsonObjs.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			// Any JSON failure, including a missing park_list array when return_code is "00",
			// becomes return_code "96" with the exception text in error_mess, so the failure is
			// reported through the same fields a parsed reply uses.
			return_code = "96";
			error_mess  = e.getMessage();
			e.printStackTrace();
		}
	}
	@Override
	public JSONObject CreateObject()
	{
		JSONObject param = new JSONObject();
		try {
			if((return_code!=null) && (return_code!="")) param.put("return_code", return_code);
			if((error_mess!=null)  && (error_mess!="") ) param.put("error_mess", error_mess);
			if((trans_date!=null)  && (trans_date!="") ) param.put("trans_date", trans_date);
			// park_list is written only when the code is "00" and the list has entries; each
			// ParkInfo is serialised by its own CreateObject().
			if(return_code.equals("00"))
			{
				JSONArray arr = new JSONArray();
				for (int i=0; i<park_list.size(); i++) {
					arr.put(park_list.get(i).CreateObject());
				}
				if(park_list.size()>0) param.putOpt("park_list", arr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			param = null;
		}
		return param;
	}
	
	
}
