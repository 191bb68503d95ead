/*
 * Tests of the push channel and the pickup-message screen. PushService is started by hand with
 * startPush and connects to the push port. Some tests let ParkServer send pushes and check the
 * dialog, list refresh or notification that follows; another binds its own ServerSocket in the
 * server's place to check frames byte by byte. Each frame is an 11-byte header (2, a 4-byte
 * big-endian body length, 0x60, a type byte, then bytes frame leaves zero) followed by the body.
 * Other tests call SocketControls' parsers and send queue directly, reaching private fields
 * through field().
 */
package com.ralvomex.xaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ralvomex.Operation.SocketControls;
import com.ralvomex.Service.PushService;
import com.ralvomex.Type.RefInteger;
import com.ralvomex.Type.StopCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import parkserver.ParkServer;

/** Push (PushService on the push socket) and pickup messages (DeparPushkActivity). */
public class PushTest extends AppTest {
    /**
     * Created by startPush and destroyed after each test, so every test gets a fresh service.
     */
    ServiceController<PushService> push;

    @After
    public void stopPush() {
        // Null when the test never started the service or has already destroyed it itself.
        if (push != null) push.destroy();
    }

    /**
     * A push with MainActivity in front raises a dialog, a scan refreshes SelfLeave's list, a
     * locked screen gets a notification, and a dropped connection is rebuilt.
     */
    @Test
    public void push_acknowledged_inFrontDialogOrRefresh_lockedNotification_reconnects() throws Exception {
        signIn(PHONE, PWD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        startPush();
        long id = server.push(PHONE, "02", "您的车辆陕AB8866已驶离南门路边停车位");
        // Delivery, as tracked by the server, is awaited before the screen's reaction is checked.
        waitFor(() -> server.delivered(id));
        waitFor(() -> HistoryCommonTest.dialog() != null
                && "您收到一则取车消息".equals(HistoryCommonTest.text(HistoryCommonTest.dialog(), R.id.dialog_message)));
        HistoryCommonTest.dialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals(DeparPushkActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // on the third tab a scanned car refreshes SelfLeave's list
        ((RadioGroup) main.findViewById(R.id.main_tab_group)).check(R.id.main_tab_message);
        // SelfLeave shows one car before the scan.
        ListView cars = Robolectric.buildActivity(SelfLeave.class).setup().get().findViewById(R.id.list_show);
        waitFor(() -> cars.getAdapter() != null && cars.getAdapter().getCount() == 1);
        post("scanQrcode?tkey=" + app.tkey + "&tstamp=0&scan=XA20001003", "");
        // The scan posted to the server reaches the open list with no user action.
        waitFor(() -> cars.getAdapter().getCount() == 2);

        // screen locked: a notification opening MainActivity on tab 2
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        Intent open = notified(server.push(PHONE, "11", "您的常用车辆陕A12345正停在钟楼地下停车场"));
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity tab2 = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // The notification's intent opens MainActivity on the self-pickup tab.
        assertEquals("自助取车", tab2.getTabHost().getCurrentTabTag());

        // the server drops the connection: the service connects again and gets the next push
        for (Object c : (List<?>) field(ParkServer.class, "conns").get(server))
            ((Socket) field(c.getClass(), "s").get(c)).close();
        // Delivered only if the service has connected again.
        open = notified(server.push(PHONE, "02", "您的车辆陕A12345已驶离钟楼地下停车场"));
        assertEquals(DeparPushkActivity.class.getName(), open.getComponent().getClassName());
    }

    /**
     * Frame handling checked against a hand-run push port.
     */
    @Test
    public void frames_heartbeatSkippedTypesAndLengths_acknowledgement_notificationWithoutScreens() throws Exception {
        signIn(PHONE, PWD);
        // The server is stopped so this socket can bind the push port; reuse-address allows
        // binding while the old port is still closing.
        server.stop();
        try (ServerSocket ss = new ServerSocket()) {
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress("127.0.0.1", ParkServer.PUSH_PORT));
            // Timeouts make a missing frame fail the test instead of hanging it.
            ss.setSoTimeout(10000);
            startPush();
            Socket c = ss.accept();
            c.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(c.getInputStream());
            byte[] beat = new byte[11];
            in.readFully(beat);
            StringBuilder id = new StringBuilder();
            // Bytes 2 to 9 of the heartbeat, written as hex, give 16 characters: tkey from index 8
            // up to 24.
            for (int i = 2; i < 10; i++) id.append(String.format("%02x", beat[i]));
            assertEquals(2, beat[0]);
            assertEquals(16, beat[1]);
            assertEquals(app.tkey.substring(8, 24), id.toString());

            String msg = "您关注的车辆陕AC3579停入回民街院内停车场";
            // The ack below echoes the start of this body with its last digit changed, and 987654
            // inside it is used as the notification id.
            byte[] body = (String.format("11%s06987654201%03d", PHONE, msg.getBytes("UTF-8").length) + msg).getBytes("UTF-8");
            OutputStream out = c.getOutputStream();
            out.write(new byte[] {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}); // heartbeat answer: no body
            out.write(frame(2, new byte[20000])); // not a push: skipped whole
            out.write(frame(0, new byte[0])); // an empty body: nothing to read
            byte[] f = frame(0, body);
            // The real push is written in two pieces, 4 bytes and then the rest, so the reader
            // must wait for a whole header and body.
            out.write(f, 0, 4);
            out.flush();
            out.write(f, 4, f.length - 4);
            out.flush();

            byte[] ack = new byte[11];
            in.readFully(ack);
            // The ack's body length is read from its header bytes 1 to 4 as a big-endian int.
            byte[] text = new byte[ByteBuffer.wrap(ack, 1, 4).getInt()];
            in.readFully(text);
            // Ack header: 2, the body length in the low byte, 0x60, type 1, then zeros.
            assertArrayEquals(new byte[] {2, 0, 0, 0, (byte) text.length, 0x60, 1, 0, 0, 0, 0}, ack);
            assertEquals("11" + PHONE + "06987654200", new String(text, "UTF-8"));

            // no screen has run and the app is not in front: a notification with the message
            inBackground();
            out.write(frame(0, body));
            Notification n = notification(987654);
            assertEquals(msg, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(MainActivity.class.getName(),
                    shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
            // Destroyed inside the try so the service stops before the socket closes; nulled so
            // stopPush does not destroy it twice.
            push.destroy();
            push = null;
        }
    }

    /** A push of another trans type, locked or in the background, still notifies and opens the app. */
    @Test
    public void push_otherTransType_lockedOrInBackground_notificationOpensMain() throws Exception {
        signIn(PHONE, PWD);
        startPush();
        // Locked screen first, then unlocked but in the background; both cases must give a
        // notification.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        assertEquals(MainActivity.class.getName(), notified(server.push(PHONE, "03", "停车场今晚检修")).getComponent().getClassName());
        inBackground();
        assertEquals(MainActivity.class.getName(), notified(server.push(PHONE, "03", "停车场明早开放")).getComponent().getClassName());
    }

    /** Acknowledgements queued while the sender takes the head of the queue, as run does: none lost. */
    @Test
    public void sendData_whileSenderTakesPackages_losesNone() throws Exception {
        // The object is used here only for its send queue and SendData.
        SocketControls s = new SocketControls("", "127.0.0.1", 0);
        // The private send_data list; the loop below does the sender's part, counting the head and
        // removing it.
        List<?> queue = (List<?>) field(SocketControls.class, "send_data").get(s);
        int sent = 0;
        // 30 rounds of 10000 calls each, so 300000 non-null entries are expected.
        for (int round = 0; round < 30; round++) { // a race: many short rounds
            Thread caller = new Thread(() -> { for (int i = 0; i < 10000; i++) s.SendData((byte) 1, "ack"); });
            caller.start();
            // Drains until the caller has finished and the queue is empty, so no entry is missed.
            while (caller.isAlive() || !queue.isEmpty()) {
                if (!queue.isEmpty()) {
                    if (queue.get(0) != null) sent++;
                    queue.remove(0);
                }
            }
        }
        assertEquals(300000, sent);
    }

    @Test
    public void varFieldsAndBcd() {
        // "05hello" is a string with a 2-digit length, "03123" an int and "0812345678" a long; i
        // moves past each field in turn.
        byte[] b = "05hello031230812345678".getBytes();
        RefInteger i = new RefInteger(0);
        assertEquals("hello", SocketControls.GetVarStr(b, i, 2));
        assertEquals(123, SocketControls.GetVarInt(b, i));
        assertEquals(12345678L, SocketControls.GetVarLong(b, i));
        assertEquals(0, SocketControls.GetVarInt(b, new RefInteger(1))); // "5h" no length
        // A declared length of 9 with only 5 bytes left gives an empty string, yet the index still
        // moves past the 2 length digits.
        assertEquals("", SocketControls.GetVarStr("09short".getBytes(), i = new RefInteger(0), 2));
        assertEquals(2, i.Get());

        SocketControls s = new SocketControls("", "127.0.0.1", 0);
        byte[] bcd = new byte[3];
        // With the last argument 0 the digits pack left-aligned and the odd one is padded with 0
        // (1a3 becomes 1a 30). With 1 they pack right-aligned behind a leading 0 (1F3 becomes 01
        // f3); hex letters work in either case.
        assertEquals(1, s.asc_to_bcd(bcd, 0, "1a3".getBytes(), 3, (byte) 0));
        assertArrayEquals(new byte[] {0x1a, 0x30, 0}, bcd);
        assertEquals(2, s.asc_to_bcd(bcd, 0, "1F3".getBytes(), 3, (byte) 1));
        assertArrayEquals(new byte[] {0x01, (byte) 0xf3, 0}, bcd);
    }

    @Test
    public void pickupMessages_listClearsPaidCertificates_rowsOpenRatingAndComplaint() throws Exception {
        signIn(PHONE, PWD);
        JSONObject followed = post("pushArrival?tkey=" + app.tkey + "&tstamp=0&ls=", "").getJSONArray("trans_obj").getJSONObject(0);
        // Two certificates are stored locally: the followed car's arrival and a stop.
        new StopCertificate(followed).SaveObject(app);
        new StopCertificate(post("pushStop?tkey=" + app.tkey + "&tstamp=0&ls=", "").getJSONArray("trans_obj").getJSONObject(0)).SaveObject(app);
        assertEquals("00", post("leaveCreate?tkey=" + app.tkey + "&tstamp=0&batch=" + followed.getLong("batch_no")
                + "&hostls=" + followed.getLong("host_ls"), "").getString("is_stop")); // nothing to pay: it leaves

        DeparPushkActivity d = Robolectric.buildActivity(DeparPushkActivity.class).setup().get();
        ListView l = d.findViewById(R.id.list_push);
        waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() == 2);
        assertEquals("陕AB8866(小型车)取车推送", HistoryCommonTest.text(l.getChildAt(0), R.id.txt_title));
        // Once the screen has loaded, only the 陕A12345 certificate remains stored.
        List<StopCertificate> kept = StopCertificate.LoadObjectList(app);
        assertEquals(1, kept.size());
        assertEquals("陕A12345", kept.get(0).car_license);

        l.getChildAt(0).findViewById(R.id.but_oper_pj).performClick();
        // Rating and complaint are both started for a result.
        Intent pj = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(DeparkPj.class.getName(), pj.getComponent().getClassName());
        l.getChildAt(0).findViewById(R.id.but_oper_ts).performClick();
        Intent ts = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(DeparkTs.class.getName(), ts.getComponent().getClassName());
        Activity complaint = Robolectric.buildActivity(DeparkTs.class, ts).setup().get();
        // A0102 is the operator code expected for this row.
        assertEquals("A0102", HistoryCommonTest.text(complaint, R.id.txt_oper_code));
        complaint.findViewById(R.id.radioButton3).performClick();
        complaint.findViewById(R.id.but_commit).performClick();
        waitFor(() -> "投诉成功".equals(HistoryCommonTest.text(HistoryCommonTest.dialog(), R.id.dialog_message)));
        // The server now counts one complaint on the leave record.
        assertEquals(1, post("pushLeave?tkey=" + app.tkey + "&tstamp=0&ls=", "")
                .getJSONArray("trans_obj").getJSONObject(0).getInt("total_complaints"));
    }

    /** Sign-in has started PushService; the system's connectivity broadcast tells it the network is up. */
    void startPush() {
        // Created and started with no flags and start id 1.
        push = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        // The broadcast is sent after the service is created; idling the main looper then delivers
        // it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void inBackground() {
        ActivityManager.RunningAppProcessInfo back = new ActivityManager.RunningAppProcessInfo();
        back.processName = app.getPackageName();
        // IMPORTANCE_CACHED for the app's own process makes the app count as not in front.
        back.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(back));
    }

    Intent notified(long id) {
        waitFor(() -> server.delivered(id));
        // The notification id is the push id cast to int; the result is the intent saved in its
        // content PendingIntent.
        return shadowOf(notification((int) id).contentIntent).getSavedIntent();
    }

    Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(nm).getNotification(id);
    }

    static byte[] frame(int type, byte[] body) {
        // For example, frame(0, a 5-byte body) is 16 bytes: 02 00 00 00 05 60 00 00 00 00 00 and
        // then the body; setting the position to 11 leaves the last four header bytes zero.
        ByteBuffer b = ByteBuffer.allocate(11 + body.length).put((byte) 2).putInt(body.length).put((byte) 0x60).put((byte) type);
        b.position(11);
        return b.put(body).array();
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        // setAccessible lets the tests read private fields such as conns, s and send_data.
        f.setAccessible(true);
        return f;
    }
}
