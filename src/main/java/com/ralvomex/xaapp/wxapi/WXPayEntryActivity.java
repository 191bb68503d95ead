/*
 * Receives WeChat SDK callbacks through handleIntent and hands each payment response back to the
 * screen that started it. The response's transaction is matched against the Key of entries in the
 * application's shared wx_pay_list. The matched entry is removed from the list, and its handler
 * gets a Message with what=1 and a status string.
 */
package com.ralvomex.xaapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;

import com.ralvomex.xaapp.Dictionary;
import com.ralvomex.xaapp.ralvoMexApplication;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;
    Dictionary t_dkey=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		 // A transparent background keeps this pass-through activity from visibly covering the
		 // screen before it finishes.
		 getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		
	    api = WXAPIFactory.createWXAPI(this, ((ralvoMexApplication)getApplication()).APP_ID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent; handleIntent then dispatches to
		// onReq or onResp.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		finish();
		ArrayList<Dictionary> wx_pay_list=((ralvoMexApplication)getApplication()).wx_pay_list;
		t_dkey = null;
		// Linear search; only the first matching entry is removed. If none matches, t_dkey stays
		// null and no message is sent.
		for (int i = 0; i < wx_pay_list.size(); i++){
			if(wx_pay_list.get(i).Key.equals(resp.transaction)){
				t_dkey = wx_pay_list.remove(i);
				break;
			}
		}
		if(t_dkey!=null){
			Message msg=new Message();
			msg.what=1;
			// errCode 0 means success. A pay-type response sends "00", and any other type sends a
			// text prefixed with "96".
			if (resp.errCode ==0){
				if(resp.getType()== ConstantsAPI.COMMAND_PAY_BY_WX){
					msg.obj="00";
					wx_pay_list.remove(t_dkey);
				}else{
					msg.obj="96支付成功，请已收到取车电子凭证为准";
				}
			}else{
				msg.obj="96支付失败，请清除微信缓存并重试";
			}
			t_dkey.mHandler.sendMessage(msg);
		}
	}
}
