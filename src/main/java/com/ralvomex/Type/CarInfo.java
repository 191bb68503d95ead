/*
 * Holds one car's licence, type and description, and converts them to and from JSON. Missing or
 * null keys become empty strings when reading, and empty fields are left out when writing, so an
 * absent key and an empty string cannot be told apart.
 */
package com.ralvomex.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInfo {
	public String car_depict ;
	public String car_license ;
	public String car_type ;

	public  CarInfo(JSONObject jsonObj)
	{
		CreateObject(jsonObj) ;
	}
	public void CreateObject(JSONObject jsonObj)
	{
		try {
			car_license = jsonObj.isNull("car_license")?"":jsonObj.getString("car_license");
			car_type    = jsonObj.isNull("car_type")?"":jsonObj.getString("car_type");
			car_depict  = jsonObj.isNull("car_depict")?"":jsonObj.getString("car_depict");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public JSONObject CreateObject()
	{
		JSONObject param = new JSONObject();

		try {
			if (car_license != null && !car_license.equals("")){
				param.put("car_license",car_license);
			}
			if (car_type != null && !car_type.equals("")){
				param.put("car_type",car_type);
			}
			if (car_depict != null && !car_depict.equals("")){
				param.put("car_depict",car_depict);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// A failed put returns null instead of a partial object.
			param = null ;
		}
		return param ;
	}
}
