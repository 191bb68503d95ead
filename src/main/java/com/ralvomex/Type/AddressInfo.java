/*
 * Converts one place between JSON and public string fields, in both directions. Both constructors
 * parse through CreateObject(JSONObject), and CreateObject() builds a JSONObject back from the
 * fields.
 */
package com.ralvomex.Type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place from a searchPlace reply. The fields are declared here because BeanAdapter reads them
 * by reflection.
 */
public class AddressInfo {
	public String place_name;		//地点名称
	public String address;			//地址
	public String lat;				//纬度
	public String lng;				//经度

	public AddressInfo(String strObj)
	{
		// If the string is not valid JSON, the error is only logged and every field stays null.
		try {
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public AddressInfo(JSONObject jsonObj)
	{
		CreateObject(jsonObj);
	}

	public void CreateObject(JSONObject jsonObj)
	{
		try {
			// Absent or JSON-null keys become "" rather than null, so readers of a parsed object
			// can use the fields without null checks.
			place_name = jsonObj.isNull("place_name")?"":jsonObj.getString("place_name");
			address    = jsonObj.isNull("address")?"":jsonObj.getString("address");
			lat        = jsonObj.isNull("lat")?"":jsonObj.getString("lat");
			lng        = jsonObj.isNull("lng")?"":jsonObj.getString("lng");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject CreateObject()
	{
		JSONObject param = new JSONObject();
		try {
			// Null fields are left out of the output; on a JSON error, null is returned instead of
			// a partial object.
			if( (place_name!=null) && (place_name!="") ) param.put("place_name", place_name);
			if( (address!=null) && (address!="") ) param.put("address", address);
			if( (lat!=null) && (lat!="") ) param.put("lat", lat);
			if( (lng!=null) && (lng!="") ) param.put("lng", lng);
		} catch (JSONException e) {
			e.printStackTrace();
			param = null;
		}
		return param;
	}
}
