/*
 * Holds a server reply whose trans_obj array lists StopPushCertificate entries, and can parse it
 * from JSON or write it back. Both parsing constructors go through CreateObject(JSONObject), which
 * builds the list only when the base fields give return_code "00".
 */
package com.ralvomex.xaapp;

import com.ralvomex.Type.AppJsonResult;
import com.ralvomex.Type.StopPushCertificate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushStopInfo extends AppJsonResult {
	public List<StopPushCertificate> trans_obj;	
	
	public PushStopInfo(){
	}
	public PushStopInfo(String strObj){
		try {
			// If the text is not valid JSON, the exception is caught here and CreateObject never
			// runs, so no field is set.
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}	
	public PushStopInfo(JSONObject jsonObj){
		CreateObject(jsonObj);
	}	
	@Override
	public void CreateObject(JSONObject jsonObj) {
		try {
			super.CreateObject(jsonObj);
			if(return_code.equals("00")){
				trans_obj = new ArrayList<StopPushCertificate>();
				// A "00" reply without a trans_obj array throws here and is recorded as
				// return_code "96" with the exception message.
				JSONArray  jsonObjs = jsonObj.getJSONArray("trans_obj");		
				for(int i=0;i<jsonObjs.length();i++){
					trans_obj.add(new StopPushCertificate(jsonObjs.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			return_code = "96";
			error_mess = e.getMessage();
			e.printStackTrace();
		}
	}
	@Override
	public JSONObject CreateObject() {
		JSONObject param = super.CreateObject();
		try{		
			if(return_code.equals("00")){
				JSONArray  arr = new JSONArray();		
				for(int i=0;i<trans_obj.size();i++){
				    arr.put(trans_obj.get(i).CreateObject());
				} 		
				if(trans_obj.size()>0){
				    param.putOpt("trans_obj",arr);
				}     		
			}
		} catch (JSONException e) {
			e.printStackTrace();
			param = null;
		}
		return param;
	}
}
