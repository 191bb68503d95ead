/*
 * Shows the pickup pushes returned by the pushLeave request in a list, and title_exit closes the
 * screen. When the server answers "00", each locally stored StopCertificate whose host_ls matches
 * a pushed pay_hostls is cleared through ClearObject. The list adapter is then built from the push
 * result.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Type.DeparkPushAdapter;
import com.ralvomex.Type.PushReturnInfo;
import com.ralvomex.Type.ResultData;
import com.ralvomex.Type.SignRetInfo;
import com.ralvomex.Type.StopCertificate;

import java.util.List;

public class DeparPushkActivity extends Activity {
	private ralvoMexApplication app_cache;
	SignRetInfo sign_info;
	List<StopCertificate> stop_list;
	private TextView title_name;
	private ImageButton title_exit;
	ListView list_push;
	DeparkPushAdapter deparkPushAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.depark_push_activity);
		app_cache = (ralvoMexApplication) getApplication();
		list_push = (ListView) findViewById(R.id.list_push);
		title_name = (TextView) findViewById(R.id.title_name);
		title_exit = (ImageButton) findViewById(R.id.title_exit);
		title_name.setText("取车信息");
		title_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The request is sent once for each onCreate, with the token and the time in seconds, and
		// the ls parameter is left empty.
		new NetworkControl(this) {
			public void onPostExecute(ResultData r_data) {
				if (r_data.isSuc()) {
					PushReturnInfo push = new PushReturnInfo(r_data.result_data);
					if (push.return_code.equals("00")) {
						stop_list = StopCertificate.LoadObjectList(DeparPushkActivity.this);
					// The nested loops check each stored certificate against each pushed entry, so
					// the work grows as the stored count times the pushed count.
					for (int i = 0; i < stop_list.size(); i++) {
					for (int j = 0; j < push.trans_obj.size(); j++) {
						if (stop_list.get(i).host_ls == push.trans_obj.get(j).pay_hostls) 
							{stop_list.get(i).ClearObject(DeparPushkActivity.this);}
						}
					}
						deparkPushAdapter = new DeparkPushAdapter(
								DeparPushkActivity.this,push);
						list_push.setAdapter(deparkPushAdapter);
					} else {
						// Copying the code and message into r_data lets super.onPostExecute report
						// the server-side failure.
						r_data.return_code = push.return_code;
						r_data.error_mess = push.error_mess;
					}

				}

				super.onPostExecute(r_data);

			}
		}.execute(
				"POST",
				String.format(
						"%spushLeave?tkey=%s&tstamp=%d&ls=",
						getString(R.string.server_url),
						app_cache.tkey,
						System.currentTimeMillis() / 1000 ), "");

	}

}
