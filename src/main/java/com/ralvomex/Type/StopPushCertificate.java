/*
 * Holds one pushed parking stop record with the same JSON mapping and file storage as
 * StopCertificate, except that it has no ispushstop field and uses the "StopPushCertificate" file
 * name prefix. Both constructors go through CreateObject(JSONObject). CreateObject() builds the
 * JSON that SaveObject writes under a name made from host_ls, park_id and stop_time, and
 * ClearObject deletes that name. LoadObjectList rebuilds one object for each name that
 * ConfigControl.SreachFile returns for the prefix. The three naming fields must keep their saved
 * values for the delete to reach the same file.
 */
package com.ralvomex.Type;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StopPushCertificate {
	public long batch_no;//批次流水
	public long host_ls;//设备消息流水-关联码
	public String park_id;//停车场编码
	public String park_name;//停车场名
	public String car_license;//车牌-汉字编码+英文字母
	public String car_type;//车主类型
	public String car_depict;//车型描述
	public String stop_type;//停车类型
	public String seat_no;//泊位编号
	public String plm_id;//车位锁ID-关联码
	public String plm_code;//车位锁编号
	public String stop_time;//停车时间
	public String pay_flag;//是否提前缴费
	public String pre_payamount;//提前缴费金额-单位分
	
	public String plm_name;//维护人员姓名
	public String plm_phone;//维护人员手机-全网通
	public String plm_url;//维护人员头像-URL
	public int total_rlevel;//维护人员评级
	public int total_complaints;//累计投诉次数

	public String is_arrears;//是否欠费
	public int arrears_nums;//欠费笔数
	public long arrears_amount;//欠费金额-单位分
	public String is_usual;//是否月租车长期停靠
	public String is_leave;//确认离场-(0-确认未离场=1-确认离场)
	public String fee_depict;//停车费用描述，如月租到期时间4月8日
	public String management;//物业信息
	public String monitor_tel;//投诉电话
	
	/**
	 * Invalid JSON is only printed, so the object is still created with null strings and zero
	 * numbers instead of throwing to the caller.
	 */
	public StopPushCertificate(String strJson){
		
		try
		{
			CreateObject(new JSONObject(strJson));
		}
		catch(JSONException e)
		{
			e.printStackTrace();		
		}	
	}
	
	public StopPushCertificate(JSONObject jsonObj){
		CreateObject(jsonObj);
	}

	/**
	 * Missing keys and JSON nulls become 0 or "". A key whose value cannot convert, such as
	 * arrears_nums holding "x", throws inside the single try block and skips every assignment
	 * after it.
	 */
	public void CreateObject(JSONObject jsonObj){
		try{			
			batch_no = (jsonObj.isNull("batch_no")? 0L:jsonObj.getLong("batch_no"));
			host_ls = (jsonObj.isNull("host_ls")? 0L:jsonObj.getLong("host_ls"));
			park_id = (jsonObj.isNull("park_id")? "":jsonObj.getString("park_id"));
			park_name = (jsonObj.isNull("park_name")? "":jsonObj.getString("park_name"));
			car_license = (jsonObj.isNull("car_license")? "":jsonObj.getString("car_license"));
			car_type = (jsonObj.isNull("car_type")? "":jsonObj.getString("car_type"));
			car_depict = (jsonObj.isNull("car_depict")? "":jsonObj.getString("car_depict"));
			stop_type = (jsonObj.isNull("stop_type")? "":jsonObj.getString("stop_type"));
			seat_no = (jsonObj.isNull("seat_no")? "":jsonObj.getString("seat_no"));
			plm_id = (jsonObj.isNull("plm_id")? "":jsonObj.getString("plm_id"));
			plm_code = (jsonObj.isNull("plm_code")? "":jsonObj.getString("plm_code"));
			stop_time = (jsonObj.isNull("stop_time")? "":jsonObj.getString("stop_time"));
			pay_flag = (jsonObj.isNull("pay_flag")? "":jsonObj.getString("pay_flag"));
			pre_payamount = (jsonObj.isNull("pre_payamount")? "":jsonObj.getString("pre_payamount"));
			plm_name = (jsonObj.isNull("plm_name")? "":jsonObj.getString("plm_name"));
			plm_phone = (jsonObj.isNull("plm_phone")? "":jsonObj.getString("plm_phone"));
			plm_url = (jsonObj.isNull("plm_url")? "":jsonObj.getString("plm_url"));
			total_rlevel = (jsonObj.isNull("total_rlevel")? 0:jsonObj.getInt("total_rlevel"));
			total_complaints = (jsonObj.isNull("total_complaints")? 0:jsonObj.getInt("total_complaints"));
			is_arrears = (jsonObj.isNull("is_arrears")? "":jsonObj.getString("is_arrears"));
			arrears_nums = (jsonObj.isNull("arrears_nums")? 0:jsonObj.getInt("arrears_nums"));
			arrears_amount = (jsonObj.isNull("arrears_amount")? 0L:jsonObj.getLong("arrears_amount"));
			is_usual = (jsonObj.isNull("is_usual")? "":jsonObj.getString("is_usual"));
			is_leave = (jsonObj.isNull("is_leave")? "":jsonObj.getString("is_leave"));
			fee_depict = (jsonObj.isNull("fee_depict")? "":jsonObj.getString("fee_depict"));
			management = (jsonObj.isNull("management")? "":jsonObj.getString("management"));
			monitor_tel = (jsonObj.isNull("monitor_tel")? "":jsonObj.getString("monitor_tel"));
		}
		catch(JSONException  e)
		{
			e.printStackTrace();		
		}
    }	
	
	/**
	 * Numeric fields are always emitted. A string field is emitted only if it is non-null and not
	 * the "" literal that the parsing overload stores for absent keys. For example, a record
	 * parsed from {"host_ls":5} gives host_ls 5, the other five numeric fields at 0 and no string
	 * keys. Returns null when a put throws.
	 */
	public JSONObject CreateObject(){	
		JSONObject param = new JSONObject();
		try{
			param.put("batch_no", batch_no);
			param.put("host_ls", host_ls);
			if((park_id != null)&&(park_id != "")) param.put("park_id", park_id);
			if((park_name != null)&&(park_name != "")) param.put("park_name", park_name);
			if((car_license != null)&&(car_license != "")) param.put("car_license", car_license);
			if((car_type != null)&&(car_type != "")) param.put("car_type", car_type);
			if((car_depict != null)&&(car_depict != "")) param.put("car_depict", car_depict);
			if((stop_type != null)&&(stop_type != "")) param.put("stop_type", stop_type);
			if((seat_no != null)&&(seat_no != "")) param.put("seat_no", seat_no);
			if((plm_id != null)&&(plm_id != "")) param.put("plm_id", plm_id);
			if((plm_code != null)&&(plm_code != "")) param.put("plm_code", plm_code);
			if((stop_time != null)&&(stop_time != "")) param.put("stop_time", stop_time);
			if((pay_flag != null)&&(pay_flag != "")) param.put("pay_flag", pay_flag);
			if((pre_payamount != null)&&(pre_payamount != "")) param.put("pre_payamount", pre_payamount);
			if((plm_name != null)&&(plm_name != "")) param.put("plm_name", plm_name);
			if((plm_phone != null)&&(plm_phone != "")) param.put("plm_phone", plm_phone);
			if((plm_url != null)&&(plm_url != "")) param.put("plm_url", plm_url);
			param.put("total_rlevel", total_rlevel);
			param.put("total_complaints", total_complaints);
			if((is_arrears != null)&&(is_arrears != "")) param.put("is_arrears", is_arrears);
			param.put("arrears_nums", arrears_nums);
			param.put("arrears_amount", arrears_amount);
			if((is_usual != null)&&(is_usual != "")) param.put("is_usual", is_usual);
			if((is_leave != null)&&(is_leave != "")) param.put("is_leave", is_leave);
			if((fee_depict != null)&&(fee_depict != "")) param.put("fee_depict", fee_depict);
			if((management != null)&&(management != "")) param.put("management", management);
			if((monitor_tel != null)&&(monitor_tel != "")) param.put("monitor_tel", monitor_tel);
		}
		catch(JSONException  e)
		{
			param = null;
			e.printStackTrace();		

		}
		
		return param;
	}	

	/**
	 * With host_ls 7 and park_id "P01", the name is "StopPushCertificate_7_P01_" plus stop_time; a
	 * null park_id is formatted as the text "null".
	 */
	public void SaveObject(Context context){	
		ConfigControl.writeFileData(context, String.format("StopPushCertificate_%d_%s_%s",host_ls,park_id,stop_time), CreateObject().toString());
	}
	
	public void ClearObject(Context context){	
		ConfigControl.FileDel(context, String.format("StopPushCertificate_%d_%s_%s",host_ls,park_id,stop_time));
	}
	
	/**
	 * Each name returned for "StopPushCertificate" is read and parsed through the String
	 * constructor, so an unparsable file still adds an object with default fields.
	 */
	public static List<StopPushCertificate> LoadObjectList(Context context){
		List<StopPushCertificate> stop_list = new ArrayList<StopPushCertificate>();		
		List<String> f_names = ConfigControl.SreachFile(context, "StopPushCertificate");			
		for (String f_name : f_names){
			stop_list.add(new StopPushCertificate(ConfigControl.readFileData(context,f_name)));
		}	
		return stop_list;
	}
	
	/**
	 * Static form of ClearObject for callers that hold only the three key values. They must match
	 * the saved ones exactly, including the stop_time text.
	 */
	public static void ClearObject(Context context,long t_host_ls,String t_park_id,String t_stop_time){	
		ConfigControl.FileDel(context, String.format("StopPushCertificate_%d_%s_%s",t_host_ls,t_park_id,t_stop_time));
	}
}
