/*
 * Renders each stored parking certificate as one list row and wires the row's buttons to server
 * calls and follow-up screens. getView fills a recycled row through ViewHolder and writes the
 * certificate's serialized text into the txt_cache view. The click handlers read that text back
 * from txt_cache to rebuild the certificate they act on. Network calls go through NetworkControl
 * subclasses whose onPostExecute reads the server reply, opens another Activity or updates stored
 * data, and then hands the result to the superclass. Rows for certificates with ispushstop equal
 * to 1 hide the arrears-payment and leave buttons.
 */
package com.ralvomex.Type;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvomex.Operation.CustomDialog;
import com.ralvomex.Operation.NetworkControl;
import com.ralvomex.xaapp.ArrearsCtrl;
import com.ralvomex.xaapp.LeaveCF;
import com.ralvomex.xaapp.LeaveCtrl;
import com.ralvomex.xaapp.PlmPj;
import com.ralvomex.xaapp.PlmTs;
import com.ralvomex.xaapp.R;
import com.ralvomex.xaapp.ralvoMexApplication;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ArrivesAdapter extends BaseAdapter {
    RemoteImageHelper rimg_helper ;

	private LayoutInflater	inflater;


	/**
	 * Rows are drawn from this list by position. The leave handlers replace it with a list freshly
	 * loaded from storage before removing an entry.
	 */
	List<StopCertificate> stop_list;

	protected Context cxt;
	private ralvoMexApplication app_cache;

	/**
	 * The context must be an Activity, because it is cast to one to reach the application object
	 * and to start activities for a result.
	 */
	public ArrivesAdapter(Context context, RemoteImageHelper r_img_helper, List<StopCertificate> stop_cf) {
        rimg_helper = r_img_helper ;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		stop_list = stop_cf ;
		cxt = context;
		// Keeps the application object so request URLs can read its tkey at click time.
		app_cache = (ralvoMexApplication) ((Activity)context).getApplication();
	}

	@Override
	public int getCount() {
		return stop_list.size();
	}

	@Override
	public Object getItem(int position) {
		return stop_list.get(position) ;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so it changes whenever an earlier entry is removed.
		return position;
	}

	@Override

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated only when there is no recycled view. Otherwise the holder saved in
		// the view's tag is reused, so every field below must be set again for the current
		// position.
		if (convertView == null) {
			convertView = LayoutInflater.from(cxt).inflate( R.layout.activity_leave_trans, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Stores the certificate's serialized form in the row itself. The click handlers rebuild a
		// StopCertificate from this text instead of using the list entry.
		holder.txt_cache.setText(stop_list.get(position).CreateObject().toString());
		// An ispushstop value of 1 gives the parking-confirmation title and shows the two 14y/14s
		// sections. Any other value gives the electronic pickup title and hides them.
		if (stop_list.get(position).ispushstop == 1) {
			holder.txt_title.setText(String.format("%s(%s)在停确认凭证", stop_list.get(position).car_license, stop_list.get(position).car_depict));
			holder.linearLayout14y.setVisibility(View.VISIBLE);
			holder.linearLayout14s.setVisibility(View.VISIBLE);
		} else {
			holder.txt_title.setText(String.format("%s(%s)电子取车凭证", stop_list.get(position).car_license, stop_list.get(position).car_depict));
			holder.linearLayout14y.setVisibility(View.GONE);
			holder.linearLayout14s.setVisibility(View.GONE);
		}

		holder.txt_park_name.setText(stop_list.get(position).park_name);
		// stop_time is stored as yyyyMMddHHmmss and is shown reformatted with separators.
		holder.txt_park_time.setText(FromtObject.DateChange(stop_list.get(position).stop_time,"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"));
		holder.txt_oper_name.setText(stop_list.get(position).plm_name);
		holder.txt_oper_phone.setText(stop_list.get(position).plm_phone);

		holder.txt_rbar_pj.setRating(stop_list.get(position).total_rlevel);
		// Formats the complaint count followed by the unit character, for example 3 becomes "3次".
		holder.txt_oper_ts.setText(String.format("%d次", stop_list.get(position).total_complaints));
		holder.but_oper_pj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();

				// Climbs three parents from the button to reach the row's container holding
				// txt_cache. The depth must match the nesting in activity_leave_trans, or the
				// lookup finds nothing.
				String sp_str =  ((TextView)((View)v.getParent().getParent().getParent()).findViewById(R.id.txt_cache)).getText().toString();


				intent.setClass(cxt, PlmPj.class);

				// PlmPj and PlmTs both receive the serialized certificate under the same extra
				// key, and both are started with request code 1000.
				intent.putExtra("leave_trans.StopCertificate", sp_str );

				((Activity)cxt).startActivityForResult(intent, 1000);
			}
		});

		holder.but_oper_ts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();

				String sp_str =  ((TextView)((View)v.getParent().getParent().getParent()).findViewById(R.id.txt_cache)).getText().toString();
				intent.setClass(cxt, PlmTs.class);

				intent.putExtra("leave_trans.StopCertificate", sp_str );

				((Activity)cxt).startActivityForResult(intent, 1000);
			}
		});

		// ************** 支付==============================

        if(stop_list.get(position).pre_payamount.length() > 9){
            stop_list.get(position).pre_payamount = "0" ;
        }

		// pre_payamount is a string amount in cents. Values longer than nine characters were reset
		// to "0" just above, so Integer.valueOf stays within int range. For example, "1500" gives
		// pre_pay 1500 and is shown as 15.00元.
		int pre_pay = Integer.valueOf(stop_list.get(position).pre_payamount) ;
		if (pre_pay > 0) {
			holder.linearLayout23.setVisibility(View.VISIBLE);
			holder.linearLayout24.setVisibility(View.VISIBLE);
			holder.txt_pay.setText(String.format("%.2f元", Integer.valueOf(stop_list.get(position).pre_payamount) / 100.));
		} else {
			holder.linearLayout23.setVisibility(View.GONE);
			holder.linearLayout24.setVisibility(View.GONE);
		}
		// **************== 欠费==============================

		if (stop_list.get(position).arrears_nums > 0) {
			holder.linearLayout25.setVisibility(View.VISIBLE);
			holder.linearLayout26.setVisibility(View.VISIBLE);
			holder.txt_arrears.setText(String.format("%d笔，累计：%.2f元", stop_list.get(position).arrears_nums, stop_list.get(position).arrears_amount / 100.));
			// The pay-arrears button is only offered on pickup certificates, not on confirmation
			// certificates where ispushstop is 1.
			if (stop_list.get(position).ispushstop == 1) {
				holder.but_arrears.setVisibility(View.GONE);
			} else {
				holder.but_arrears.setVisibility(View.VISIBLE);
				holder.but_arrears.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This handler climbs only two parents, unlike the rating and complaint
						// buttons. main_from is also kept so the arrears rows can be hidden after
						// the reply.
						final View main_from = (View) v.getParent().getParent();
						String sp_str = ((TextView) main_from.findViewById(R.id.txt_cache)).getText().toString();
						final StopCertificate stop_cf = new StopCertificate(sp_str);

						NetworkControl nc = new NetworkControl((Activity) cxt, main_from, sp_str) {
							@Override
							public void onPostExecute(ResultData r_data) {
								if (r_data.isSuc()) {
									recoveredCreateInfo rc_info = new recoveredCreateInfo(r_data.result_data);

									// A return code of "00" with a positive arrears amount opens
									// ArrearsCtrl with the raw reply. A "00" reply with zero
									// arrears means nothing is left to pay.
									if (rc_info.return_code.equals("00")) {
										if (rc_info.arrears_amount > 0) {
											Intent intent = new Intent();
											intent.putExtra("leave_trans.recoveredCreateInfo", r_data.result_data);
											intent.setClass(cxt, ArrearsCtrl.class);
											((Activity) cxt).startActivityForResult(intent, 1000);
										} else {
											// 清零欠费并保存
											stop_cf.arrears_nums = 0 ;
											stop_cf.arrears_amount = 0 ;
											stop_list.get(position).arrears_nums = 0 ;
											stop_list.get(position).arrears_amount = 0 ;
											// Saves the zeroed copy rebuilt from txt_cache. The
											// stop_list entry is a separate object, so it is
											// zeroed too and later redraws keep the arrears rows
											// hidden.
											stop_cf.SaveObject(cxt);
											// Replaces the successful code with "98" and an
											// explanatory message before the result reaches
											// super.onPostExecute.
											r_data.return_code = "98";
											r_data.error_mess = "该车的欠费信息已经处理";

											// Hides the arrears sections directly on this row's
											// views, without calling notifyDataSetChanged.
											main_from.findViewById(R.id.linearLayout25).setVisibility(View.GONE);
											main_from.findViewById(R.id.linearLayout26).setVisibility(View.GONE);
										}
									} else {// 返回错误提示信息
										// A non-"00" reply copies the server's own code and
										// message into the result passed to super.onPostExecute.
										r_data.return_code = rc_info.return_code;
										r_data.error_mess = rc_info.error_mess;
									}
								}
								super.onPostExecute(r_data);
							}
						};
						// tstamp is the current Unix time in seconds. batch and hostls come from
						// the rebuilt certificate, and the request body is an empty string.
						nc.execute(new String[]{"POST", String.format("%srecoveredCreate?tkey=%s&tstamp=%d&batch=%d&hostls=%d",
								cxt.getString(R.string.server_url),
								app_cache.tkey,
								System.currentTimeMillis() / 1000L,
								stop_cf.batch_no,
								stop_cf.host_ls
						)
							, ""});
					}
				});
			}
		} else {
			holder.linearLayout25.setVisibility(View.GONE);
			holder.linearLayout26.setVisibility(View.GONE);
		}
		// **************表费用==============================
		holder.txt_fees.setText(stop_list.get(position).fee_depict);
		// **************离开车场===============================
		if (stop_list.get(position).ispushstop == 1) {
			holder.but_leave.setVisibility(View.GONE);
		} else {
			holder.but_leave.setVisibility(View.VISIBLE);
			holder.but_leave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// An is_leave value of "0" means online pickup is refused. Both branches show
					// the same toast, but only a certificate stopped on an earlier day is also
					// deleted.
					if (stop_list.get(position).is_leave.equals("0")) {
						// 是否当天
						SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						// Today's date and the stop date are both reduced to yyyy-MM-dd so they
						// can be compared as plain strings.
						String date = sDateFormat.format(new java.util.Date());

						String TodayTime = FromtObject.DateChange(stop_list.get(position).stop_time, "yyyyMMddHHmmss", "yyyy-MM-dd");
						if (date.equals(TodayTime)) {
							Toast.makeText(cxt, "该车辆暂不能在线取车", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(cxt, "该车辆暂不能在线取车", Toast.LENGTH_SHORT).show();
							// 清除
							stop_list = StopCertificate.LoadObjectList(cxt);

							// Reloads the list from storage, deletes the stored entry at the
							// clicked position and drops it from the adapter. This assumes the
							// stored order matches the displayed order.
							stop_list.get(position).ClearObject(cxt);

							stop_list.remove(position);
							notifyDataSetChanged();
						}

					} else {
						View main_from = (View) v.getParent().getParent();

						String sp_str = ((TextView) main_from.findViewById(R.id.txt_cache)).getText().toString();
						final StopCertificate stop_cf = new StopCertificate(sp_str);

						NetworkControl nc = new NetworkControl((Activity) cxt) {
							@Override
							public void onPostExecute(ResultData r_data) {

								if (r_data.isSuc()) {
									leaveCreateInfo leave_cf = new leaveCreateInfo(r_data.result_data);

									if (leave_cf.return_code.equals("00")) {
										Intent intent = new Intent();
										intent.putExtra("leave_trans.leaveCreateInfo", r_data.result_data);
										// "01" means the car is still parked, so LeaveCtrl handles
										// the pickup. Any other value means it is gone: LeaveCF shows
										// its pickup certificate and its certificate is deleted.
										if (leave_cf.is_stop.equals("01")) // 正常在停车场
										{
											intent.setClass(cxt, LeaveCtrl.class);
											((Activity) cxt).startActivityForResult(intent, 1000);
										} else {
											Toast.makeText(cxt, "车辆已取走", Toast.LENGTH_SHORT).show();
											intent.setClass(cxt, LeaveCF.class);
											// LeaveCF is started without a result request, unlike
											// the other screens.
											cxt.startActivity(intent);
											// 清除
											stop_list = StopCertificate.LoadObjectList(cxt);

											stop_list.get(position).ClearObject(cxt);

											stop_list.remove(position);
											notifyDataSetChanged();
										}
									} else {
										// Any non-"00" reply also deletes this certificate from
										// storage and from the list, after copying the server's
										// code and message into the result.
										r_data.return_code = leave_cf.return_code;
										r_data.error_mess = leave_cf.error_mess;

										stop_list = StopCertificate.LoadObjectList(cxt);

										stop_list.get(position).ClearObject(cxt);

										stop_list.remove(position);
										notifyDataSetChanged();
									}
								}
								super.onPostExecute(r_data);
							}
						};

						// Same query shape as recoveredCreate, aimed at leaveCreate, using the
						// batch and hostls of the certificate rebuilt from txt_cache.
						nc.execute(new String[]{"POST", String.format("%sleaveCreate?tkey=%s&tstamp=%d&batch=%d&hostls=%d",
								cxt.getString(R.string.server_url),
								app_cache.tkey,
								System.currentTimeMillis() / 1000L,

								stop_cf.batch_no,
								stop_cf.host_ls
						)
							, ""});
					}
				}
			});
		}
		// ****************联系方式=============================
		holder.txt_ts_phone.setText(stop_list.get(position).monitor_tel);
		holder.txt_dmp.setText(stop_list.get(position).management);
		// ****************设为常用车=============================
		if (stop_list.get(position).is_usual.equals("1")) {
			holder.layout_common_1.setVisibility(View.GONE);
		} else {
			holder.layout_common_1.setVisibility(View.VISIBLE);
			holder.but_set_common.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CustomDialog.Builder builder = new CustomDialog.Builder(cxt);
					builder.setTitle("提示");
					builder.setMessage("确认设定" + stop_list.get(position).car_license + "为常用车辆吗?");
					builder.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								NetworkControl nc = new NetworkControl((Activity) cxt) {
									@Override
									public void onPostExecute(ResultData r_data) {
										if (r_data.isSuc()) {
											AppJsonResult app_rest = new AppJsonResult(r_data.result_data);
											// Only a "00" reply shows the success dialog. Other
											// codes are passed on to super.onPostExecute.
											if (app_rest.return_code.equals("00")) {
												new CustomDialog.Builder(cxt)
													.setTitle("设置常用车辆")
													.setMessage("已设置为常用车辆")
													.setPositiveButton("返回",
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();
															}
														}
													)
													.create().show();
											} else {// 返回错误提示信息
												r_data.return_code = app_rest.return_code;
												r_data.error_mess = app_rest.error_mess;
											}
										}
										super.onPostExecute(r_data);
									}
								};
								// The licence is URL-encoded because it can hold characters that
								// are not allowed in a query string. Here tstamp, cty and batch
								// are formatted with %s.
								nc.execute(new String[]{"POST", String.format("%scommonBinding?tkey=%s&tstamp=%s&car=%s&cty=%s&batch=%s",
									cxt.getString(R.string.server_url),
									app_cache.tkey,
									System.currentTimeMillis() / 1000L,
									java.net.URLEncoder.encode(stop_list.get(position).car_license),
									stop_list.get(position).car_type,
									stop_list.get(position).batch_no
								), ""});
						}});
					builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}}
						);
					builder.create().show();
				}
			});
		}
		return convertView;
	}
	/**
     * ListView提升策略:当ListView在加载后会缓存ListItem的布局View在页面内,当页面滑动时ListItem被移除,
     * 新添加的ListItem会复用被缓存在页面的ListItem的View,这里将复用的View传入getView()方法的第二个参数。
     * 这样就可以不用每次去重新load、创建ListItem布局,减少资源消耗。
     * ViewHolder:主要用户缓存ListItem子控件,重复利用,减少每次控件的查找。
     */

	class ViewHolder {
		TextView txt_cache;
		TextView txt_title;
		TextView txt_park_name;
		TextView txt_park_time;
		TextView txt_oper_name;
		TextView txt_oper_phone;
		RatingBar txt_rbar_pj;
		TextView txt_oper_ts;
		TextView but_oper_pj;
		TextView but_oper_ts;

		TextView txt_pay;

		LinearLayout linearLayout23;
		LinearLayout linearLayout24;

		TextView txt_arrears;
		Button but_arrears;
		LinearLayout linearLayout25;
		LinearLayout linearLayout26;
		LinearLayout linearLayout14s;
		LinearLayout linearLayout14y;

		TextView txt_fees;
		Button but_leave;
		TextView txt_ts_phone;
		TextView txt_dmp;
		LinearLayout layout_common_1;
		TextView but_set_common;
		ImageView imageView ;

		/**
		 * Looks up every child view once per inflated row. Each id must exist in
		 * activity_leave_trans, because getView dereferences these fields without null checks.
		 */
		public ViewHolder(View view) {
			txt_cache = view.findViewById(R.id.txt_cache);
			txt_title = view.findViewById(R.id.txt_title);
			txt_park_name = view.findViewById(R.id.txt_park_name);
			txt_park_time = view.findViewById(R.id.txt_park_time);

			txt_oper_name = view.findViewById(R.id.txt_oper_name);
			txt_oper_phone = view.findViewById(R.id.txt_oper_phone);
			txt_rbar_pj = view.findViewById(R.id.txt_rbar_pj);
			txt_oper_ts = view.findViewById(R.id.txt_oper_ts);

			but_oper_pj = view.findViewById(R.id.but_oper_pj);
			but_oper_ts = view.findViewById(R.id.but_oper_ts);

			txt_pay = view.findViewById(R.id.txt_pay);

			linearLayout23 = view.findViewById(R.id.linearLayout23);
			linearLayout24 = view.findViewById(R.id.linearLayout24);

			txt_arrears = view.findViewById(R.id.txt_arrears);
			but_arrears = view.findViewById(R.id.but_arrears);
			linearLayout25 = view.findViewById(R.id.linearLayout25);
			linearLayout26 = view.findViewById(R.id.linearLayout26);

			linearLayout14s = view.findViewById(R.id.linearLayout14s);
			linearLayout14y = view.findViewById(R.id.linearLayout14y);

			txt_fees = view.findViewById(R.id.txt_fees);
			but_leave = view.findViewById(R.id.but_leave);

			txt_ts_phone = view.findViewById(R.id.txt_ts_phone);
			txt_dmp = view.findViewById(R.id.txt_dmp);
			layout_common_1 = view.findViewById(R.id.layout_common_1);
			but_set_common = view.findViewById(R.id.but_set_common);


			imageView = view.findViewById(R.id.img_oper_url);
		}
	}
}
