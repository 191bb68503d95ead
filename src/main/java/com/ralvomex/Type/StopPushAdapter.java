/*
 * Shows a list of StopCertificate records as rows of the activity_leave_trans layout. getView
 * reuses recycled rows through a ViewHolder kept in each view's tag, fills the texts from the
 * record at that position and sets the optional sections' visibility on every bind. Each row also
 * holds its record's JSON text in txt_cache. The rating and complaint buttons read that text at
 * click time and pass it to PlmPj or PlmTs with startActivityForResult and request code 1000. The
 * constructor's context must be an Activity, since it is cast to one both for the Application and
 * for starting activities.
 */
package com.ralvomex.Type;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralvomex.xaapp.PlmPj;
import com.ralvomex.xaapp.PlmTs;
import com.ralvomex.xaapp.R;
import com.ralvomex.xaapp.ralvoMexApplication;

import java.util.List;

public class StopPushAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;// 动态布局映射	
	private ralvoMexApplication app_cache;
	RemoteImageHelper rimg_helper;
	List<StopCertificate> stop_list;
	
	protected Context cxt; 
	
	/**
	 * Keeps the row's views once they are found, so a recycled row skips the findViewById lookups.
	 * Each id must exist in activity_leave_trans, or the matching field is null.
	 */
	static class ViewHolder {  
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
	    
	public ViewHolder(View view) {  

		txt_cache = (TextView) view.findViewById(R.id.txt_cache);
  		txt_title = (TextView) view.findViewById(R.id.txt_title);				
  		txt_park_name = (TextView) view.findViewById(R.id.txt_park_name);				
  		txt_park_time = (TextView) view.findViewById(R.id.txt_park_time);				
  		txt_oper_name = (TextView) view.findViewById(R.id.txt_oper_name);				
  		txt_oper_phone = (TextView) view.findViewById(R.id.txt_oper_phone);				
  		txt_rbar_pj = (RatingBar) view.findViewById(R.id.txt_rbar_pj);				
  		txt_oper_ts = (TextView) view.findViewById(R.id.txt_oper_ts);				
  				
  		but_oper_pj = (TextView) view.findViewById(R.id.but_oper_pj);
  		but_oper_ts = (TextView) view.findViewById(R.id.but_oper_ts);
  		
  		txt_pay = (TextView) view.findViewById(R.id.txt_pay);				
  		linearLayout23 = (LinearLayout) view.findViewById(R.id.linearLayout23);
  		linearLayout24 = (LinearLayout) view.findViewById(R.id.linearLayout24);
  		txt_arrears = (TextView) view.findViewById(R.id.txt_arrears);				
  		but_arrears = (Button) view.findViewById(R.id.but_arrears);
  		linearLayout25 = (LinearLayout) view.findViewById(R.id.linearLayout25);
  		linearLayout26 = (LinearLayout) view.findViewById(R.id.linearLayout26);
  		
  		linearLayout14s = (LinearLayout) view.findViewById(R.id.linearLayout14s);
  		linearLayout14y = (LinearLayout) view.findViewById(R.id.linearLayout14y);
  		txt_fees = (TextView) view.findViewById(R.id.txt_fees);				
  		but_leave = (Button) view.findViewById(R.id.but_leave);
  		txt_ts_phone = (TextView) view.findViewById(R.id.txt_ts_phone);				
  		txt_dmp = (TextView) view.findViewById(R.id.txt_dmp);				
  	    
	    layout_common_1 = (LinearLayout) view.findViewById(R.id.layout_common_1);
	    but_set_common = (TextView) view.findViewById(R.id.but_set_common);

	  }  
	}
	
	/**
	 * Stores the caller's list reference, so changes to that list show on the next refresh. The
	 * cast to Activity throws ClassCastException for any other kind of context.
	 */
	public StopPushAdapter(Context context,RemoteImageHelper r_img_helper,List<StopCertificate> stop_cf) {
		rimg_helper = r_img_helper;
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    stop_list = stop_cf;
	    cxt = context;
	    app_cache = (ralvoMexApplication)(((Activity)context).getApplication());
	}
	
	// 获得条目数量
	public int getCount() {
		return stop_list.size();
	}

	// 获得指定条目
	public Object getItem(int groupPosition) {
		return stop_list.get(groupPosition);
	}

	// 获得指定条目Id 
	public long getItemId(int groupPosition) {
	    // The position doubles as the id, so an id follows the slot and not the record when the
	    // list order changes.
	    return groupPosition;
	}
	 
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) 
	 {
		 ViewHolder viewHolder = null;

		 // A row is inflated only when no recycled view is offered; otherwise the holder saved in
		 // the tag is reused. Every later step must therefore reset whatever the previous record
		 // set on that row.
		 if(convertView == null){

			 convertView=LayoutInflater.from(cxt).inflate(R.layout.activity_leave_trans, null);
	         viewHolder=new ViewHolder(convertView);
  			 convertView.setTag(viewHolder);
		 }else{  
	         viewHolder = (ViewHolder)convertView.getTag();  	            
	     }		        
  		
		 // Puts the record's full JSON into the row, so the click handlers below read the row's
		 // own data from the view tree instead of from a captured position.
		 viewHolder.txt_cache.setText(stop_list.get(position).CreateObject().toString());
		 viewHolder.txt_title.setText(String.format("%s(%s)在停确认凭证",stop_list.get(position).car_license,stop_list.get(position).car_depict));

		 viewHolder.linearLayout14y.setVisibility(View.VISIBLE);
		 viewHolder.linearLayout14s.setVisibility(View.VISIBLE);
		 viewHolder.txt_park_name.setText(stop_list.get(position).park_name);				
		 // stop_time is stored as yyyyMMddHHmmss text and shown through FromtObject.DateChange in
		 // yyyy-MM-dd HH:mm:ss form.
		 viewHolder.txt_park_time.setText(FromtObject.DateChange(stop_list.get(position).stop_time,"yyyyMMddHHmmss","yyyy-MM-dd HH:mm:ss"));				
		 viewHolder.txt_oper_name.setText(stop_list.get(position).plm_name);				
    	 viewHolder.txt_oper_phone.setText(stop_list.get(position).plm_phone);				
		 // The integer rating becomes the bar's float rating, so 4 sets 4.0.
		 viewHolder.txt_rbar_pj.setRating(stop_list.get(position).total_rlevel);				
		 viewHolder.txt_oper_ts.setText(String.format("%d次", stop_list.get(position).total_complaints));	
		 
		 viewHolder.but_oper_pj.setOnClickListener(new View.OnClickListener(){  public void onClick(View v) {  
			 	Intent intent = new Intent();
	   			// Climbs exactly three parents from the clicked view to reach the container that
	   			// holds txt_cache. Moving the button to another nesting depth in the layout would
	   			// make this lookup miss or find a different view.
	   			String sp_str = ((TextView)((View)v.getParent().getParent().getParent()).findViewById(R.id.txt_cache)).getText().toString();	   				
	   			intent.setClass(cxt, PlmPj.class);
	   			intent.putExtra("leave_trans.StopCertificate", sp_str);
	   			((Activity)cxt).startActivityForResult(intent,1000);				  
	      }  
		});  		 
		// Same parent walk as the rating button, but opens PlmTs with the same extra key and
		// request code.
		viewHolder.but_oper_ts.setOnClickListener(new View.OnClickListener(){  public void onClick(View v) {  
		 	Intent intent = new Intent();
   			String sp_str = ((TextView)((View)v.getParent().getParent().getParent()).findViewById(R.id.txt_cache)).getText().toString();	   				
   			intent.setClass(cxt, PlmTs.class);
   			intent.putExtra("leave_trans.StopCertificate", sp_str);
   			((Activity)cxt).startActivityForResult(intent,1000);				  
		  }  
		});  
		
		// Empty text, or text longer than nine characters, is replaced by "0" before parsing. Nine
		// digits stay below the int limit of 2147483647 that Integer.valueOf accepts. The
		// replacement is written into the shared record, so a later CreateObject() or save carries
		// "0". For example, "1500" cents shows "15.00元", while "" hides both payment rows.
		if(stop_list.get(position).pre_payamount.length() > 9 || stop_list.get(position).pre_payamount.length() == 0) stop_list.get(position).pre_payamount = "0";
		int pre_pay = Integer.valueOf(stop_list.get(position).pre_payamount);
		 if(pre_pay > 0){
			 viewHolder.linearLayout23.setVisibility(View.VISIBLE);
			 viewHolder.linearLayout24.setVisibility(View.VISIBLE);
			 viewHolder.txt_pay.setText(String.format("%.2f元", Integer.valueOf(stop_list.get(position).pre_payamount)/100.0));		 				
		 }else{		
			 viewHolder.linearLayout23.setVisibility(View.GONE);
			 viewHolder.linearLayout24.setVisibility(View.GONE);			
		 }

		 // The arrears rows appear only when arrears_nums is above 0. Three records with
		 // arrears_amount 1250 show "3笔，累计：12.50元", and the arrears button inside stays hidden.
		 if(stop_list.get(position).arrears_nums > 0){
			 viewHolder.linearLayout25.setVisibility(View.VISIBLE);
			 viewHolder.linearLayout26.setVisibility(View.VISIBLE);
			 viewHolder.txt_arrears.setText(String.format("%d笔，累计：%.2f元", stop_list.get(position).arrears_nums,stop_list.get(position).arrears_amount/100.0));		 				
			 viewHolder.but_arrears.setVisibility(View.GONE);			 			 
		 }else{		
			 viewHolder.linearLayout25.setVisibility(View.GONE);
			 viewHolder.linearLayout26.setVisibility(View.GONE);			 
		 }

		 viewHolder.txt_fees.setText(stop_list.get(position).fee_depict);				
		 // The leave button and layout_common_1 are hidden on every bind, so these rows never
		 // offer those actions.
		 viewHolder.but_leave.setVisibility(View.GONE);
		 viewHolder.txt_ts_phone.setText(stop_list.get(position).monitor_tel);				
    	 viewHolder.txt_dmp.setText(stop_list.get(position).management);				
		 viewHolder.layout_common_1.setVisibility(View.GONE);
		        	
	     return convertView;
	 }
}
