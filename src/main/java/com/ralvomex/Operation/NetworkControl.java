/*
 * Runs an HTTP POST or GET off the UI thread and turns the reply into a ResultData, showing a
 * modal loading dialog meanwhile when built with an Activity. execute() takes the method name
 * first, then the URL, an optional content type and, for POST, a body. doInBackground routes these
 * to one of two ServerForResult overloads. Each overload encodes the URL, sets JSON or HTML
 * headers and accepts gzip. It reads the whole body into a success result on status 200, or builds
 * a code "97" result otherwise. onPostExecute removes the dialog and, for unsuccessful results,
 * shows an error dialog titled by return code.
 */
package com.ralvomex.Operation;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.TextView;

import com.ralvomex.Type.ResultData;
import com.ralvomex.xaapp.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

/**
 * 网络请求控制器
 */
public class NetworkControl extends AsyncTask<String, Integer, ResultData> {
    /**
     * 主调用者
     */
    private Activity app_from;
    /**
     * 进度条
     */
    private Dialog progressDialog;
    /**
     * 参数
     */
    protected Object[] parameter;

    /**
     * 自定义的POST请求
     */
    private ResultData ServerForResult(String httpUrl,String c_type,String json) {
        // IOExceptions from encoding, opening, writing or reading all land in the catch below and
        // become a code "97" result, and the finally block disconnects in every case.
        HttpURLConnection urlConnection = null;
        // 用来存返回数据
        StringBuffer resultData = new StringBuffer();
        ResultData r_data;
        try {
            // 创建一个URL对象
            URL mURL = new URL(Uri.encode(httpUrl, ALLOWED_URI_CHARS));
            // 返回一个 URLConnection 对象
            urlConnection = (HttpURLConnection) mURL.openConnection();
            // 连接超时时间 1s
            urlConnection.setConnectTimeout(1000);
            urlConnection.setDoOutput(true);//UrlConnection 允许输出
            urlConnection.setDoInput(true); // 使用 URL 连接进行输入

            // 设置响应数据格式 请求数据格式
            if(c_type != null && c_type.equals("text")) {
                urlConnection.setRequestProperty("Content-Type", "text/html; charset=UTF-8");
                //反馈的响应报文中的内容类型
                urlConnection.setRequestProperty("Accept", "text/html");
            }else {
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                //反馈的响应报文中的内容类型
                urlConnection.setRequestProperty("Accept", "application/json");
            }

            //设置请求方法
            urlConnection.setRequestMethod("POST");

            //字符集
            urlConnection.setRequestProperty("Charset", "UTF-8");

            // Accepting gzip means the reply may come compressed, which is why the read path below
            // checks getContentEncoding.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");

            urlConnection.setUseCaches(false);

            // A null body leaves this array empty, which skips both the Content-Length header and
            // the write step.
            byte[] json_byte = new byte[0];
            if(json != null && json != "") {
                // Content-Length counts UTF-8 bytes, not characters: a body of two Chinese
                // characters is 6 bytes.
                json_byte = json.getBytes("UTF-8");
                urlConnection.setRequestProperty("Content-Length", String.valueOf(json_byte.length));
            }

            if(json_byte.length > 0) {
                // 将要上传的内容写入流中
                DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                outputStream.write(json_byte);
                // 刷新、关闭
                outputStream.flush();
                // Closing the stream finishes the request body before the response is read.
                outputStream.close();
            }

            // 请求,连接
            urlConnection.connect();

			/* 判断返回状态是否为200 */
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = null;
                try {
                    String ContentEncoding = urlConnection.getContentEncoding();
                    // 将输入流包装为BufferedReader
                    if(ContentEncoding != null && ContentEncoding.equals("gzip")) {
                        reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(urlConnection.getInputStream()), "utf-8"));
                    }else {
                        reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    }
                    String line;
                    // readLine drops line terminators, so a multi-line body is joined into one
                    // string with no newlines between its lines.
                    while ((line = reader.readLine()) != null) {
                        resultData.append(line);
                    }
                } finally {
                    // Closing in finally releases the stream even when reading throws; the
                    // exception still reaches the outer catch.
                    if (reader != null) {
                        reader.close();
                    }
                }

