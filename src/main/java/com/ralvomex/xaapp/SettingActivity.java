/*
 * Lists the user's commonSearch results, fetched from the server each time the screen resumes, and
 * shows placeholder text when the list is empty. onResume sends a signed-out user, one with a null
 * or empty tkey, to SignFrom. Otherwise LoadOnlineData posts the request, saves a "00" reply
 * locally and hands it to LoadData. LoadData toggles the placeholder through the handler and sets
 * a fresh adapter.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Type.CommonSearchInfo;
import com.ralvomex.Type.ResultData;

public class SettingActivity extends Activity {
	/**
	 * SIGN_FILD makes the placeholder visible and SIGN_CODE hides it; the handler uses no other
	 * codes.
	 */
	private static final int SIGN_FILD = 0X01 ;
	private static final int SIGN_CODE = 0X02 ;
	ListView setting_listview;
	private ralvoMexApplication app_cache;
	CommonSearchInfo cs_info;
	CommonSearchAdapter commonSearchAdapter;
	TextView setting_non_car;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
	 	app_cache = (ralvoMexApplication)getApplication();
	 	setting_listview=(ListView)findViewById(R.id.setting_listview);
	 	setting_non_car=(TextView)findViewById(R.id.setting_non_car);

	}
	/**
	 * Built at field initialisation, so the handler is bound to the looper of the thread that
	 * creates the activity.
	 */
	Handler mhandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case SIGN_CODE:
					setting_non_car.setVisibility(View.GONE);
					break;
				case SIGN_FILD:
					setting_non_car.setVisibility(View.VISIBLE);
					break;

				default:
					break;
			}
		}
	};
	
	/**
	 * On a transport failure or a non-"00" code nothing is saved and the list keeps its previous
	 * adapter.
	 */
	public  void LoadOnlineData(){
		new NetworkControl(null){
		    @Override
		    public void onPostExecute(ResultData r_data) {
		 	   if(r_data.isSuc()){
		 		   cs_info = new CommonSearchInfo(r_data.result_data);
		 		   if(cs_info.return_code.equals("00")){
		 			   //保存至本地
		 			   cs_info.SaveObject(SettingActivity.this);   
		 			   LoadData(cs_info);  
		 			 
		 		   }
		 		   else {
						r_data.return_code = cs_info.return_code;
						r_data.error_mess = cs_info.error_mess;
					}
		 	   }
		 	   super.onPostExecute(r_data);
			}
		}.execute(new String[] { "POST", String.format("%scommonSearch?tkey=%s&tstamp=%d", getString(R.string.server_url), app_cache.tkey, System.currentTimeMillis()/1000), "" });   
		}
		
		public void LoadData(CommonSearchInfo cs_info){
			// An empty common_list posts SIGN_FILD, which shows the placeholder, and any entries
			// post SIGN_CODE; because the change goes through the handler, it lands after this
			// method has set the adapter.
			mhandler.sendEmptyMessage(cs_info.common_list.isEmpty() ? SIGN_FILD : SIGN_CODE);
			commonSearchAdapter = new CommonSearchAdapter(SettingActivity.this,cs_info);
			setting_listview.setAdapter(commonSearchAdapter);
		}

	@Override
	protected void onResume() {
		super.onResume();
		// A null or empty tkey counts as signed out; the screen then finishes instead of loading.
		if(((ralvoMexApplication) getApplication()).tkey==null || "".equals(((ralvoMexApplication) getApplication()).tkey)){
			Intent setting =new Intent(this,SignFrom.class);
			startActivity(setting);
			this.finish();
		}else{
			LoadOnlineData();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed with no action taken.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
