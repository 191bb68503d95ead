/*
 * Pairs a one-byte transaction type code with its package text content.
 */
package com.ralvomex.Type;

public class TransPackage {
	public byte trans_type;  //0-请求/1-响应/2-状态
	public String trans_package; //XML包裹内容	
	
	public TransPackage(byte t_type, String t_package){
		trans_type = t_type;
		trans_package = t_package;
	}
}
