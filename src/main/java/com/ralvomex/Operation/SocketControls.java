/*
 * Keeps one long-lived TCP connection to a push server: run opens the socket, starts a reader
 * thread that splits incoming bytes into 11-byte-header frames, and then loops as the writer,
 * sending queued packages or a heartbeat after a minute of silence. The two threads share mSocket;
 * whichever side fails closes it and sets it to null, and the writer takes a null mSocket as the
 * signal to stop and report. Subclasses receive pushed bodies through onRecvData and the final
 * outcome through onPostExecute. The static GetVar helpers decode length-prefixed decimal text
 * fields from a received body.
 */
package com.ralvomex.Operation;

import com.ralvomex.Type.RefInteger;
import com.ralvomex.Type.ResultData;
import com.ralvomex.Type.TransPackage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public class SocketControls extends Thread {
    protected Object[] parameter;
    /**
     * Outgoing queue, filled by SendData from any thread and drained front-first by the writer
     * loop, so packages go out in the order they were added.
     */
    Vector<TransPackage> send_data = new Vector<TransPackage>();
    String server_push_ip = "";
    int server_push_port = 0;


    /**
     * The UTF-8 bytes of the device ID are kept for the heartbeat; if encoding fails, the
     * exception is swallowed and deviceIDs stays null.
     */
    public SocketControls(String device_id,String push_ip,int push_port,Object... param) {
        deviceID = device_id;
        server_push_ip = push_ip;
        server_push_port = push_port;

        try
        {
            deviceIDs = deviceID.getBytes("utf-8");
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Results passed to onPostExecute: "97" if connecting or writing throws, "91" once the reader
     * has dropped the socket. If no heartbeat can be built, run returns without calling
     * onPostExecute.
     */
    public void  run()
    {
        byte[] send_buffer;
        Date ctrlDate = new Date(System.currentTimeMillis());
        ResultData r_data;

        OutputStream send = null;
        try
        {

            mSocket = new Socket(server_push_ip,server_push_port);
            if ( mSocket.isConnected())
            {
                send = mSocket.getOutputStream();
                new Thread(new Runnable () {
                    @Override
                    public void run () {
                        // Frame header: [0]=0x2, [1..4] big-endian body length, [5]=0x60 for a
                        // data frame (anything else is a heartbeat reply), [6]=type, [7..10]
                        // unused here.
                        byte[] head_buffer =new byte[11];
                        try {
                            InputStream recv = mSocket.getInputStream();
                            byte[] temp_buffer = null;
                            int head_size = 11;
                            int count=0;
                            int dataSize=head_size;
                            // count is the number of bytes read so far in the current frame;
                            // dataSize equal to head_size means a header is still being read.
                            while (mSocket != null)
                            {
                                if (dataSize == head_size)
                                {
                                    // Reads only the bytes still missing from the header, so a
                                    // header that arrives in several pieces is put together across
                                    // loop passes.
                                    count+=recv.read(head_buffer,count,head_size-count);
                                    if(count==0)
                                    {
                                        //网络异常
                                        new LogControl(SocketControls.class,"接收到网络异常H：").start();
                                        break;
                                    }
                                    // Only the first byte has to be present for this check, so a
                                    // bad start byte ends the reader even when the header is
                                    // incomplete.
                                    if (head_buffer[0] == 0x2)
                                    {
                                        if (count == head_size)
                                        {
                                            if (head_buffer[5] == 0x60) //包体
                                            {
                                                // Example: header bytes 1..4 = 00 00 01 2C give
                                                // bodySize 300 and dataSize 311. The first byte is
                                                // widened to long so that a high bit does not make
                                                // the value negative.
                                                long bodySize = ((long)(head_buffer[1]&0xff) << 24) | ((head_buffer[2]&0xff) << 16) | ((head_buffer[3]&0xff) << 8) | (head_buffer[4]&0xff);
                                                if (bodySize > Integer.MAX_VALUE - head_size)
                                                {
                                                    new LogControl(SocketControls.class,"接收到数据异常：",head_buffer).start();
                                                    break;
                                                }
                                                // count stays at 11, so on the next pass the body
                                                // branch continues filling temp_buffer after the
                                                // copied header.
                                                dataSize = (int) bodySize + head_size;
                                                // An empty body leaves nothing to read, so the next
                                                // read starts a new header.
                                                if (bodySize == 0)
                                                    count=0;
                                                //缓冲区随实际收到的数据增长
                                                temp_buffer =new byte[Math.min(dataSize, 8192)];
                                                //设置头部
                                                System.arraycopy(head_buffer,0,temp_buffer,0,head_size);

                                            }
                                            else //心跳
                                            {
                                                // A heartbeat reply carries no body; resetting count
                                                // and dataSize starts the next header read.
                                                new LogControl(SocketControls.class,"接收到心跳返回：",head_buffer).start();
                                                dataSize=head_size;
                                                count=0;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        new LogControl(SocketControls.class,"接收到数据异常：",head_buffer).start();
                                        break;
                                    }
                                }
                                else
                                {
                                    if(count<dataSize)
                                    {
                                        // The buffer doubles only when full, capped at dataSize;
                                        // example dataSize 20011 grows 8192, then 16384, then
                                        // 20011.
                                        if (count == temp_buffer.length)
                                        {
                                            temp_buffer = Arrays.copyOf(temp_buffer, (int) Math.min((long) dataSize, (long) temp_buffer.length * 2));
                                        }
                                        count+=recv.read(temp_buffer,count,temp_buffer.length-count);
                                        if(count==0)
                                        {
                                            //网络异常
                                            new LogControl(SocketControls.class,"接收到网络异常").start();
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        // Only frames with type byte 0 reach onRecvData; complete
                                        // frames of any other type are read and dropped.
                                        if (temp_buffer[6] == 0)
                                        {
                                            byte[] t_buff = new byte[dataSize-head_size];
                                            System.arraycopy(temp_buffer,head_size,t_buff,0,t_buff.length);
                                            try
                                            {
                                                // An exception thrown by the subclass handler is
                                                // swallowed, so the log line after it is skipped but
                                                // the reader keeps going.
                                                onRecvData(t_buff);
                                                new LogControl(SocketControls.class,"接收到推送消息：",temp_buffer).start();
                                            }
                                            catch (Exception ee)
                                            {

                                            }

                                        }
                                        count=0;
                                        dataSize=head_size;
                                    }
                                }
                            }
                        }
                        catch (IOException e) {
                            new LogControl(SocketControls.class,"接收到网络异常RIO："+e.getMessage()).start();
                            e.printStackTrace();
                        }
                        catch (Exception e) {
                            new LogControl(SocketControls.class,"接收到网络异常REXP："+e.getMessage()).start();
                            e.printStackTrace();
                        }
                        try {
                            if (mSocket != null)
                                mSocket.close();
                        }
                        catch(IOException e) {
                            new LogControl(SocketControls.class,"接收到网络异常RCLOSE："+e.getMessage()).start();
                            e.printStackTrace();
                        }
                        // Nulling the shared field is what makes the writer loop leave with result
                        // "91".
                        mSocket = null;
                    }
                }).start();

                // A first heartbeat goes out right after the reader starts, before any queued
                // package.
                send_buffer = HPack();
                send.write(send_buffer, 0, send_buffer.length);
                new LogControl(SocketControls.class,"发送心跳包",send_buffer).start();
            }
            else
            {
                onPostExecute(new ResultData("97", "网络故障 "));
            }

            // One pass per second sends at most one queued package, so a backlog of N packages
            // takes about N seconds to drain.
            while(true)
            {
                if(mSocket!=null)
                {
                    if ( send_data.size()>0)
                    {
                        send_buffer = Pack(send_data.get(0));
                        if (send_buffer.length > 0)
                        {
                            send.write(send_buffer, 0, send_buffer.length);
                            new LogControl(SocketControls.class, "发送确认消息包", send_buffer).start();
                        }
                        // The package is removed even when Pack returned an empty array because
                        // encoding failed, so a bad package is dropped and not retried.
                        send_data.remove(0);
                        ctrlDate=new Date(System.currentTimeMillis());
                    }
                    else
                    {
                        // ctrlDate is reset by every write, so a heartbeat is sent only after 60
                        // seconds with nothing sent.
                        if(new Date(System.currentTimeMillis()).getTime()-ctrlDate.getTime() > 60000) //超过一分钟
                        {
                            //发送心跳包
                            send_buffer = HPack();
                            if (send_buffer.length > 0)
                            {
                                send.write(send_buffer, 0, send_buffer.length);
                                new LogControl(SocketControls.class, "发送心跳包", send_buffer).start();
                                ctrlDate=new Date(System.currentTimeMillis());
                            }
                            else
                            {
                                // no heartbeat packet can be built: close without reporting a result
                                return;
                            }
                        }
                    }
                }
                else
                {
                    r_data = new ResultData("91", "网络故障 ");
                    break;
                }
                Thread.sleep(1000);
            }
        }
        catch(IOException e)
        {
            r_data = new ResultData("97", "网络故障 "+e.getMessage());
            e.printStackTrace();
        }
        catch (Exception e) {
            r_data = new ResultData("97", "网络故障 "+e.getMessage());
            e.printStackTrace();
        }
        finally {
            // Runs on every exit from the try, including the early return, so the socket is closed
            // and cleared in all of these cases.
            try {
                if (mSocket != null)
                    mSocket.close();
            }
            catch(IOException ee) {
                ee.printStackTrace();
            }
            mSocket = null;
        }


        onPostExecute(r_data);
    }

    /**
     * Hook for subclasses, empty here; it runs on the writer thread.
     */
    public void onPostExecute(ResultData r_data)
    {

    }

    //region BCD 转换
    public final int asc_to_bcd(byte bcd_buf[],
                         int start,
                         byte ascii_buf[],
                         int conv_len,
                         byte align_mode)
    {
        // align_bit 85 means the next digit goes into the high nibble; 0 means a high nibble is
        // waiting in ch1.
        int i ,j;
        byte align_bit=(byte)85, ch, ch1 = (byte)0;

        j = start;
        // With an odd length and align_mode 1, the first digit takes the low nibble of a
        // zero-padded byte: "123" gives 0x01 0x23.
        if (((conv_len & 1) > 0) && (align_mode == 1))
        {
            align_bit = 0;
        }

        for (i = 0; i < conv_len; i++)
        {
            // Letters map to 10 and up and characters below '0' map to 0, so hex digits pack as
            // expected.
            if (ascii_buf[i] >= (byte)'a')
                ch = (byte)(ascii_buf[i] - 'a' + 10);
            else if (ascii_buf[i] >= (byte)'A')
                ch = (byte)(ascii_buf[i] - 'A' + 10);
            else if (ascii_buf[i] >= (byte)'0')
                ch = (byte)(ascii_buf[i] - '0');
            else
                ch = (byte)0;

            if (align_bit == 85)
            {
                ch1 = ch;
                align_bit=(byte)0;
            }
            else
            {
                bcd_buf[j]= (byte)((ch1<<4) | ch);
                j++;
                align_bit = (byte)85;
            }
        }

        // With an odd length and align_mode 0, the last digit is left-aligned: "123" gives 0x12
        // 0x30.
        if (align_bit != 85)
        {
            bcd_buf[j]=(byte)(ch1<<4);
        }

        // The returned index counts only whole bytes, so the trailing half-filled byte from the
        // odd-length case is not included.
        return j;
    }

//endregion

    Socket mSocket=null;
    /**
     * UTF-8 device ID, set once by the constructor and read by HPack on the writer thread.
     */
    byte[] deviceIDs;
    String deviceID = "";

    private byte[] Pack(TransPackage t_package)
    {
        return Pack(t_package.trans_type,t_package.trans_package);
    }

    /**
     * Builds a data frame in the header layout the reader expects; on an encoding failure it
     * returns an empty array, which the writer skips.
     */
    private byte[] Pack(byte trans_type,String value)
    {
        byte[] bs;
        try
        {
            byte[] t_bufs = value.getBytes("utf-8");

            bs = new byte[t_bufs.length+11];
            int len = t_bufs.length;

            bs[0] = 0x2;
            bs[5] = 0x60;
            bs[6]  = trans_type;

            // Big-endian byte split of the body length; example: 300 gives bytes 00 00 01 2C.
            bs[1] = (byte)(len/(256*256*256));
            len %= (256*256*256);
            bs[2] = (byte)(len/(256*256));
            len %= (256*256);
            bs[3] = (byte)(len/256);
            bs[4] = (byte)( len%256);
            System.arraycopy(t_bufs,0,bs,11,t_bufs.length);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            bs = new byte[]{};
        }


        return bs;
    }

    /**
     * Heartbeat frame: start byte 0x2, the ID's character count in byte 1, and the ID packed as
     * BCD from byte 2. Byte 5 stays 0, so it never looks like a data frame.
     */
    private byte[] HPack()
    {
        byte[] bs;
        try
        {
            // IDs of 10 bytes or fewer give an empty array, which ends run. IDs of 11 to 18 bytes
            // fit in bytes 2..10; a longer ID writes past the array, and the catch turns that into
            // an empty array as well.
            if (deviceIDs.length > 10)
            {
                bs = new byte[11];
                bs[0] = 0x2;
                bs[1] = (byte)(deviceIDs.length);
                asc_to_bcd(bs, 2, deviceIDs, deviceIDs.length, (byte)0);
            }
            else
            {
                bs = new byte[]{};
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            bs = new byte[]{};
        }

        return bs;
    }


    /**
     * Only queues the package; it is sent on a later writer pass while the connection is up.
     */
    public void SendData(byte trans_type,String value)
    {
        send_data.add( new TransPackage(trans_type,value));
    }

    /**
     * Hook for subclasses, empty here; it receives the body without its header and runs on the
     * reader thread.
     */
    public void onRecvData(byte[] r_data)
    {

    }

    /**
     * Returns false once either thread or Close has cleared mSocket.
     */
    public boolean isConnected()
    {
        if(mSocket!=null)
        {
            return mSocket.isConnected();
        }
        else
        {
            return false;
        }
    }

    /**
     * Closing makes the reader's blocked read fail, so both threads wind down. If close throws,
     * this returns false and mSocket is left as it was.
     */
    public boolean Close()
    {
        try
        {
            if (mSocket != null)
            {
                mSocket.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        mSocket = null;
        return true;
    }

    /**
     * Reads a field written as var_len decimal digits followed by that many bytes; example:
     * "05hello" with var_len 2 returns "hello" and moves idx forward by 7.
     */
    public static String GetVarStr(byte[] source, RefInteger idx,int var_len)
    {
        String value;
        try
        {
            value = new String(source, idx.Get(), var_len, "utf-8");
            int len = Integer.parseInt(value);

            // idx moves past the length prefix before the bounds check, so a field that is too
            // short returns "" with idx already moved.
            idx.Add(var_len);

            // len counts bytes, not characters, so multi-byte UTF-8 text needs the byte count in
            // its prefix.
            if (source.length >= idx.Get() + len)
            {
                value = new String(source, idx.Get(), len, "utf-8");
                idx.Add(len);
                return value;
            }
        }

        catch (UnsupportedEncodingException e)
        {

        }
        catch(Exception e)
        {

        }
        return "";
    }

    /**
     * Same scheme with a fixed 2-digit prefix, parsed as int: "03123" returns 123 and moves idx
     * forward by 5. Any failure returns 0, which looks the same as a real 0.
     */
    public static int GetVarInt(byte[] source, RefInteger idx)
    {
        String value;
        try
        {
            value = new String(source, idx.Get(), 2, "utf-8");
            int len = Integer.parseInt(value);

            idx.Add(2);

            if (source.length >= idx.Get() + len)
            {
                value = new String(source, idx.Get(), len, "utf-8");
                idx.Add(len);

                return Integer.parseInt(value);
            }
        }

        catch (UnsupportedEncodingException e)
        {

        }
        catch(Exception e)
        {

        }
        return 0;
    }

    /**
     * Same as GetVarInt but parsed as long, so values of up to 99 digits can be read as long as
     * they stay within the long range.
     */
    public static long GetVarLong(byte[] source, RefInteger idx)
    {
        String value;
        try
        {
            value = new String(source, idx.Get(), 2, "utf-8");
            int len = Integer.parseInt(value);

            idx.Add(2);

            if (source.length >= idx.Get() + len)
            {
                value = new String(source, idx.Get(), len, "utf-8");
                idx.Add(len);

                return Long.parseLong(value);
            }
        }

        catch (UnsupportedEncodingException e)
        {

        }
        catch(Exception e)
        {

        }
        return 0;
    }

}
