/*
 * Holds a list of StopCertificate records under stop_list and converts it to and from JSON text.
 * The reader starts a fresh list before looking up the key, so a missing stop_list yields an empty
 * list; only text that is not valid JSON leaves the list null. The writer returns JSON text, with
 * no stop_list key when the list is empty, or an empty string on a JSONException. ClearObject
 * removes stored entries through ConfigControl.FileDels with the name StopCertificate.
 */
package com.ralvomex.Type;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfLeaveList {

	public List<StopCertificate> stop_list; 

	public SelfLeaveList(String strObj) {
    	try {
    		CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	public SelfLeaveList(JSONObject jsonObj) {
		CreateObject(jsonObj);
	}

	public void CreateObject(JSONObject jsonObj) {
		try {
			stop_list = new ArrayList<StopCertificate>();
			
			JSONArray jsonObjs = jsonObj.getJSONArray("stop_list");
			for (int i = 0; i < jsonObjs.length(); ++i) {
				stop_list.add(new StopCertificate(jsonObjs.getJSONObject(i)));
			}	
		} catch (JSONException e1) {
				e1.printStackTrace();
		}
	}
	
	public String CreateObject() {
		String return_data;
		
		try {
			JSONObject param = new JSONObject();
			
			JSONArray arr = new JSONArray();
			for (int i = 0; i < stop_list.size(); ++i)
				arr.put(stop_list.get(i).CreateObject());
			if (stop_list.size() > 0)
				param.putOpt("stop_list", arr);
			
			return_data = param.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return_data = "";
		}
		return return_data;
	}

	public void ClearObject(Context context){
		ConfigControl.FileDels(context, "StopCertificate");
	}

}
