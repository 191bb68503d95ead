/*
 * Holds a parking-history query reply: the base header plus total_item, last_num and a list of
 * LeaveCertificate records under tran_list. These body fields are read and written only when
 * return_code is "00", and a JSONException while reading sets the code to "96" with the exception
 * message. LoadObject, SaveObject and ClearObject keep one copy under the stored name
 * recordSearchInfo. When nothing is read back, LoadObject returns an object already marked "96"
 * with a not-found message.
 */
package com.ralvomex.Type;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordSearchInfo extends AppJsonResult {
	//***************************************************************************
	//*  停车记录查询应答信息
	//***************************************************************************
	//**
	//应答参数说明
public int     total_item; 
public int     last_num;
public List<LeaveCertificate> tran_list;

//构造函数
public RecordSearchInfo() {
}

public RecordSearchInfo(String strObj) {
	try {
		CreateObject(new JSONObject(strObj));
	} catch (JSONException e) {
		e.printStackTrace();
	}
}

public RecordSearchInfo(JSONObject jsonObj) {
	CreateObject(jsonObj);
}
//***************************************************************************
//*  封装对象函数                                                           *
//***************************************************************************
//生成对象内容
@Override
public void CreateObject(JSONObject jsonObj) {
	try {
		super.CreateObject(jsonObj);
		
		if (return_code.equals("00")) {
			total_item   = jsonObj.isNull("total_item") ? 0 : jsonObj.getInt("total_item");
			last_num   = jsonObj.isNull("last_num") ? 0 : jsonObj.getInt("last_num");
			
			tran_list = new ArrayList<LeaveCertificate>();
			
			// tran_list is required for a "00" reply. Without it the two counts are already set,
			// but the code becomes "96".
			JSONArray jsonObjs = jsonObj.getJSONArray("tran_list");
			for (int i = 0; i < jsonObjs.length(); ++i) {
				tran_list.add(new LeaveCertificate(jsonObjs.getJSONObject(i)));
			}
		}
			
	} catch (JSONException e1) {
		return_code = "96";
		error_mess = e1.getMessage();
		e1.printStackTrace();
	}
}

//生成JSON对象
@Override
public JSONObject CreateObject() {
	JSONObject param = super.CreateObject();

	//生成请求参数
	try {
		if (return_code.equals("00")) {
			param.put("total_item", total_item);
			param.put("last_num", last_num);
			
			JSONArray arr = new JSONArray();
			for (int i = 0; i < tran_list.size(); ++i)
				arr.put(tran_list.get(i).CreateObject());
			// An empty list writes no tran_list key, so saving such a reply and loading it again
			// fails the required read above and turns it into code "96".
			if (tran_list.size() > 0)
				param.putOpt("tran_list", arr);			
		}
	} catch (JSONException e) {		
		e.printStackTrace();
		return null;
	}
			
	return param;
}

//***************************************************************************
//*  Object Load&Save                                                       *
//***************************************************************************
public void SaveObject(Context context){
	ConfigControl.writeFileData(context, "recordSearchInfo", this.CreateObject().toString());
}

public void ClearObject(Context context){
	ConfigControl.FileDel(context, "recordSearchInfo");
}

static public RecordSearchInfo LoadObject(Context context) {
	RecordSearchInfo rcs_info = new RecordSearchInfo();
	
	String str_value = ConfigControl.readFileData(context, "recordSearchInfo");
	if (str_value != null && str_value != "") {
		rcs_info = new RecordSearchInfo(str_value);
	} else {
		// The fallback gets the same failure code the reader uses for parse errors, so both cases
		// are seen through return_code alone.
		rcs_info.return_code = "96";
		rcs_info.error_mess = "未找到停车历史数据";
	}
	
	return rcs_info;
}
}
