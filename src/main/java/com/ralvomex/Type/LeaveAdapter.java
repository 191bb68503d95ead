/*
 * Binds a list of LeaveCertificate records to rows of a caller-supplied layout, reusing recycled
 * rows and filling each field by id lookup on every bind. Each row stores its certificate's JSON
 * in the txt_cache view; the two row buttons read that text back and hand it to PlmPj or PlmTs
 * through startActivityForResult with request code 1000, so the context must be an Activity.
 */
package com.ralvomex.Type;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralvomex.xaapp.PlmPj;
import com.ralvomex.xaapp.PlmTs;
import com.ralvomex.xaapp.R;
import com.ralvomex.xaapp.ralvoMexApplication;

import java.util.List;

public class LeaveAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private int layoutResId;
	List<LeaveCertificate> stop_list;
	RemoteImageHelper rimg_helper;
	protected Context cxt;
	private ralvoMexApplication app_cache;

	public LeaveAdapter(Context context,
			int l_id, RemoteImageHelper r_img_helper,
			List<LeaveCertificate> stop_cf) {
		rimg_helper=r_img_helper;
		inflater =(LayoutInflater)context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
		// The layout must contain every id getView looks up, or findViewById returns null and
		// binding throws.
		layoutResId = l_id;
		stop_list = stop_cf;
		cxt=context;
		app_cache=(ralvoMexApplication)((Activity)context).getApplication();
	}

	@Override
	public int getCount() {
		return stop_list.size();
	}

	@Override
	public LeaveCertificate getItem(int position) {
		return stop_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 获取控件
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view=convertView;

		if (convertView==null) {
			// Without a view holder, each bind repeats all findViewById lookups on the row.
			view=inflater.inflate(layoutResId, null);
		}
			// The certificate is serialised into the txt_cache view so the button handlers can
			// recover it from the row itself rather than from a captured position.
			LeaveCertificate l_info = getItem(position);

			((TextView)view.findViewById(R.id.txt_cache)).setText(
					l_info.CreateObject().toString());

			((TextView)view.findViewById(R.id.txt_title)).setText(
					String.format("%s(%s)自助取车",
							l_info.car_license,l_info.car_depict));

			((TextView)view.findViewById(R.id.txt_park_name))
			.setText(l_info.park_name);

			((TextView)view.findViewById(R.id.txt_arrive_time))
			.setText(FromtObject.DateChange(l_info.arrive_time,
					"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));

			((TextView)view.findViewById(R.id.txt_leave_time))
			.setText(FromtObject.DateChange(l_info.depark_time,
					"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));

			((TextView)view.findViewById(R.id.txt_stop_times))
			.setText(String.format("%d时%d分", l_info.stop_times/60,
					l_info.stop_times%60));

			((TextView)view.findViewById(R.id.txt_should_pay))
			.setText(String.format("%.2f元", l_info.should_pay/100.0));

			((TextView)view.findViewById(R.id.txt_total_arrive))
			.setText(String.format("%.2f元", l_info.total_arrive/100.0));

			((TextView)view.findViewById(R.id.txt_pay_flag))
			.setText(l_info.pay_flag);
			
            // An image is fetched only when the certificate has a URL; otherwise the recycled
            // row's picture, and any load still pending for it, are dropped.
            if (l_info.oper_url!=null && !l_info.oper_url.equals(""))
            {
                ImageView imageView = (ImageView) view.findViewById(R.id.img_oper_url);  
                RemoteImageHelper helper=new RemoteImageHelper();
                helper.loadImage(imageView,l_info.oper_url,false); 
            }
            else
            {
                ImageView imageView = (ImageView) view.findViewById(R.id.img_oper_url);
                imageView.setTag(null);
                imageView.setImageDrawable(null);
            }
            
			((TextView)view.findViewById(R.id.txt_oper_name))
			.setText(l_info.oper_name);

			((TextView)view.findViewById(R.id.txt_oper_phone))
			.setText(l_info.oper_phone);

			((RatingBar)view.findViewById(R.id.txt_rbar_pj))
			.setRating(l_info.total_rlevel);

			((TextView)view.findViewById(R.id.txt_oper_ts))
			.setText(String.format("%d次", l_info.total_complaints));
			
			// Listeners are reattached on each bind so a recycled row never launches with a
			// previous row's data.
			view.findViewById(R.id.but_oper_pj)
			.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(cxt, PlmPj.class);
					
					// Walking three parents up from the clicked button must reach a view
					// containing txt_cache; if the layout nests the button at another depth, the
					// lookup or cast fails.
					TextView txt_value=(TextView)((View)(v.
							getParent().getParent().getParent())).findViewById(R.id.txt_cache);
					
					String sp_str=txt_value.getText().toString();
					
					intent.putExtra("ctrl_type", "LeaveCertificate");
					// The receiving activity gets the certificate as its JSON string under this
					// key, with ctrl_type naming the type to rebuild.
					intent.putExtra("leave_trans.LeaveCertificate", sp_str);
					((Activity) cxt).startActivityForResult(intent, 1000);
				}
				
			});

			view.findViewById(R.id.but_oper_ts)
			.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(cxt, PlmTs.class);
					
					TextView txt_value=(TextView)((View)(v.
							getParent().getParent().getParent())).findViewById(R.id.txt_cache);
					
					String sp_str=txt_value.getText().toString();
					
					intent.putExtra("ctrl_type", "LeaveCertificate");
					// Same payload as the other button; only the target class differs.
					intent.putExtra("leave_trans.LeaveCertificate", sp_str);
					((Activity) cxt).startActivityForResult(intent, 1000);
				}
	
			});  

			((TextView)view.findViewById(R.id.txt_fees))
			.setText(l_info.fee_depict);

			((TextView)view.findViewById(R.id.txt_ts_phone))
			.setText(l_info.management);
		
			((TextView)view.findViewById(R.id.txt_dmp))
			.setText(l_info.monitor_tel);

		return view;
	}

}
