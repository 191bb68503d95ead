/*
 * Carries a payment-creation reply with partner, seller, product, amount, notify URL, service,
 * charset and signature fields, all kept as strings. The parse delegates the shared fields to
 * AppJsonResult and reads the rest only when return_code is "00". Serialization mirrors the parse,
 * key for key, on top of the base-class JSON, so the output of one can be fed to the other.
 */
package com.ralvomex.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class ZFBPayCreateInfo extends AppJsonResult{
	public String pay_hostls;
	public String partner;
	public String seller;
	public String product_name;
	public String product_dest;
	public String amount;
	public String notify_url;
	public String service;
	public String payment_type;
	public String charset;
	public String it_b_pay;
	public String sign;
	public String sign_type;
	public String packages;
	
	public ZFBPayCreateInfo(){
		
	}
	
	/**
	 * When the text is not valid JSON, the error is only printed and every field declared here
	 * stays null, since CreateObject never runs.
	 */
	public ZFBPayCreateInfo(String strObj)
	{
		try {
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ZFBPayCreateInfo(JSONObject jsonObj)
	{
		CreateObject(jsonObj);
	}

	public void CreateObject(JSONObject jsonObj)
	{
		try {
			super.CreateObject(jsonObj);
			// For any code other than "00" the payment fields are left untouched, so a failed
			// reply carries only the base fields.
			if(return_code.equals("00"))
			{
				pay_hostls =  jsonObj.isNull("pay_hostls") ? "" : jsonObj.getString("pay_hostls");
				partner =  jsonObj.isNull("partner") ? "" : jsonObj.getString("partner");
				seller =  jsonObj.isNull("seller") ? "" : jsonObj.getString("seller");
				product_name =  jsonObj.isNull("product_name") ? "" : jsonObj.getString("product_name");
				product_dest =  jsonObj.isNull("product_dest") ? "" : jsonObj.getString("product_dest");
				// The amount is read with getString and kept as text.
				amount =  jsonObj.isNull("amount") ? "" : jsonObj.getString("amount");
				notify_url =  jsonObj.isNull("notify_url") ? "" : jsonObj.getString("notify_url");
				service =  jsonObj.isNull("service") ? "" : jsonObj.getString("service");
				payment_type =  jsonObj.isNull("payment_type") ? "" : jsonObj.getString("payment_type");
				charset =  jsonObj.isNull("charset") ? "" : jsonObj.getString("charset");
				it_b_pay =  jsonObj.isNull("it_b_pay") ? "" : jsonObj.getString("it_b_pay");
				sign =  jsonObj.isNull("sign") ? "" : jsonObj.getString("sign");
				sign_type =  jsonObj.isNull("sign_type") ? "" : jsonObj.getString("sign_type");
				// The "package" key is held in packages because package is a reserved word in
				// Java.
				packages =  jsonObj.isNull("package") ? "" : jsonObj.getString("package");
			}
		} catch (JSONException e) {
			// Any JSONException, including one from the base parse, turns into return_code "96"
			// with its message in error_mess.
			return_code = "96";
			error_mess = e.getMessage();
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds on the base-class JSON and adds the payment fields only for a "00" return_code.
	 */
	public JSONObject CreateObject()
	{
		JSONObject param = null;
		try {
			param = super.CreateObject();
			if(return_code != null && return_code.equals("00"))
			{
				// The test compares references with the literal "", so a field the parse set to
				// the literal "" is skipped, because equal string literals are one interned
				// object.
				if(pay_hostls != null && pay_hostls != "")
					param.put("pay_hostls", pay_hostls);
				if(partner != null && partner != "")
					param.put("partner", partner);
				if(seller != null && seller != "")
					param.put("seller", seller);
				if(product_name != null && product_name != "")
					param.put("product_name", product_name);
				if(product_dest != null && product_dest != "")
					param.put("product_dest", product_dest);
				if(amount != null && amount != "")
					param.put("amount", amount);
				if(notify_url != null && notify_url != "")
					param.put("notify_url", notify_url);
				if(service != null && service != "")
					param.put("service", service);
				if(payment_type != null && payment_type != "")
					param.put("payment_type", payment_type);
				if(charset != null && charset != "")
					param.put("charset", charset);
				if(it_b_pay != null && it_b_pay != "")
					param.put("it_b_pay", it_b_pay);
				if(sign != null && sign != "")
					param.put("sign", sign);
				if(sign_type != null && sign_type != "")
					param.put("sign_type", sign_type);
				if(packages != null && packages != "")
					param.put("package", packages);
			}
		} catch (JSONException e) {
			// A JSONException makes the result null.
			param = null;
			e.printStackTrace();
		}
		
		return param;
	}
}
