/*
 * Binds each pickup push record in a PushReturnInfo's trans_obj list to a row built from
 * push_item_depark, caching the row's views in a ViewHolder stored in the row tag. Times are
 * reformatted through FromtObject.DateChange, and minute counts and cent amounts are rendered as
 * text. Two row buttons launch DeparkPj or DeparkTs for that record through
 * startActivityForResult, so the context passed in must be an Activity that receives request code
 * 1000.
 */
package com.ralvomex.Type;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvomex.xaapp.DeparkPj;
import com.ralvomex.xaapp.DeparkTs;
import com.ralvomex.xaapp.R;
import com.ralvomex.xaapp.ralvoMexApplication;

import java.util.List;

public class DeparkPushAdapter extends BaseAdapter {
     
    private LayoutInflater inflater;
    List<PushLeaveCertificate> lc;
	protected Context cxt;
	PushReturnInfo pushinfo;
	private ralvoMexApplication app_cache;
	
    public DeparkPushAdapter(Context context ,PushReturnInfo push) {
    	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	cxt=context;
    	pushinfo=push;
    	// The cast throws ClassCastException unless the context is an Activity.
    	app_cache=(ralvoMexApplication)((Activity)context).getApplication();
    }
    	
	@Override
	public int getCount() {
		// The count reads trans_obj live, so the adapter shows whatever list pushinfo holds at
		// call time.
		return pushinfo.trans_obj.size();
	}
	
	@Override
	public Object getItem(int position) {
		return pushinfo.trans_obj.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			// lc is assigned only on this inflation branch; rows bound from a recycled view read
			// the same reference set during an earlier inflation.
			lc=pushinfo.trans_obj;
			convertView=LayoutInflater.from(cxt).inflate(R.layout.push_item_depark, null);
			holder=new ViewHolder(convertView);
			// Storing the holder in the tag lets recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		holder.txt_title.setText(lc.get(position).car_license+"("+lc.get(position).car_depict+")"+"取车推送");
		holder.txt_park_name.setText(lc.get(position).park_name);
		// arrive_time and depark_time must match yyyyMMddHHmmss; if parsing fails, FormtStrToDate
		// returns null and FormtDateToStr turns that into an empty label.
		holder.txt_arrive_time.setText(FromtObject.DateChange(lc.get(position).arrive_time,
				"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
		holder.txt_leave_time.setText(FromtObject.DateChange(lc.get(position).depark_time,
				"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
		int times=lc.get(position).stop_times;
		int ts=lc.get(position).total_complaints;
		// stop_times is a minute count: 135 gives 135/60 = 2 and 135%60 = 15, shown as 2时15分.
		holder.txt_stop_times.setText(String.format("%d时%d分", times/60,times%60));
		// Amounts are held in cents; dividing by 100.0 forces floating division, so 1250 shows as
		// 12.50元.
		holder.txt_should_pay.setText(String.format("%.2f元", lc.get(position).should_pay/100.0));
		holder.txt_total_arrive.setText(String.format("%.2f元", lc.get(position).total_arrive/100.0));
		holder.txt_pay_flag.setText(lc.get(position).pay_flag);
		holder.txt_oper_name.setText(lc.get(position).oper_name);
		holder.txt_oper_phone.setText(lc.get(position).oper_phone);
		holder.txt_oper_ts.setText(String.format("%d次", ts));
		holder.textView6.setText(lc.get(position).fee_depict);
		// Listeners are set on every bind, replacing those a recycled row carried for an earlier
		// position; the final position captured here selects the record when clicked.
		holder.but_oper_pj.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				// Both buttons send the same nine extras taken from lc at click time; only the
				// target activity differs.
				intent.putExtra("batch", lc.get(position).batch_no);
				intent.putExtra("hostls",lc.get(position).host_ls);
				intent.putExtra("plm",lc.get(position).oper_id);
				intent.putExtra("car",lc.get(position).car_license);
				intent.putExtra("cty",lc.get(position).car_type);
				intent.putExtra("trd", lc.get(position).depark_time);
				intent.putExtra("name",lc.get(position).oper_name);
				intent.putExtra("park", lc.get(position).park_name);
				intent.putExtra("cpde", lc.get(position).oper_code);
				 // Both buttons use request code 1000, so the Activity's result handler cannot
				 // tell them apart by code alone.
				 intent.setClass(cxt,DeparkPj.class);
				((Activity) cxt).startActivityForResult(intent, 1000);
			}
			
		});
		holder.but_oper_ts.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.putExtra("batch", lc.get(position).batch_no);
				intent.putExtra("hostls",lc.get(position).host_ls);
				intent.putExtra("plm",lc.get(position).oper_id);
				intent.putExtra("car",lc.get(position).car_license);
				intent.putExtra("cty",lc.get(position).car_type);
				intent.putExtra("trd", lc.get(position).depark_time);
				intent.putExtra("name",lc.get(position).oper_name);
				intent.putExtra("park", lc.get(position).park_name);
				intent.putExtra("cpde", lc.get(position).oper_code);

				 intent.setClass(cxt,DeparkTs.class);
				((Activity) cxt).startActivityForResult(intent, 1000);
			}
			
		});
      	return convertView;
	}
	
	/**
	 * Holds the row's view references, looked up once per inflated row; the two button ids are
	 * read as TextView.
	 */
	class ViewHolder
	{
		TextView txt_title,txt_park_name,txt_arrive_time,txt_leave_time,txt_stop_times,txt_should_pay,
		txt_total_arrive,txt_pay_flag,txt_oper_name,txt_oper_phone,txt_oper_ts,textView6;
		TextView but_oper_pj;
		TextView but_oper_ts;
		
		public ViewHolder(View view)
		{
			txt_title=(TextView) view.findViewById(R.id.txt_title);
			txt_park_name=(TextView) view.findViewById(R.id.txt_park_name);
			txt_arrive_time=(TextView) view.findViewById(R.id.txt_arrive_time);
			txt_leave_time=(TextView) view.findViewById(R.id.txt_leave_time);
			txt_stop_times=(TextView) view.findViewById(R.id.txt_stop_times);
			txt_should_pay=(TextView) view.findViewById(R.id.txt_should_pay);
			txt_total_arrive=(TextView) view.findViewById(R.id.txt_total_arrive);
			txt_pay_flag=(TextView) view.findViewById(R.id.txt_pay_flag);
			txt_oper_name=(TextView) view.findViewById(R.id.txt_oper_name);
			txt_oper_phone=(TextView) view.findViewById(R.id.txt_oper_phone);
			txt_oper_ts=(TextView) view.findViewById(R.id.txt_oper_ts);
			textView6=(TextView) view.findViewById(R.id.textView6);
			but_oper_pj=(TextView) view.findViewById(R.id.but_oper_pj);
			but_oper_ts=(TextView) view.findViewById(R.id.but_oper_ts);
		}

	}
}
