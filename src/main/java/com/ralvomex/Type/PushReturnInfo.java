/*
 * Same reply shape as the park return, but each trans_obj element is parsed as a
 * PushLeaveCertificate. After the base header is read, the list is built only for return_code
 * "00". A missing array, or an element that is not an object, turns the code into "96" with the
 * exception text. The writer leaves trans_obj out for an empty list, so a "00" reply with no
 * records, written and read back, becomes code "96".
 */
package com.ralvomex.Type;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushReturnInfo extends AppJsonResult {
	//***************************************************************************
	//* 停车信息返回
	//***************************************************************************
	public List<PushLeaveCertificate> trans_obj;

	// 构造函数
	public PushReturnInfo() {
	}

	public PushReturnInfo(String strObj) {
		try {
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public PushReturnInfo(JSONObject jsonObj) {
		CreateObject(jsonObj);
	}

	// ***************************************************************************
	// * 封装对象函数 *
	// ***************************************************************************

	// 生成对象
	@Override
	public void CreateObject(JSONObject jsonObj) {
		try {
			super.CreateObject(jsonObj);
			if (return_code.equals("00")) {
				trans_obj = new ArrayList<PushLeaveCertificate>();
				JSONArray jsonObjs = jsonObj.getJSONArray("trans_obj");
				for (int i = 0; i < jsonObjs.length(); ++i) {
					trans_obj.add(new PushLeaveCertificate(jsonObjs
							.getJSONObject(i)));
				}
			}

		} catch (JSONException e) {
			return_code = "96";
			error_mess = e.getMessage();
			e.printStackTrace();
		}
	}

	// 生成对象内容
	@Override
	public JSONObject CreateObject() {
		JSONObject param = super.CreateObject();

		try {
			// 生成请求参数
			if (return_code.equals("00")) {
				JSONArray arr = new JSONArray();
				// trans_obj must be non-null here; only the reader creates it, so an object given
				// code "00" by hand needs its list assigned first.
				for (int i = 0; i < trans_obj.size(); ++i)
					arr.put(trans_obj.get(i).CreateObject());
				if (trans_obj.size() > 0)
					param.putOpt("trans_obj", arr);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

		return param;
	}
}
