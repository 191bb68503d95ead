/*
 * Shows one DatePicker in an AlertDialog, with an option to hide its day field so that only a year
 * and month are picked. On OK, when a callback was given, the chosen year and month are stored in
 * Common as yyyyMM and then passed to the callback; Cancel just closes the dialog.
 */
package com.ralvomex.xaapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.ralvomex.Service.Common;

/**
 * 日期选择对话框: 可隐藏"日", 按确定后把所选年月存入 Common.setYYYYMM("yyyyMM") 并回调.
 */
public class DoubleDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private final DatePicker mDatePicker_start;
	private final OnDateSetListener mCallBack;

	public interface OnDateSetListener {
		void onDateSet(DatePicker startDatePicker, int startYear, int startMonthOfYear, int startDayOfMonth);
	}

	public DoubleDatePickerDialog(Context context, int theme, OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth, boolean isDayVisible) {
		super(context, theme);
		mCallBack = callBack;

		setButton(BUTTON_POSITIVE, "确定", this);
		setButton(BUTTON_NEGATIVE, "取消", this);

		View view = LayoutInflater.from(getContext()).inflate(R.layout.date_picker_dialog, null);
		setView(view);
		mDatePicker_start = (DatePicker) view.findViewById(R.id.datePickerStart);
		// monthOfYear is zero-based, as DatePicker expects; no change listener is set.
		mDatePicker_start.init(year, monthOfYear, dayOfMonth, null);

		// 隐藏"日"
		if (!isDayVisible) {
			// Looks up the platform's own "day" view id; if no such view is found, the picker is
			// left unchanged.
			View day = mDatePicker_start.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
			if (day != null)
				day.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Nothing is stored when no callback was given.
		if (which == BUTTON_POSITIVE && mCallBack != null) {
			// Clearing focus commits a value still being typed, so it is included when the picker
			// is read.
			mDatePicker_start.clearFocus();
			// getMonth is zero-based, so index 2 is stored as "03" after the four-digit year; the
			// callback still receives the zero-based month.
			Common.setYYYYMM(String.format("%04d%02d", mDatePicker_start.getYear(), mDatePicker_start.getMonth() + 1));
			mCallBack.onDateSet(mDatePicker_start, mDatePicker_start.getYear(),
					mDatePicker_start.getMonth(), mDatePicker_start.getDayOfMonth());
		}
	}
}
