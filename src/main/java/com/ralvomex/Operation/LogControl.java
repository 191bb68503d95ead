/*
 * Appends one timestamped line to a per-day text file in external storage, on a thread of its own.
 * The constructor captures a class, a message and an optional byte buffer. run() then writes the
 * time, the class's simple name, the message, the buffer as hex, and a CRLF line ending.
 */
package com.ralvomex.Operation;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Extending Thread means the file write happens in run() on a new thread once start() is called,
 * not on the caller's thread.
 */
public class LogControl extends Thread {
    Class m_cls;
    String log_str = null;
    byte[] log_buf = null;

    public LogControl(Class cls, String log) {
        this.m_cls = cls;
        this.log_str = log;
    }

    public LogControl(Class cls, String log_ds, byte[] log) {
        this.m_cls = cls;
        this.log_str = log_ds;
        this.log_buf = log;
    }

    /**
     * 将byte[]转化为十六进制字符串
     */
    String CharToHex(byte[] str) {
        StringBuilder hex_str = new StringBuilder();

        for(int i = 0; i < str.length; i++) {
            // %02X pads each byte to two uppercase hex digits, so 10 becomes "0A" and -1 becomes
            // "FF", with no separators between bytes.
            hex_str.append(String.format("%02X", str[i]));
        }

        return hex_str.toString();
    }

    @Override
    public void run() {
        // The name embeds today's date as yyyyMMdd, so each day gets a new file. Passing true
        // opens it in append mode, and try-with-resources closes it even when a write fails.
        try (FileWriter fWriter = new FileWriter(new File(Environment
                    .getExternalStorageDirectory()
                    + File.separator
                    +"ralvoMexLog_"+new SimpleDateFormat("yyyyMMdd").format(new Date())+".txt")
                    .getAbsolutePath(), true)) {
            fWriter.write(new SimpleDateFormat("[yy-MM-dd HH:mm:ss]: ")
                    .format(new Date()));
            fWriter.write(m_cls.getSimpleName() + " ");
            fWriter.write(log_str);
            if(log_buf != null) {
                fWriter.write(CharToHex(log_buf));
            }
            fWriter.write("\r\n");
            fWriter.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
