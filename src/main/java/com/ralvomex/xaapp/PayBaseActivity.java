/*
 * Base activity for payment screens: it holds payment flag constants and a WXPay helper. WXPay
 * first installs a new mHandler and then posts WXPayCreate. On a "00" answer it builds a PayReq
 * from the returned fields, records the request's transaction id together with mHandler in
 * app_cache.wx_pay_list, and sends the request through the WeChat API. Any other answer passes its
 * code and message on to NetworkControl's own handling.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.ralvomex.Operation.CustomDialog;
import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Type.ResultData;
import com.ralvomex.Type.WXPayCreateInfo;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 订单相关常量
 *
 */
public class PayBaseActivity extends Activity {
    // 支付宝支付业务
    public static final int SDK_PAY_FLAG = 1;
    //微信支付
    public static final int SDK_WX_PAY_FLAG = 2;
    //支付宝
    public static final int SDK_ZFB_PAY_FLAG = 3;
    
    public static final int SDK_PAY_WAIT = 4;
    
    public static final int SDK_PAY_FAIL = 5;
    
    /**
     * Replaced on every WXPay call; the wx_pay_list entry keeps the handler that was current when
     * that request was sent.
     */
    public Handler mHandler;

    /**
     * Asks the server for the WeChat order of pay_hostls and sends it to WeChat. WXPayEntryActivity
     * hands the answer to mHandler through wx_pay_list: "00" opens PaySuccessActivity with pay_type,
     * car_license and car_type; any other answer shows its message after its two-digit code.
     */
    public void WXPay(long pay_hostls, final String pay_type, final String car_license, final String car_type) {
        final ralvoMexApplication app_cache = (ralvoMexApplication)getApplication();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj is expected to be a String. Anything except "00" shows the text after
                // its first two characters, so "01Failed" displays "Failed".
                String ret = (String)msg.obj;
                if (ret.equals("00")) {
                    Intent intent = new Intent(PayBaseActivity.this, PaySuccessActivity.class);
                    intent.putExtra("pay_type", pay_type);
                    intent.putExtra("car_license", car_license);
                    intent.putExtra("car_type", car_type);
                    startActivity(intent);
                    // Closing this screen after starting PaySuccessActivity removes the payment
                    // page from the back stack.
                    finish();
                } else {
                    new CustomDialog.Builder(PayBaseActivity.this).setTitle("提示").setMessage(ret.substring(2))
                            .setPositiveButton("返回", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        };
        new NetworkControl(this) {
            @Override
            public void onPostExecute(ResultData r_data) {
                if (r_data.isSuc()) {
                    WXPayCreateInfo wx_info = new WXPayCreateInfo(r_data.result_data);
                    if (wx_info.return_code.equals("00")) {
                        // The returned appid is cached on the application and is also used to
                        // create and register the API before sendReq.
                        app_cache.APP_ID = wx_info.appid;
                        PayReq req = new PayReq();
                        req.appId = wx_info.appid;
                        req.partnerId = wx_info.partnerid;
                        req.prepayId = wx_info.prepayid;
                        req.nonceStr = wx_info.nonce_str;
                        req.timeStamp = wx_info.xtimestamp;
                        req.packageValue = wx_info.packages;
                        req.sign = wx_info.pay_sign;
                        // The send time in milliseconds becomes the transaction id, which pairs
                        // this request with mHandler in wx_pay_list.
                        req.transaction = String.valueOf(System.currentTimeMillis());
                        app_cache.wx_pay_list.add(new Dictionary(req.transaction, mHandler));
                        IWXAPI api = WXAPIFactory.createWXAPI(PayBaseActivity.this, wx_info.appid);
                        api.registerApp(wx_info.appid);
                        api.sendReq(req);
                    } else {// 返回错误提示信息
                        // Passing the order's own code and message on means the base onPostExecute
                        // sees why the order failed.
                        r_data.return_code = wx_info.return_code;
                        r_data.error_mess = wx_info.error_mess;
                    }
                }
                super.onPostExecute(r_data);
            }
        }.execute("POST", String.format("%sWXPayCreate?tkey=%s&tstamp=%d&hostls=%d", getString(R.string.server_url),
                app_cache.tkey, System.currentTimeMillis() / 1000, pay_hostls), "");
    }
}
