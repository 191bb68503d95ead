/*
 * Parses the place search reply: the shared header first, then one AddressInfo per element of
 * adr_list.
 */
package com.ralvomex.Type;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * searchPlace reply. adr_list is built only for return code "00"; for any other code it stays null.
 */
public class AddressList extends AppJsonResult {
	public List<AddressInfo> adr_list;

	public AddressList(String strObj) {
		try {
			CreateObject(new JSONObject(strObj));
		} catch (JSONException e) {
			return_code = "96";
			error_mess  = e.getMessage();
			e.printStackTrace();
		}
	}

	@Override
	public void CreateObject(JSONObject jsonObj)
	{
		try {
			super.CreateObject(jsonObj);
			// super.CreateObject always leaves return_code non-null ("" when the key is missing,
			// "96" on failure), so this equals call cannot meet null.
			if(return_code.equals("00")) {
				// The list is created before the array is read, so a reply with code "00" but no
				// adr_list array ends with an empty list and code "96".
				adr_list = new ArrayList<AddressInfo>();
				JSONArray jsonObjs = jsonObj.getJSONArray("adr_list");
				for (int i = 0; i < jsonObjs.length(); i++) {
					adr_list.add(new AddressInfo(jsonObjs.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			return_code = "96";
			error_mess  = e.getMessage();
			e.printStackTrace();
		}
	}
}
