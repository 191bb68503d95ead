/*
 * Pairs a string key with a Handler; the constructor leaves triFrom null.
 */
package com.ralvomex.xaapp;

import android.os.Handler;

public class Dictionary{
	public String Key;
	public PayBaseActivity triFrom;
	public Handler mHandler;
	public Dictionary(String key, Handler t_mHandler)
	{
		Key = key;
		mHandler = t_mHandler;
	}
}
