/*
 * Shows a bank payment page in a WebView that starts at url, with JavaScript on and a "demo"
 * bridge through which the page reports the payment outcome. Only https links on the same host as
 * url are loaded; all other links are dropped. When the page calls showWaitPanel with JSON, the
 * order number, bank type and pay status are forwarded to ResultActivity. Back steps through the
 * WebView history before closing the screen.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 西安银行 在线支付
 */
public class XiAnBankPayActivity extends Activity {
    WebView web;
    private TextView title_name;        //标题
    private ImageButton title_exit;     //返回
    /**
     * Start page; its host also decides which links shouldOverrideUrlLoading lets through.
     */
    String url ="https://sit.m.xacbank.com/XAWBank/toPayee.xa?PLAIN=ORDER_NO%3D011512030092495%24%24MCHNT_NO%3DMERCHANT_NO_PLACEHOLDER%24%24PAY_AMT%3D1%24%24CUST_FLAG%3D0%24%24P_FLAG%3D1%24%24P_DATA%3Dexample_user%24%24PAY_TYPE%3D001%24%24CHANNEL_ID%3D10002&SIGNATURE=SIGNATURE_PLACEHOLDER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_services);
        web = (WebView) findViewById(R.id.web);
        title_name = (TextView) findViewById(R.id.title_name);
        title_exit = (ImageButton) findViewById(R.id.title_exit);
        title_name.setText("西安银行在线支付");
        title_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebSettings webSettings = web.getSettings();
        //设置WebView属性，运行执行js脚本
        webSettings.setSavePassword(false);
        // Form entries are not stored by the WebView.
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        web.setWebViewClient(new MyWebView());
        /** 与js交互时用到的方法，在js里直接调用的 */
        web.addJavascriptInterface(new DemoJavaScriptInterface(), "demo");
        web.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and only closes the screen when none is left.
        if (web.canGoBack()) {
            web.goBack();
        } else {
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i("TAG", "111");
        // Passes the chosen Uri, or null when cancelled or without data, to the waiting callback
        // and then clears it, so each callback is answered once.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;

        }
    }

    private static final int FILECHOOSER_RESULTCODE = 1;
    private ValueCallback<Uri> mUploadMessage;


    class MyWebView extends WebViewClient {
        /**
         * 在点击请求的是链接是才会调用，重写此方法返回true表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边。return true;
         * Only https pages of the payment page's own host load, beside the JS bridge; other links do not load.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true in every case stops the WebView from following links itself; allowed
            // links are reloaded explicitly, and any other scheme or host is silently ignored.
            Uri uri = Uri.parse(url);
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && Uri.parse(XiAnBankPayActivity.this.url).getHost().equalsIgnoreCase(uri.getHost())) {
                web.loadUrl(url);
            }
            return true;
        }

        /**
         * 在页面加载结束时调用。我们可以关闭loading 条，切换程序动作。
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            CookieManager cookieManager = CookieManager.getInstance();
            String CookieStr = cookieManager.getCookie(url);
            // Logs only whether cookies exist, never their values.
            Log.e("devuser", "Cookies = " + (CookieStr != null ? "[present]" : "null"));
            super.onPageFinished(view, url);
        }
    }

    final class DemoJavaScriptInterface {
        /**
         * These hold the last values parsed from the page.
         */
        String ORDER_NO;
        String BANK_TYPE;
        String PAY_STATUS;

        /**
         * If the JSON is malformed or lacks a key, the exception is only printed, the fields keep
         * earlier or null values, and ResultActivity still starts.
         */
        @JavascriptInterface
        public void showWaitPanel(String result) {
            Log.d("devtester", result);
            try {
                JSONObject json=new JSONObject(result);
                ORDER_NO=json.getString("ORDER_NO");
                BANK_TYPE=json.getString("BANK_TYPE");
                PAY_STATUS=json.getString("PAY_STATUS");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent();
            intent.setClass(XiAnBankPayActivity.this,ResultActivity.class);
            intent.putExtra("ORDER_NO",ORDER_NO);
            intent.putExtra("BANK_TYPE",BANK_TYPE);
            intent.putExtra("PAY_STATUS",PAY_STATUS);
            startActivity(intent);
            Toast.makeText(XiAnBankPayActivity.this,ORDER_NO+"  "+BANK_TYPE+"  "
                    + PAY_STATUS,Toast.LENGTH_SHORT).show();
        }
    }

}
