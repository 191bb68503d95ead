/*
 * Lists the cars in a CommonSearchInfo's common_list as rows that show each license with its
 * description in brackets, and each row has a cancel control. Tapping cancel asks for confirmation
 * and then POSTs a commonCancel request through NetworkControl, using the application's tkey. If
 * the server returns code "00", a second dialog appears. Dismissing that dialog removes the car
 * from the list and refreshes the view. The adapter reads and changes the same list object that cs
 * holds, so a removal shows up in cs as well.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvomex.Operation.CustomDialog;
import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.Type.AppJsonResult;
import com.ralvomex.Type.CarInfo;
import com.ralvomex.Type.CommonSearchInfo;
import com.ralvomex.Type.ResultData;

import java.net.URLEncoder;
import java.util.List;

public class CommonSearchAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	TextView common_item_exit;
	CommonSearchInfo cs;
	protected Context cxt;
	List<CarInfo> carinfo;
	private ralvoMexApplication app_cache;

	public CommonSearchAdapter(Context context, CommonSearchInfo cs_info) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.cs = cs_info;
		this.cxt = context;
		// The context must be an Activity, because it is cast here to reach the application's tkey
		// and cast again later to start NetworkControl; a plain Context throws ClassCastException.
		this.app_cache = (ralvoMexApplication) ((Activity) context)
				.getApplication();
	}

	@Override
	public int getCount() {
		return cs.common_list.size();
	}

	@Override
	public Object getItem(int position) {
		return cs.common_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {

			convertView = LayoutInflater.from(cxt).inflate(
					R.layout.commonsearch_item, null);
			// carinfo becomes the same list instance as cs.common_list. It is captured when the
			// first row is inflated, and later binds reuse it.
			carinfo = cs.common_list;
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.common_item_car.setText(carinfo.get(position).car_license
				+ "(" + carinfo.get(position).car_depict+")");
		// A new listener is set on every bind, which replaces the one left from the row this
		// recycled view showed before, so the captured position matches the row on screen.
		holder.common_item_exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CustomDialog.Builder builder = new CustomDialog.Builder(cxt);
				builder.setMessage("确认取消常用车辆" + carinfo.get(position).car_license
						+ "吗?");
				builder.setTitle("消息");
				builder.setPositiveButton("确认",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The URL carries the token, the current time in whole seconds,
								// the URL-encoded license and the car type, and the last execute
								// argument is an empty body.
								new NetworkControl((Activity) cxt) {
									public void onPostExecute(ResultData r_data) {
										if (r_data.isSuc()) {
											AppJsonResult app_rest = new AppJsonResult(
													r_data.result_data);
											if (app_rest.return_code.equals("00")) {
												new CustomDialog.Builder(cxt).setTitle("消息")
														.setMessage("已取消绑定常用车辆")
														.setPositiveButton("确定",new android.content.DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog,int which) {
																		dialog.dismiss();
																		// The row is removed only after the user confirms
																		// the success dialog, not as soon as the server
																		// answers, and it uses the position captured when
																		// the row was bound.
																		carinfo.remove(position);
																		notifyDataSetChanged();
																	}
																}).create().show();
											} else {
												// Copying the server's code and message into r_data
												// lets super.onPostExecute handle the refusal the
												// same way it handles any failed result.
												r_data.return_code = app_rest.return_code;
												r_data.error_mess = app_rest.error_mess;
											}
										}
										super.onPostExecute(r_data);
									}
								}.execute( "POST",
										String
												.format(
														"%scommonCancel?tkey=%s&tstamp=%s&car=%s&cty=%s",
														cxt
																.getString(R.string.server_url),
														app_cache.tkey,
														System
																.currentTimeMillis() / 1000,
														URLEncoder
																.encode(cs.common_list
																		.get(position).car_license),
														cs.common_list
																.get(position).car_type), "");
							}
						});
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();

			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView common_item_car;
		TextView common_item_exit;

		public ViewHolder(View view) {
			common_item_car = (TextView) view
					.findViewById(R.id.common_item_car);
			common_item_exit = (TextView) view
					.findViewById(R.id.common_item_exit);

		}
	}
}
