/*
 * Holds one flat parking record (batch and host serial numbers, stop details, operator contacts,
 * amounts and arrears) and converts it both ways between JSON and its fields.
 * CreateObject(JSONObject) fills every field from the key of the same name. The no-argument
 * CreateObject writes the fields back under the same keys: numbers always, strings only when
 * non-empty. The String and JSONObject constructors both go through the reader. LoadObject,
 * SaveObject and ClearObject keep one stored copy of the record under a single fixed name.
 */
package com.ralvomex.Type;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is public and filled directly by the JSON reader. Before any read, the string fields
 * are null, and the writer treats null the same as empty by leaving the key out.
 */
public class PushLeaveCertificate{
	//***************************************************************************
	//*                                                                         *        
	//*                        请求应答: 停车讯息推送                              *
	//*                                                                         *
	//***************************************************************************
	//**
	//应答参数说明
	public long    pay_batchno;
	public long    pay_hostls;
	public long    batch_no;
	public long    host_ls;
	public String  park_id;
	public String  stop_type;
	public String  seat_no;
	public String  car_type;
	public String  car_license;
	public String  arrive_time;
	public String  depark_time;
	public int     stop_times;
	public String  oper_id;
	public String  oper_code;
	public String  terminal_id;
	public String  pay_flag;
	public long    should_pay;
	public long    total_arrive;
	public long    arrears_pay;
	public String  park_name;
	public String  oper_name;
	public String  oper_phone;
	public String  oper_url;
	public int     total_rlevel;
	public int     total_complaints; 
	public String  car_depict;
	public String  fee_depict;
	public int     arrears_nums;
	public long    arrears_amount;
	public String  management;
	public String  monitor_tel;
	
	//构造函数
	public PushLeaveCertificate() {
	}
	
