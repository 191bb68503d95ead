/*
 * Pairs a return code and message with a text payload. The one-argument constructor marks success
 * with "00", while the two-argument form leaves result_data null. isSuc checks for exactly "00"
 * and returns false when the code is null.
 */
package com.ralvomex.Type;

public class ResultData {
	public String return_code;
	public String error_mess;
	public String result_data;
	
	public ResultData(String t_result_data) {
		return_code = "00";
		error_mess = "";
		result_data = t_result_data;
	}
	
	public ResultData(String t_return_code, String t_error_mess) {
		return_code = t_return_code;
		error_mess = t_error_mess;
	}
	
	public boolean isSuc() {
		return ("00".equals(return_code));
	}
}
