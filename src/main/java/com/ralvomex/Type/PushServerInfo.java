/*
 * Carries one push message as the server stores it: a long serial number, a receiver token, a body
 * string passed through unchanged, and a transaction type code. The message converts both ways
 * with JSON. The reader maps missing or null keys to 0 or empty strings. The writer always emits
 * host_ls but leaves out null or empty strings, so after a round trip a null string comes back as
 * an empty one.
 */
package com.ralvomex.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServerInfo {
	//***************************************************************************
	//*                                                                         *        
	//*                        推送功能数据交换结构：服务器入库数据              *
	//*                                                                         *
	//***************************************************************************
	//**
	public long host_ls;     //服务器交易流水号
	public String token;     //APP端接收的用户ID
	public String body;      //实际透传的信息内容
	public String trans_type;//交易类型编码
	
	//构造函数
	public PushServerInfo() {

	}
	
	public PushServerInfo(String strObj) {
    	try {
    		CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	
	public PushServerInfo(JSONObject jsonObj) {
		CreateObject(jsonObj);
	}
	
	//***************************************************************************
    //*  封装对象函数                                                           *
    //***************************************************************************

	//生成对象函数
	public void CreateObject(JSONObject jsonObj) {
		// A getLong failure on host_ls is only printed and ends the read, so token, body and
		// trans_type keep their previous values. No error code is recorded, since this class has
		// none.
		try {
			//请求数据转换函数
			host_ls    =  jsonObj.isNull("host_ls")     ?  0 : jsonObj.getLong("host_ls");  
			
			token      =  jsonObj.isNull("token")      ? "" : jsonObj.getString("token");    
			body       =  jsonObj.isNull("body")       ? "" : jsonObj.getString("body");   
			trans_type =  jsonObj.isNull("trans_type") ? "" : jsonObj.getString("trans_type");  				 
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}


	//生成JSON对象
	public JSONObject CreateObject() {
		JSONObject param = new JSONObject();

		//生成请求参数
		try {
			// host_ls is written even when 0, so its key is always present in the output.
			param.put("host_ls", host_ls);

			if (token != null && token != "") {
				param.put("token", token);
			}
			if (body != null && body != "") {
				param.put("body", body);
			}
			if (trans_type != null && trans_type != "") {
				param.put("trans_type", trans_type);
			}
			
		} catch (JSONException e) {		
			e.printStackTrace();
			return null;
		}
				
		return param;
	}
}