	/**
	 * Text that is not valid JSON is only printed as a stack trace. The object is still built,
	 * with all numbers 0 and all strings null, because CreateObject is never reached.
	 */
	public PushLeaveCertificate(String strObj) {
    	try {
    		CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * A null argument ends in a NullPointerException inside CreateObject, because isNull is called
	 * on it and only JSONException is caught there.
	 */
	public PushLeaveCertificate(JSONObject jsonObj) {
		CreateObject(jsonObj);
	}
	//***************************************************************************
    //*  封装对象函数                                                           *
    //***************************************************************************
	//生成对象内容
	public void CreateObject(JSONObject jsonObj) {
		try {
			// isNull is true for both a missing key and a JSON null, so absent numbers become 0
			// and absent strings "". All reads run in order inside one try: if getInt or getLong
			// meets a non-numeric value, the fields after it are not set and keep their earlier
			// values.
			pay_batchno   =  jsonObj.isNull("pay_batchno") ? 0 :jsonObj.getLong("pay_batchno");       

			pay_hostls    =  jsonObj.isNull("pay_hostls") ?  0 : jsonObj.getLong("pay_hostls");       
			batch_no      =  jsonObj.isNull("batch_no")   ?  0 : jsonObj.getLong("batch_no");                   
			host_ls       =  jsonObj.isNull("host_ls")    ?  0 : jsonObj.getLong("host_ls");        
				
			park_id       =  jsonObj.isNull("park_id")  ? "" :   jsonObj.getString("park_id");
			stop_type     =  jsonObj.isNull("stop_type") ? "" :  jsonObj.getString("stop_type");
			seat_no       =  jsonObj.isNull("seat_no")   ?"" :    jsonObj.getString("seat_no") ;
			car_type      =  jsonObj.isNull("car_type")  ?"" : jsonObj.getString("car_type") ;
			car_license   =  jsonObj.isNull("car_license") ? ""  : jsonObj.getString("car_license");
			arrive_time   =  jsonObj.isNull("arrive_time") ? "" :   jsonObj.getString("arrive_time") ;
			depark_time   =  jsonObj.isNull("depark_time") ? ""  : jsonObj.getString("depark_time");
			stop_times    =  jsonObj.isNull("stop_times")  ? 0  : jsonObj.getInt("stop_times");                   
			
			oper_id    =  jsonObj.isNull("oper_id")   ? ""  : jsonObj.getString("oper_id");
			oper_code  =  jsonObj.isNull("oper_code") ? ""  : jsonObj.getString("oper_code");
			terminal_id=  jsonObj.isNull("terminal_id") ? ""  : jsonObj.getString("terminal_id");
			pay_flag   =  jsonObj.isNull("pay_flag") ?  "" : jsonObj.getString("pay_flag");
			should_pay =  jsonObj.isNull("should_pay")   ?   0 : jsonObj.getLong("should_pay");       
			total_arrive   =  jsonObj.isNull("total_arrive")   ?   0 : jsonObj.getLong("total_arrive"); 
			arrears_pay =  jsonObj.isNull("arrears_pay") ?   0 : jsonObj.getLong("arrears_pay");        
			
			park_name     =  jsonObj.isNull("park_name") ? "" : jsonObj.getString("park_name");  
			oper_name     =  jsonObj.isNull("oper_name") ? "" : jsonObj.getString("oper_name") ;  
			oper_phone    =  jsonObj.isNull("oper_phone") ? "" : jsonObj.getString("oper_phone");  
			oper_url      =  jsonObj.isNull("oper_url") ? "" : jsonObj.getString("oper_url");  
			
			total_rlevel     =  jsonObj.isNull("total_rlevel")?0 : jsonObj.getInt("total_rlevel");                    
			total_complaints =  jsonObj.isNull("total_complaints")?0 : jsonObj.getInt("total_complaints");       
			car_depict      =  jsonObj.isNull("car_depict")? "" : jsonObj.getString("car_depict");    
			fee_depict      =  jsonObj.isNull("fee_depict") ? "" : jsonObj.getString("fee_depict");    
			
			arrears_nums            =  jsonObj.isNull("arrears_nums") ? 0 : jsonObj.getInt("arrears_nums");                   
			arrears_amount          =  jsonObj.isNull("arrears_amount") ? 0  :jsonObj.getLong("arrears_amount");         
			management              =  jsonObj.isNull("management")   ? "" : jsonObj.getString("management");          
			monitor_tel             =  jsonObj.isNull("monitor_tel") ? "" : jsonObj.getString("monitor_tel");          
				
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	
	//生成JSON对象
	public JSONObject CreateObject() {
		// Numeric fields are put unconditionally, so a zero amount is written as 0 while an unset
		// string has no key at all. Reading that output back with CreateObject(JSONObject) turns
		// those strings into empty strings, not null.
		JSONObject param = new JSONObject();

		//生成请求参数
		try {
			param.put("pay_batchno", pay_batchno);
			param.put("pay_hostls", pay_hostls);
			param.put("batch_no", batch_no);
			param.put("host_ls", host_ls);
			if (park_id != null && park_id != "")
				param.put("park_id", park_id);
			if (stop_type != null && stop_type != "")
				param.put("stop_type", stop_type);
			if (seat_no != null && seat_no != "")
				param.put("seat_no", seat_no);
			if (car_type != null && car_type != "")
				param.put("car_type", car_type);
			if (car_license != null && car_license != "")
				param.put("car_license", car_license);
			if (arrive_time != null && arrive_time != "")
				param.put("arrive_time", arrive_time);
			if (depark_time != null && depark_time != "")
				param.put("depark_time", depark_time);
			
			// Example: with stop_times 3 and car_license null, the output holds "stop_times":3 and
			// no car_license key.
			param.put("stop_times", stop_times);
			
			if (oper_id != null && oper_id != "")
				param.put("oper_id", oper_id);
			if (oper_code != null && oper_code != "")
				param.put("oper_code", oper_code);
			if (terminal_id != null && terminal_id != "")
				param.put("terminal_id", terminal_id);
			if (pay_flag != null && pay_flag != "")
				param.put("pay_flag", pay_flag);
			
			param.put("should_pay", should_pay);
			param.put("total_arrive", total_arrive);
			param.put("arrears_pay", arrears_pay);
			
			if (park_name != null && park_name != "")
				param.put("park_name", park_name);
			if(oper_name != null && oper_name != "")
				param.put("oper_name", oper_name);
			if(oper_phone != null && oper_phone != "")
				param.put("oper_phone", oper_phone);
			if (oper_url != null && oper_url != "")
				param.put("oper_url", oper_url);
			
			param.put("total_rlevel", total_rlevel);
			param.put("total_complaints", total_complaints);
			
			if (car_depict != null && car_depict != "")
				param.put("car_depict", car_depict);
			if (fee_depict != null && fee_depict != "")
				param.put("fee_depict", fee_depict);
			param.put("arrears_nums", arrears_nums);
			param.put("arrears_amount", arrears_amount);
			if (management != null && management != "")
				param.put("management", management);
			if (monitor_tel != null && monitor_tel != "")
				param.put("monitor_tel", monitor_tel);
		} catch (JSONException e) {		
			e.printStackTrace();
			// On a JSONException the partly filled object is dropped, so the caller gets either
			// every key or null.
			return null;
		}
				
		return param;
	}

    //***************************************************************************
    //*  Object Load&Save                                                       *
    //***************************************************************************
	public void SaveObject(Context context){
		// Stores the whole record as JSON text under the name "PushLeaveCertificate"; LoadObject
		// and ClearObject use the same name.
		ConfigControl.writeFileData(context, "PushLeaveCertificate", this.CreateObject().toString());
	}
	
	public void ClearObject(Context context){
		// Deletes the copy stored under the same name SaveObject writes and LoadObject reads.
		ConfigControl.FileDel(context, "PushLeaveCertificate");
	}
	
	static public PushLeaveCertificate LoadObject(Context context) {
		// Starts from a default record so the caller always receives an object. If the stored text
		// comes back null or empty, the numbers are 0 and the strings null, because the
		// no-argument constructor skips the reader.
		PushLeaveCertificate lcf_info = new PushLeaveCertificate();
		String str_value = ConfigControl.readFileData(context, "PushLeaveCertificate");
		if (str_value != null && str_value != "") {
			// Stored text goes through the String constructor, so corrupt JSON also yields a
			// default-valued record instead of an exception.
			lcf_info = new PushLeaveCertificate(str_value);
		}
		
		return lcf_info;
	}
}
