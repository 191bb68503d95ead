/*
 * Maps one JSON object with same-named keys onto public fields and back; instances are only built
 * from JSON, through the constructor.
 */
package com.ralvomex.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkInfo {
	public String p_id;
	public String p_name;
	public String p_adr;
	public String p_type;
	public String m_lng;
	public String m_lat;
	public int distance;
	public String u_state;
	public int b_seat;
	public int t_seat;
	public String work_times;
	public String park_no;
	public String f_st;
	
	public ParkInfo(JSONObject jsonObj)
	{
		CreateObject(jsonObj);
	}
	/**
	 * Uses isNull so that a missing key or JSON null gives "" for the text fields and 0 for
	 * distance, b_seat and t_seat. A wrong-typed value, for example "t_seat":"x", makes getInt
	 * throw; the catch only logs it, so fields read before it are set and later ones stay null or
	 * 0.
	 */
	public void CreateObject(JSONObject jsonObj)
	{
		try {
			p_id   = jsonObj.isNull("p_id")?"":jsonObj.getString("p_id");
			p_name   = jsonObj.isNull("p_name")?"":jsonObj.getString("p_name");
			p_adr    = jsonObj.isNull("p_adr")?"":jsonObj.getString("p_adr");
			p_type   	= jsonObj.isNull("p_type")?"":jsonObj.getString("p_type");
			m_lng  		= jsonObj.isNull("m_lng")?"":jsonObj.getString("m_lng");
			m_lat = jsonObj.isNull("m_lat")?"":jsonObj.getString("m_lat");
			distance = jsonObj.isNull("distance")?0:jsonObj.getInt("distance");
			u_state = jsonObj.isNull("u_state")?"":jsonObj.getString("u_state");
			b_seat    = jsonObj.isNull("b_seat")?0:jsonObj.getInt("b_seat");
			t_seat  = jsonObj.isNull("t_seat")?0:jsonObj.getInt("t_seat");
			work_times  = jsonObj.isNull("work_times")?"":jsonObj.getString("work_times");
			park_no  = jsonObj.isNull("park_no")?"":jsonObj.getString("park_no");
			f_st  = jsonObj.isNull("f_st")?"":jsonObj.getString("f_st");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Always writes the three int fields, plus each string field that is non-null and not the ""
	 * placeholder; if a put throws, the exception is logged and null is returned.
	 */
	public JSONObject CreateObject()
	{
		JSONObject param = new JSONObject();
		try {
			if( (p_id!=null) && (p_id!="")) param.put("p_id", p_id);
			if( (p_name!=null) && (p_name!="")) param.put("p_name", p_name);
			if( (p_adr!=null) && (p_adr!="")) param.put("p_adr", p_adr);
			if( (p_type!=null) && (p_type!="") ) 	  param.put("p_type", p_type);
			if( (m_lng!=null) && (m_lng!="") ) param.put("m_lng", m_lng);
			if( (m_lat!=null) && (m_lat!="") )  param.put("m_lat", m_lat);
			param.put("distance", distance);
			if( (u_state!=null) && (u_state!="") ) param.put("u_state", u_state);
			param.put("b_seat", b_seat);
			param.put("t_seat", t_seat);
			if( (work_times!=null) && (work_times!="")) param.put("work_times", work_times);
			if( (park_no!=null) && (park_no!="")) param.put("park_no", park_no);
			if( (f_st!=null) && (f_st!="")) param.put("f_st", f_st);

		} catch (JSONException e) {
			e.printStackTrace();
			param = null;
		}
		return param;
	}

}
