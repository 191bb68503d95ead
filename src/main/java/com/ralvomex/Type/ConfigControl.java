package com.ralvomex.Type;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 各种配置信息的读写控制
 */
public class  ConfigControl {
	
	/**
	 * 保存文件信息到本地</br>
	 *     
	 * @param context 应用环境对像
	 * @param fileName 保存文件名称
	 * @param message 保存的字符串
	 */
	public static void writeFileData(Context context ,String fileName ,String message){
	
		try {
		
			// MODE_PRIVATE replaces any existing file of this name instead of appending to it, and
			// keeps the file private to this app.
			FileOutputStream f_out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			byte[] bytes = message.getBytes("UTF-8");
			f_out.write(bytes);
			f_out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 读取本地保存文件信息
	 * 
	 * @param context 应用环境对像
	 * @param fileName 读取文件名称
	 * @return 返回字符串
	 */
	public static String readFileData(Context context ,String fileName){
		
		// This stays empty when the file is missing or cannot be read, so callers see an empty
		// string as "nothing saved".
		String res = "";
		try {
			FileInputStream f_in = context.openFileInput(fileName);
	        int length = f_in.available();
	        byte[] buffer = new byte[length];
	        f_in.read(buffer,0,length);
	        res = new String(buffer, "UTF-8");
	        f_in.close();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
		
	}
	
	/**
	 * 读取本地指定文件列表
	 * 
	 * @param context 应用环境对像
	 * @param fileName 文件过滤参数
	 * @return 返回文件列表
	 */
	public static List<String> SreachFile(Context context , String fileName){
	
		List<String> ret_list=new ArrayList<String>();
		try {
		
			String[] file_list=context.fileList();
			for(String file:file_list)
			{
				// This matches by substring, not prefix, so a filter of "log" also picks
				// "catalog".
				if(file.contains(fileName))
				{
					ret_list.add(file);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		Collections.sort(ret_list,new ReverseComparator());
		return ret_list;
	
	}
	
	/**
	 * 删除指定文件
	 * 
	 * @param context 应用环境对像
	 * @param fileName　删除文件名
	 * @return 返回真假
	 */
	public static boolean FileDel(Context context,String fileName)
	{
		boolean ret=false;
		try {
			// deleteFile returns false when no file of that name exists.
			ret=context.deleteFile(fileName);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * 删除相关路径文件
	 * 
	 * @param context 应用环境对像
	 * @param fileName 过滤删除文件名称
	 * @return 返回真假
	 */
	public static boolean FileDels(Context context, String fileName)
	{
		String[] file_list;
		boolean ret=false;
		List<String> ret_list=new ArrayList<String>();
		try {
		
			file_list=context.fileList();
			for(String file:file_list)
			{
				if(file.contains(fileName))
				{
					context.deleteFile(file);
				}
			}
			// A result of true means the listing finished. It does not mean every match was
			// deleted, because each deleteFile result is ignored.
			ret=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
}
