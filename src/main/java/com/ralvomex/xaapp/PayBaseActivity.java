package com.ralvomex.xaapp;

import android.app.Activity;
import android.os.Handler;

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
    
    public Handler mHandler;
}