                // 返回Json,验证
                r_data = new ResultData(resultData.toString());
            }else {
                // 读取错误信息
                if (urlConnection.getErrorStream() != null) {
                    BufferedReader errReader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), "utf-8"));
                    String line;
                    while ((line = errReader.readLine()) != null) {
                        resultData.append(line);
                    }
                }

                // Code "97" is the one onPostExecute titles as a network fault.
                r_data = new ResultData("97", "网络故障，错误码" + urlConnection.getResponseCode() + resultData.toString());
            }
        } catch (IOException e) {
            r_data = new ResultData("97", "网络故障 " + e.getMessage());

            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                // 断开连接
                urlConnection.disconnect();
            }
        }


        return r_data;
    }

    /**
     * 自定义的GET请求
     */
    private ResultData ServerForResult(String httpUrl,String c_type) {
        // Same flow as the POST overload, but it sends no body, allows a 6000 ms connect timeout
        // and follows redirects. On a non-200 status it reports only the code, without reading the
        // error stream.
        HttpURLConnection urlConnection = null;

        // 用来存返回数据
        StringBuilder resultData = new StringBuilder();
        ResultData r_data;
        try {
            // URL协议、主机名、端口号（如果是默认端口80可以不写）、文件名
            URL realUrl = new URL(Uri.encode(httpUrl, ALLOWED_URI_CHARS));

            urlConnection = (HttpURLConnection) realUrl.openConnection();

            urlConnection.setDoInput(true); // 使用 URL 连接进行输入
            urlConnection.setConnectTimeout(6000);

            // 设置响应数据格式 请求数据格式
            if(c_type != null && c_type.equals("text")) {
                urlConnection.setRequestProperty("Content-Type", "text/html; charset=UTF-8");
                //反馈的响应报文中的内容类型
                urlConnection.setRequestProperty("Accept", "text/html");
            }else {
                urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                //反馈的响应报文中的内容类型
                urlConnection.setRequestProperty("Accept", "application/json");
            }

            //设置请求方法
            urlConnection.setRequestMethod("GET");

            //字符集
            urlConnection.setRequestProperty("Charset", "UTF-8");

            urlConnection.setRequestProperty("Accept-Encoding", "gzip");

            urlConnection.setUseCaches(false);

            // 自动处理重定向
            urlConnection.setInstanceFollowRedirects(true);

            // 获取返回状态
            int statuCode = urlConnection.getResponseCode();

            if (statuCode == HttpURLConnection.HTTP_OK) {
                // 获得返回的流数据
                BufferedReader reader = null;
                try {
                    String ContentEncoding = urlConnection.getContentEncoding();
                    if(ContentEncoding != null && ContentEncoding.equals("gzip")) {
                        reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(urlConnection.getInputStream()), "utf-8"));
                    }else {
                        reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                    }
                    String line;
                    while ((line = reader.readLine()) != null) {
                        resultData.append(line);
                    }
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }

                // 返回Json,验证
                r_data = new ResultData(resultData.toString());
            }else {
                r_data = new ResultData("97", "网络故障，错误码" + statuCode);
            }
        } catch (IOException e) {
            r_data = new ResultData("97", "网络故障 " + e.getMessage());

            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                // 断开连接
                urlConnection.disconnect();
            }
        }

        return r_data;
    }

    /**
     * 构造器
     * @param t_app_from    主调用者
     * @param parameter     参数
     */
    public NetworkControl(Activity t_app_from,Object... parameter) {
        app_from = t_app_from;

        //启动进度条
        if(app_from != null) {
            if(progressDialog == null) {
                progressDialog = new Dialog(app_from,
                        R.style.progress_dialog);
            }

            progressDialog.setContentView(R.layout.dialog_my);
            // Neither the back key nor an outside touch can close the dialog, so it stays until
            // onPostExecute dismisses it.
            progressDialog.setCancelable(false);//返回键不可用
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
            TextView msg = (TextView) progressDialog
                    .findViewById(R.id.id_tv_loadingmsg);
            msg.setText("努力加载中");
            progressDialog.show();
        }

        // The varargs are kept in the protected field, where subclasses can read them.
        this.parameter = parameter;
    }

    @Override
    protected ResultData doInBackground(String... params) {
        if(params[0] != null && params[0].equals("POST")) {
            if(params.length == 4) {
                return ServerForResult(params[1],params[2],params[3]);
            }else {
                return ServerForResult(params[1],null,params[2]);
            }
        }else {
            if(params.length == 3) {
                return ServerForResult(params[1],params[2]);
            }else {
                return ServerForResult(params[1],null);
            }
        }
    }

    //进度条
    @Override
    public void onPostExecute(ResultData r_data) {
        // 删除进度条
        if(progressDialog != null) {
            progressDialog.dismiss();

            // 请求失败时提示
            if(!r_data.isSuc()) {
                // 自定义Dialog,提示时间更长一些
                com.ralvomex.Operation.CustomDialog.Builder cDialog = new com.ralvomex.Operation.CustomDialog.Builder(app_from);
                // "97" gets the network title; "98" and every other failure code get the business
                // title.
                if(r_data.return_code.equals("97")) {//网路异常
                    cDialog.setTitle("网络异常");
                }else if(r_data.return_code.equals("98")) {
                    cDialog.setTitle("业务异常");
                }else {
                    cDialog.setTitle("业务异常");
                }


                cDialog.setMessage(r_data.error_mess);
                cDialog.setPositiveButton("返回", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                cDialog.create().show();
            }
        }
    }

    /**
     * 点击后取消对话框
     */
    class Bt1DialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Uri.encode 时保留不编码的字符
     *
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
    /**
     * UTF－8格式的编码
     */
    public static String URLEncoder(String value) {
        try {
            value = java.net.URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            value = "";
        }
        return value;
    }

    /**
     * @function 日志控制器 将输入的内容输出至txt日志文件中
     */
    public static class LogControl {
        /**
         * @function 记录Log
         */
        public static void print(String log) throws IOException {
            try (FileWriter fWriter = new FileWriter(new File(Environment
                        .getExternalStorageDirectory()
                        + File.separator
                        + "DemoLog.txt").getAbsolutePath(), true)) {
                fWriter.write(new SimpleDateFormat("[yy-MM-dd HH:mm:ss]: ")
                        .format(new Date()));
                fWriter.write(log);
                fWriter.write("\n");
                fWriter.flush();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * @function 记录方法Log
         */
        public static void print(Class cls, String log) throws IOException {
            try (FileWriter fWriter = new FileWriter(new File(Environment
                        .getExternalStorageDirectory()
                        + File.separator
                        + "DemoLog.txt").getAbsolutePath(), true)) {
                fWriter.write(new SimpleDateFormat("[yy-MM-dd HH:mm:ss]: ")
                        .format(new Date()));
                fWriter.write(cls.getSimpleName() + " ");
                fWriter.write(log);
                fWriter.write("\n");
                fWriter.flush();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
