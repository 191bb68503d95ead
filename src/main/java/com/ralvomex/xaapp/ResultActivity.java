/*
 * Shows the order number, bank card type and payment status passed as the ORDER_NO, BANK_TYPE and
 * PAY_STATUS string extras, each after a fixed label.
 */
package com.ralvomex.xaapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ResultActivity extends Activity {

	TextView ORDER_NO;  
	TextView BANK_TYPE;  
	TextView PAY_STATUS;  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		ORDER_NO=(TextView) findViewById(R.id.text_orderId);
		BANK_TYPE=(TextView) findViewById(R.id.text_orderAmt);
		PAY_STATUS=(TextView) findViewById(R.id.text_orderState);
		Intent intent = getIntent(); 

		// A missing extra comes back as null, and string concatenation shows it as the text
		// "null".
		ORDER_NO.setText("订单号:"+ intent.getStringExtra("ORDER_NO"));
		BANK_TYPE.setText("银行卡类型:"+intent.getStringExtra("BANK_TYPE"));
		PAY_STATUS.setText("交易状态:"+intent.getStringExtra("PAY_STATUS"));
	}
	
}
