package com.ralvomex.Type;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers that convert between dates and strings, using SimpleDateFormat patterns.
 */
public class FromtObject {

	/**
	 * 日期转字符串</br>
	 *     
	 * @param t_date 日期
	 * @param formt_str 日期模式
	 * @return　字符串
	 */
	public static String FormtDateToStr(Date t_date,String formt_str)
	{
		String str_date = "";
		if (t_date != null) {
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat sdf1 = new SimpleDateFormat(formt_str);
			str_date = sdf1.format(t_date);
		}
		return str_date;
	}
		
	/**
	 * 字符串转日期</br>
	 *     
	 * @param str_date 日期字符串
	 * @param formt_str 日期模式
	 * @return　日期，解析失败时为null
	 */
	public static java.util.Date FormtStrToDate(String str_date,String formt_str)
	{
		java.util.Date t_date = null;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formt_str);
		try {
			t_date = simpleDateFormat.parse(str_date);
		}catch (ParseException e) {
			e.printStackTrace();
		}
		return t_date;
	}
	
	/**
	 * 转换时间格式
	 * 
	 * @param str_date　时间字符串
	 * @param formt_s　原模式
	 * @param formt_d　新模式
	 * @return　转换日期
	 */
	public static String DateChange(String str_date, String formt_s, String formt_d)
	{
		
		// A parse failure gives null here, which FormtDateToStr turns into "", so input that
		// cannot be parsed comes out as an empty string.
		Date t_date= FormtStrToDate(str_date,formt_s);
		return FormtDateToStr(t_date, formt_d);
	}
	
}
