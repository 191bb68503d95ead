// Stand-in for the WeChat SDK: there is no WeChat to pay with, so a payment request always comes back
// unpaid (errCode -2, user cancelled) to the app's .wxapi.WXPayEntryActivity, as WeChat would send it.
// The EXTRA_ keys name the answer's intent extras; only a test builds a paid answer (errCode 0) with them.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXApiStandIn implements IWXAPI {
	public static final String EXTRA_TYPE = "wx_stand_in.type";
	public static final String EXTRA_ERR_CODE = "wx_stand_in.err_code";
	public static final String EXTRA_ERR_STR = "wx_stand_in.err_str";
	public static final String EXTRA_TRANSACTION = "wx_stand_in.transaction";
	public static final String EXTRA_PREPAY_ID = "wx_stand_in.prepay_id";
	public static final String EXTRA_EXT_DATA = "wx_stand_in.ext_data";

	private final Context context;

	WXApiStandIn(Context context) {
		this.context = context;
	}

	public boolean registerApp(String appId) {
		return true;
	}

	public boolean sendReq(BaseReq req) {
		if (!(req instanceof PayReq)) {
			return false;
		}
		PayReq pay = (PayReq) req;
		String pkg = context.getPackageName();
		Intent answer = new Intent().setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(EXTRA_TYPE, ConstantsAPI.COMMAND_PAY_BY_WX)
				.putExtra(EXTRA_ERR_CODE, -2)
				.putExtra(EXTRA_TRANSACTION, pay.transaction)
				.putExtra(EXTRA_PREPAY_ID, pay.prepayId)
				.putExtra(EXTRA_EXT_DATA, pay.extData);
		context.startActivity(answer);
		return true;
	}

	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null
				|| intent.getIntExtra(EXTRA_TYPE, 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
			return false;
		}
		PayResp resp = new PayResp();
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
		resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
		resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
		resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
		resp.extData = intent.getStringExtra(EXTRA_EXT_DATA);
		handler.onResp(resp);
		return true;
	}
}
