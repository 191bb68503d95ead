/*
 * Carries one set of fields, plus a list of ArrearsInfo entries, between JSON and a stored file in
 * the same way as LeaveCertificate. CreateObject(JSONObject) fills the fields from same-named
 * keys, with 0 or "" for missing or null ones, and CreateObject() writes them back. SaveObject,
 * LoadObject and ClearObject keep that JSON under one file name. The nested list is read and
 * written only while arrears_nums is above zero, and arrears_nums and arrears_amount are
 * themselves written only in that case; string fields still at the "" placeholder are left out
 * when writing.
 */
package com.ralvomex.Type;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveInfo {
    public long pay_hostls;    //主机流水
    public String park_id;   //停车场ID
    public String stop_type;  //出入标志
    public String seat_no;	  //车位
    public String car_type;	  //车型
    public String car_license;//车牌
    public String arrive_time;//到场时间
    public String depark_time;//离场时间
    public int stop_times;    //停车时长
    public long pay_should_pay; //停车金额
    public String oper_id;    //操作员ID
    public String oper_code;  //操作员编号
    public String terminal_id;//终端ID
    public String pay_flag;   //缴费标志
    public long pay_amount;   //缴费金额

    public String park_name; //停车场名称
    public String plm_name; //平台名称
    public String plm_phone;//平台电话
    public String plm_url;  //平台网址

    public String car_depict; //车辆描述
    public String fee_depict; //计费说明
    public String is_arrears; //是否存在欠费
    public int arrears_nums;  //欠费笔数
    public long arrears_amount;//欠费金额
    /**
     * Null after the no-argument constructor; CreateObject(JSONObject) replaces it with a new list
     * each time it gets that far, so entries from an earlier read are never kept.
     */
    public List<ArrearsInfo> arrears_list; //欠费列表
    public String management; //员工列表
    public String monitor_tel;//监督电话

    public LeaveInfo() {

    }

    public LeaveInfo(String strObj) {
        try {
            CreateObject(new JSONObject(strObj));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public LeaveInfo(JSONObject jsonObj)
    {
        CreateObject(jsonObj);
    }

    /**
     * Uses the same per-key defaults as LeaveCertificate: isNull turns a missing key or JSON null
     * into 0 or "". A value of the wrong type throws and is logged, and the remaining fields,
     * including arrears_list, are left unchanged.
     */
    public void CreateObject(JSONObject jsonObj)
    {
        try {
            pay_hostls = jsonObj.isNull("pay_hostls")?0:jsonObj.getLong("pay_hostls");
            park_id    = jsonObj.isNull("park_id")?"":jsonObj.getString("park_id");
            stop_type  = jsonObj.isNull("stop_type")?"":jsonObj.getString("stop_type");
            seat_no    = jsonObj.isNull("seat_no")?"":jsonObj.getString("seat_no");
            car_type   = jsonObj.isNull("car_type")?"":jsonObj.getString("car_type");
            car_license= jsonObj.isNull("car_license")?"":jsonObj.getString("car_license");
            arrive_time= jsonObj.isNull("arrive_time")?"":jsonObj.getString("arrive_time");
            depark_time= jsonObj.isNull("depark_time")?"":jsonObj.getString("depark_time");
            stop_times = jsonObj.isNull("stop_times")?0:jsonObj.getInt("stop_times");
            pay_should_pay = jsonObj.isNull("pay_should_pay")?0:jsonObj.getLong("pay_should_pay");
            oper_id   = jsonObj.isNull("oper_id")?"":jsonObj.getString("oper_id");
            oper_code = jsonObj.isNull("oper_code")?"":jsonObj.getString("oper_code");
            terminal_id=jsonObj.isNull("terminal_id")?"":jsonObj.getString("terminal_id");
            pay_flag   =jsonObj.isNull("pay_flag")?"":jsonObj.getString("pay_flag");
            pay_amount =jsonObj.isNull("pay_amount")?0:jsonObj.getLong("pay_amount");
            park_name  =jsonObj.isNull("park_name")?"":jsonObj.getString("park_name");
            plm_name   =jsonObj.isNull("plm_name")?"":jsonObj.getString("plm_name");
            pay_flag   =jsonObj.isNull("pay_flag")?"":jsonObj.getString("pay_flag");
            plm_phone  =jsonObj.isNull("plm_phone")?"":jsonObj.getString("plm_phone");
            plm_url    =jsonObj.isNull("plm_url")?"":jsonObj.getString("plm_url");
            car_depict =jsonObj.isNull("car_depict")?"":jsonObj.getString("car_depict");
            plm_url    =jsonObj.isNull("plm_url")?"":jsonObj.getString("plm_url");
            fee_depict =jsonObj.isNull("fee_depict")?"":jsonObj.getString("fee_depict");
            is_arrears =jsonObj.isNull("is_arrears")?"":jsonObj.getString("is_arrears");
            arrears_nums=jsonObj.isNull("arrears_nums")?0:jsonObj.getInt("arrears_nums");
            arrears_amount=jsonObj.isNull("arrears_amount")?0:jsonObj.getLong("arrears_amount");

            // The list is created before the check, so it is empty rather than null whenever
            // arrears_nums is 0 or the key is missing; when arrears_nums is 0, any arrears_list in
            // the JSON is ignored.
            arrears_list = new ArrayList<ArrearsInfo>();
            if( (arrears_nums>0) && !jsonObj.isNull("arrears_list"))
            {
                JSONArray jsonObjs = jsonObj.getJSONArray("arrears_list");
                // Reads every array element, not just arrears_nums of them: with arrears_nums 2
                // and a three-element array, three ArrearsInfo entries are built, each given its
                // index i and "00".
                for (int i=0; i<jsonObjs.length(); i++)
                {
                    arrears_list.add(new ArrearsInfo(jsonObjs.getJSONObject(i), i, "00"));
                }
            }
            management = jsonObj.isNull("management")?"":jsonObj.getString("management");
            monitor_tel= jsonObj.isNull("monitor_tel")?"":jsonObj.getString("monitor_tel");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new JSON object or, if a put throws, logs the exception and returns null. Numeric
     * fields outside the arrears block are always written.
     */
    public JSONObject CreateObject()
    {
        JSONObject param = new JSONObject();
        try {

            param.put("pay_hostls", pay_hostls);
            if(park_id!=null && park_id!="") param.put("park_id", park_id);
            if(stop_type!=null && stop_type!="") param.put("stop_type", stop_type);
            if(seat_no!=null && seat_no!="") param.put("seat_no", seat_no);
            if(car_type!=null && car_type!="") param.put("car_type", car_type);
            if(car_license!=null && car_license!="") param.put("car_license", car_license);
            if(arrive_time!=null && arrive_time!="") param.put("arrive_time", arrive_time);
            if(depark_time!=null && depark_time!="") param.put("depark_time", depark_time);
            param.put("stop_times", stop_times);
            param.put("pay_should_pay", pay_should_pay);
            if(oper_id!=null && oper_id!="") param.put("oper_id", oper_id);
            if(oper_code!=null && oper_code!="") param.put("oper_code", oper_code);
            if(terminal_id!=null && terminal_id!="") param.put("terminal_id", terminal_id);
            if(pay_flag!=null && pay_flag!="") param.put("pay_flag", pay_flag);
            param.put("pay_amount", pay_amount);
            if(park_name!=null && park_name!="") param.put("park_name", park_name);
            if(plm_name!=null && plm_name!="") param.put("plm_name", plm_name);
            if(plm_phone!=null && plm_phone!="") param.put("plm_phone", plm_phone);
            if(plm_url!=null && plm_url!="") param.put("plm_url", plm_url);
            if(car_depict!=null && car_depict!="") param.put("car_depict", car_depict);
            if(fee_depict!=null && fee_depict!="") param.put("fee_depict", fee_depict);
            if(is_arrears!=null && is_arrears!="") param.put("is_arrears", is_arrears);

            // With arrears_nums 0, the count, amount and list keys are all omitted; reading that
            // JSON back gives 0, 0 and an empty list, so the round trip keeps the same values.
            // Each entry is serialised by its own CreateObject(), in list order.
            if(arrears_nums>0)
            {
                param.put("arrears_nums", arrears_nums);
                param.put("arrears_amount", arrears_amount);
                JSONArray jsonObjs = new JSONArray();
                for(ArrearsInfo a_info: arrears_list)
                {
                    jsonObjs.put(a_info.CreateObject());
                }
                param.putOpt("arrears_list", jsonObjs);
            }

            if(management!=null && management!="") param.put("management", management);
            if(monitor_tel!=null && monitor_tel!="") param.put("monitor_tel", monitor_tel);
        } catch (JSONException e) {
            e.printStackTrace();
            param = null;
        }
        return param;
    }
    /**
     * Uses the file name "LeaveInfo".
     */
    public void SaveObject(Context context)
    {
        // Serialises through CreateObject(), so anything it omits, such as an empty arrears block,
        // is not stored.
        ConfigControl.writeFileData(context, "LeaveInfo", CreateObject().toString());
    }
    /**
     * Removes the stored copy; the fields of this instance are left as they are.
     */
    public void ClearObject(Context context)
    {
        ConfigControl.FileDel(context, "LeaveInfo");
    }
    /**
     * Reads that file back as a LeaveInfo. Never returns null; an empty instance is returned when
     * nothing is stored.
     */
    public static LeaveInfo LoadObject(Context context)
    {
        LeaveInfo  sign_info = new LeaveInfo();
        String str_value = ConfigControl.readFileData(context, "LeaveInfo");
        // Stored text goes through the String constructor, so content that fails to parse also
        // yields an instance with default fields rather than an exception.
        if(str_value!=null && str_value!="") {
            sign_info = new LeaveInfo(str_value);
        }
        return sign_info;
    }
}
