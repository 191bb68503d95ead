/*
 * Lists the LeaveCertificate records from a RecordSearchInfo's tran_list, one row each, showing a
 * short date taken from arrive_time, the license, the park name and the amount. Row views are
 * recycled through a ViewHolder stored as the row's tag.
 */
package com.ralvomex.xaapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvomex.Type.LeaveCertificate;
import com.ralvomex.Type.RecordSearchInfo;

import java.util.List;

public class HistoryCarAdapter extends BaseAdapter{
	protected Context cxt;
	List<LeaveCertificate> lcf_info;
	public HistoryCarAdapter(Context context,RecordSearchInfo recordSearchInfo) {
		this.cxt = context;
		// The list is kept by reference, so changes to tran_list appear after
		// notifyDataSetChanged.
		this.lcf_info =recordSearchInfo.tran_list;
	}
	@Override
	public int getCount() {
		return lcf_info.size();
	}
	@Override
	public Object getItem(int position) {
		return lcf_info.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(cxt).inflate(
					R.layout.history_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Characters five to eight of arrive_time are shown as two pairs split by a slash, so
		// "abcdefgh" shows "ef/gh". A string shorter than eight characters throws
		// StringIndexOutOfBoundsException.
		holder.item_time1.setText(lcf_info.get(position).arrive_time.substring(4, 6)
				+"/"+lcf_info.get(position).arrive_time.substring(6, 8));
		holder.item_license1.setText(lcf_info.get(position).car_license);
		holder.item_addr1.setText(lcf_info.get(position).park_name);
		// total_arrive is divided by 100 and printed with two decimals, so 1234 shows as ￥12.34.
		holder.item_money1.setText(String.format("￥%.2f",((double)lcf_info.get(position).total_arrive/100)));
		return convertView;
	}
	class ViewHolder {
		TextView item_time1;
		TextView item_license1;
		TextView item_addr1;
		TextView item_money1;

		public ViewHolder(View view) {
			item_time1 =  (TextView) view.findViewById(R.id.item_time1);
			item_license1 = (TextView) view.findViewById(R.id.item_license1);
			item_addr1 = (TextView) view.findViewById(R.id.item_addr1);
			item_money1 = (TextView) view.findViewById(R.id.item_money1);
		}
	}
}
