/*
 * Holds a flat set of string and number fields that round-trips between JSON and a stored file.
 * The constructors and CreateObject(JSONObject) fill the public fields from JSON keys of the same
 * names, and CreateObject() builds JSON back from them. SaveObject, LoadObject and ClearObject
 * write, read and delete that JSON under one fixed file name. Reading turns a missing or null key
 * into 0 or "", and writing leaves out string fields still at that "" placeholder, so an absent
 * key stays absent after a save and load; numeric fields are always written.
 */
package com.ralvomex.Type;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaveCertificate {

	public long batch_no;   //批次号
	public long host_ls;    //交易流水

	public String park_id;       //停车场ID
	public String stop_type;	 //出入标志
	public String seat_no;		 //车位
	public String car_type;		 //车型
	public String car_license;	 //车牌号
	public String arrive_time;	 //到场时间
	public String depark_time;	 //离场时间
	public int stop_times;		 //停车时长
	public String oper_id;
	public String oper_code;
	public String terminal_id;
	public String pay_flag; 	 //缴费标志
	public long should_pay;		 //应缴金额（累计）
	public long total_arrive;	 //累计入场
	public long arrears_pay;	 //补缴金额（累计）

	public String park_name;
	public String oper_name;
	public String oper_phone;
	public String oper_url;
	
	public int total_rlevel;	   //累计评价
	public int total_complaints;   //累计投诉
	public String car_depict;	   //车辆描述
	public String fee_depict;	   //计费说明
	public int arrears_nums;	   //补缴单数
	public long arrears_amount;	   //补缴金额
	public String management;	   //员工列表
	public String monitor_tel;	   //监督电话

	/**
	 * Leaves every field at its Java default (null strings, zero numbers); LoadObject starts from
	 * this and returns it unchanged when no stored text is found.
	 */
	public LeaveCertificate() {
		
	}
	
	/**
	 * Parses the text and fills the fields; text that is not a JSON object is only logged, which
	 * leaves the instance as empty as the no-argument constructor would.
	 */
	public LeaveCertificate(String strObj) {
		try {
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public LeaveCertificate(JSONObject jsonObj)
	{
		CreateObject(jsonObj);
	}

	/**
	 * Reads each field in declaration order, using isNull so that a missing key or JSON null gives
	 * 0 or "" instead of throwing. A present value of the wrong kind, for example
	 * "batch_no":"abc", makes getLong throw; the catch only logs it, so fields before it are set
	 * and every later field keeps its old value.
	 */
	public void CreateObject(JSONObject jsonObj)
	{
		try {

			batch_no      = jsonObj.isNull("batch_no")?0:jsonObj.getLong("batch_no");
			host_ls       = jsonObj.isNull("host_ls")?0:jsonObj.getLong("host_ls");
			park_id       = jsonObj.isNull("park_id")?"":jsonObj.getString("park_id");
			stop_type     = jsonObj.isNull("stop_type")?"":jsonObj.getString("stop_type");
			seat_no       = jsonObj.isNull("seat_no")?"":jsonObj.getString("seat_no");
			car_type      = jsonObj.isNull("car_type")?"":jsonObj.getString("car_type");
			car_license   = jsonObj.isNull("car_license")?"":jsonObj.getString("car_license");
			arrive_time   = jsonObj.isNull("arrive_time")?"":jsonObj.getString("arrive_time");
			depark_time   = jsonObj.isNull("depark_time")?"":jsonObj.getString("depark_time");
			stop_times    = jsonObj.isNull("stop_times")?0:jsonObj.getInt("stop_times");

			oper_id       = jsonObj.isNull("oper_id")?"":jsonObj.getString("oper_id");
			oper_code     = jsonObj.isNull("oper_code")?"":jsonObj.getString("oper_code");
			terminal_id   = jsonObj.isNull("terminal_id")?"":jsonObj.getString("terminal_id");
			pay_flag      = jsonObj.isNull("pay_flag")?"":jsonObj.getString("pay_flag");
			should_pay    = jsonObj.isNull("should_pay")?0:jsonObj.getLong("should_pay");
			total_arrive  = jsonObj.isNull("total_arrive")?0:jsonObj.getLong("total_arrive");
			arrears_pay   = jsonObj.isNull("arrears_pay")?0:jsonObj.getLong("arrears_pay");

			park_name     = jsonObj.isNull("park_name")?"":jsonObj.getString("park_name");
			oper_name     = jsonObj.isNull("oper_name")?"":jsonObj.getString("oper_name");
			oper_phone    = jsonObj.isNull("oper_phone")?"":jsonObj.getString("oper_phone");
			oper_url      = jsonObj.isNull("oper_url")?"":jsonObj.getString("oper_url");

			total_rlevel     = jsonObj.isNull("total_rlevel")?0:jsonObj.getInt("total_rlevel");
			total_complaints = jsonObj.isNull("total_complaints")?0:jsonObj.getInt("total_complaints");
			car_depict       = jsonObj.isNull("car_depict")?"":jsonObj.getString("car_depict");
			fee_depict       = jsonObj.isNull("fee_depict")?"":jsonObj.getString("fee_depict");
			arrears_nums     = jsonObj.isNull("arrears_nums")?0:jsonObj.getInt("arrears_nums");
			arrears_amount   = jsonObj.isNull("arrears_amount")?0:jsonObj.getLong("arrears_amount");
			management       = jsonObj.isNull("management")?"":jsonObj.getString("management");
			monitor_tel      = jsonObj.isNull("monitor_tel")?"":jsonObj.getString("monitor_tel");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns a new JSON object with every numeric field and each string field that is non-null
	 * and not the "" placeholder; if a put throws, the exception is logged and null is returned
	 * instead of a partial object.
	 */
	public JSONObject CreateObject()
	{
		JSONObject param = new JSONObject();
		try {
			
			param.put("batch_no", batch_no);
			param.put("host_ls", host_ls);
			if( (park_id!=null) && (park_id!=""))
				param.put("park_id", park_id);
			if( (stop_type!=null) && (stop_type!=""))
				param.put("stop_type", stop_type);
			if( (seat_no!=null) && (seat_no!=""))
				param.put("seat_no", seat_no);
			if( (car_type!=null) && (car_type!=""))
				param.put("car_type", car_type);
			if( (car_license!=null) && (car_license!=""))
				param.put("car_license", car_license);
			if( (arrive_time!=null) && (arrive_time!=""))
				param.put("arrive_time", arrive_time);
			if( (depark_time!=null) && (depark_time!=""))
				param.put("depark_time", depark_time);
			param.put("stop_times", stop_times);		

			if( (oper_id!=null) && (oper_id!=""))
				param.put("oper_id", oper_id);
			if( (oper_code!=null) && (oper_code!=""))
				param.put("oper_code", oper_code);		
			if( (terminal_id!=null) && (terminal_id!=""))
				param.put("terminal_id", terminal_id);		
			if( (pay_flag!=null) && (pay_flag!=""))
				param.put("pay_flag", pay_flag);
			
			param.put("should_pay", should_pay);
			param.put("total_arrive", total_arrive);		
			param.put("arrears_pay", arrears_pay);
			
			if( (park_name!=null) && (park_name!=""))
				param.put("park_name", park_name);		
			if( (oper_name!=null) && (oper_name!=""))
				param.put("oper_name", oper_name);		
			if( (oper_phone!=null) && (oper_phone!=""))
				param.put("oper_phone", oper_phone);
			if( (oper_url!=null) && (oper_url!=""))
				param.put("oper_url", oper_url);
			
			param.put("total_rlevel", total_rlevel);		
			param.put("total_complaints", total_complaints);
			
			if( (car_depict!=null) && (car_depict!=""))
				param.put("car_depict", car_depict);		
			if( (fee_depict!=null) && (fee_depict!=""))
				param.put("fee_depict", fee_depict);		
			
			param.put("arrears_nums", arrears_nums);		
			param.put("arrears_amount", arrears_amount);
			
			if( (management!=null) && (management!=""))
				param.put("management", management);
			if( (monitor_tel!=null) && (monitor_tel!=""))
				param.put("monitor_tel", monitor_tel);
			
		} catch (JSONException e) {
			e.printStackTrace();
			param = null;
		}
		return param;
	}
	/**
	 * Serialises the current fields with CreateObject() and passes the text to
	 * ConfigControl.writeFileData, so whatever CreateObject() omits is not stored.
	 */
	public void SaveObject(Context context)
	{
		// Stored under the file name "LeaveCertificate", which ClearObject and LoadObject use too.
		ConfigControl.writeFileData(context, "LeaveCertificate", CreateObject().toString());
	}
	/**
	 * Removes the stored copy through ConfigControl.FileDel; the fields of this instance are left
	 * as they are.
	 */
	public void ClearObject(Context context)
	{
		ConfigControl.FileDel(context, "LeaveCertificate");
	}
	/**
	 * Builds the instance from the stored text through the String constructor, and returns the
	 * empty default instance when nothing usable is read. Callers never get null, so they must
	 * check fields such as batch_no or park_id to tell an empty result apart.
	 */
	public static LeaveCertificate  LoadObject(Context context)
	{
		LeaveCertificate lcf_info = new LeaveCertificate();
		String str_value = ConfigControl.readFileData(context, "LeaveCertificate");
		if(str_value!=null && str_value!="") {
			lcf_info = new LeaveCertificate(str_value);
		}
		return lcf_info;

	}
	
	
}
