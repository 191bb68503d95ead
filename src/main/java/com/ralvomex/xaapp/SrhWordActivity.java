/*
 * Displays one place's name and address, read through the content URI in the launching intent. The
 * screen closes itself when there is no URI, no cursor or no row.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 显示所给 URI 对应的地名及其地址.
 */
public class SrhWordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.srh_word);

		Cursor cursor = getIntent().getData() == null ? null
				: getContentResolver().query(getIntent().getData(), null, null, null, null);
		if (cursor == null) {
			finish();
			return;
		}
		// Only the first row is shown; getColumnIndexOrThrow throws if the cursor lacks either
		// column.
		if (cursor.moveToFirst()) {
			((TextView) findViewById(R.id.word)).setText(
					cursor.getString(cursor.getColumnIndexOrThrow(SrhDictionaryDatabase.KEY_WORD)));
			((TextView) findViewById(R.id.definition)).setText(
					cursor.getString(cursor.getColumnIndexOrThrow(SrhDictionaryDatabase.KEY_DEFINITION)));
		} else {
			finish();
		}
		// Reached from both branches, so the cursor is closed even when the screen is finishing.
		cursor.close();
	}
}
