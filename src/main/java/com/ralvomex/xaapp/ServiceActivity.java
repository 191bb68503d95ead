/*
 * Shows a fixed help page in a WebView under a title bar whose exit button closes the screen.
 * Links open inside the same view, and the back key steps back through the page history before it
 * leaves the activity.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

public class ServiceActivity extends Activity {
	WebView web;
	private TextView title_name;
	private ImageButton title_exit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_services);
		web=(WebView)findViewById(R.id.web);
		title_name=(TextView)findViewById(R.id.title_name);
		title_exit = (ImageButton)findViewById(R.id.title_exit);
		title_name.setText("\u670d\u52a1\u6307\u5357");
		title_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		web.loadUrl("http://app.service.example/OnlineTrans/PublicService");
		WebSettings set=web.getSettings();
		set.setJavaScriptEnabled(true);
		set.setUseWideViewPort(false);
		set.setLoadWithOverviewMode(true);
		web.requestFocusFromTouch();
		// Serves a cached copy whenever one exists, even a stale one, and goes to the network only
		// when nothing is cached.
		web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url){
				view.loadUrl(url);
				return true;
			}
		});
	}
	@Override
	 // 设置回退  
    // 覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// When the WebView has history, Back goes to the previous page and the key is reported as
		// handled; otherwise the default handling runs, which can close the activity.
		boolean isTrack=false;
		if((keyCode==KeyEvent.KEYCODE_BACK)&&web.canGoBack())
		{
		web.goBack();
		isTrack=true;
		}
		else
		{
			isTrack= super.onKeyDown(keyCode, event);
		}
		return isTrack;
    }  
}
