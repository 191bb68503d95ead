/*
 * Runs the place search screen. It opens the system search dialog on creation and again from the
 * search button. A search intent delivered through onNewIntent posts the query, device ID,
 * timestamp and start coordinates to searchPlace, then lists the returned places. Tapping a row
 * returns that place to the caller and finishes. A VIEW intent is forwarded to SrhWordActivity
 * instead. Intents are handled only when they arrive through onNewIntent.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Service.Common;
import com.ralvomex.Type.AddressInfo;
import com.ralvomex.Type.AddressList;
import com.ralvomex.Type.BeanAdapter;
import com.ralvomex.Type.ResultData;

import java.util.LinkedHashMap;
import java.util.Map;

public class SrhSearchableDictionary extends Activity {

	private TextView mTextView;
	private ListView mListView;
	/**
	 * Holds the latest results. The item click handler indexes into the same list the adapter
	 * shows.
	 */
	AddressList adr_list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_main);
		mTextView = (TextView) findViewById(R.id.text);
		mListView = (ListView) findViewById(R.id.list);
		findViewById(R.id.srh_sreachs).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through the override below, so the dialog always opens with the same
				// app-data bundle.
				onSearchRequested();
				
			}
		});
		findViewById(R.id.srh_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Bundle appDataBundle = new Bundle();
		appDataBundle.putString("demo_key", "dddd");
		// Arguments: empty initial query, text not selected, the app-data bundle, and a local
		// rather than global search.
		startSearch("", false, appDataBundle, false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}
	@Override
	public boolean onSearchRequested() {
		Bundle appDataBundle = new Bundle();
		appDataBundle.putString("demo_key", "dddd");
		startSearch("", false, appDataBundle, false);
		return true;
	}

	/**
	 * Handle the action of the incoming intent
	 * 
	 * @param intent
	 *            The incoming intent
	 */
	private void handleIntent(Intent intent) {
		// The VIEW data URI is passed on unchanged.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Intent wordIntent = new Intent(this, SrhWordActivity.class);
			intent.getData();
			wordIntent.setData(intent.getData());
			startActivity(wordIntent);
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			showResults(query);
		}
	}

	/**
	 * The query is URI-encoded, so "north gate" is sent as "north%20gate"; tstamp is in whole
	 * seconds.
	 */
	private void showResults(String query) {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.getDeviceId();
		new NetworkControl(SrhSearchableDictionary.this){
			@Override
			public void onPostExecute(ResultData r_data) {
				if(r_data.isSuc()){
					adr_list = new AddressList(r_data.result_data);
					// On "00" the list is bound; otherwise the server's code and message go to the
					// base handler.
					if(adr_list.return_code.equals("00")){
						// Pairs each row view id with the property name BeanAdapter reads, keeping
						// insertion order.
						Map<Integer, String> viewIdPropPair = new LinkedHashMap<Integer, String>(
								2);
						viewIdPropPair.put(R.id.word, "place_name");
						viewIdPropPair.put(R.id.definition, "address");
						mListView.setAdapter(new BeanAdapter(
								SrhSearchableDictionary.this,
								R.layout.search_result, adr_list.adr_list,
								viewIdPropPair));
						mListView
								.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										// The position maps straight onto adr_list.adr_list,
										// because that same list was given to the adapter.
										AddressInfo addinfo = adr_list.adr_list
												.get(position);
										// Puts the serialized AddressInfo on this activity's
										// launching intent as "selected_index" and returns it as
										// the RESULT_OK data.
										setResult(
												RESULT_OK,
												getIntent()
														.putExtra(
																"selected_index",
																addinfo.CreateObject()
																		.toString()));
										finish();
									}
								});
					}
					else{
						r_data.return_code = adr_list.return_code;
						r_data.error_mess = adr_list.error_mess;
					}
				}
				super.onPostExecute(r_data);
			}
		}.execute(new String[] { "POST",
				String.format("%ssearchPlace?sid=%s&tstamp=%d&lng=%s&lat=%s&sadr=%s",
						this.getString(R.string.server_url),
						tm.getDeviceId(),
						System.currentTimeMillis() / 1000,
						Common.getStartLongitude(), Common.getStartLatitude(),
						Uri.encode(query)), ""
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu, menu);
		// SearchView exists only from Honeycomb onward; it takes its searchable config from this
		// activity's component.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) menu.findItem(R.id.search)
					.getActionView();
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Reports only the search item as handled, and does nothing more for it.
		switch (item.getItemId()) {
		case R.id.search:
			result = true;
			break;
		}
		return result;
	}
}
