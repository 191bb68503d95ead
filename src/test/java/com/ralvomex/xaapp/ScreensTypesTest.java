/*
 * Covers the screens reached outside the scan flow and the JSON record types behind them. Activity
 * tests open ServiceActivity and XiAnBankPayActivity from their intents and drive their WebViews
 * through Robolectric's shadow. Another test opens LeaveCF, PlmPj and PlmTs from a leaveCreate
 * reply fetched with post after signIn. Type tests pass replies through each type's JSON
 * constructor and CreateObject, and cache and reload records with SaveObject, LoadObject or
 * LoadObjectList and ClearObject. Other tests check null keys, broken replies, values past the int
 * range, LogControl's dated log file and FromtObject.DateChange. The counts of cached records
 * assume nothing is cached when a test starts.
 */
package com.ralvomex.xaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralvomex.Operation.LogControl;
import com.ralvomex.Operation.SocketControls;
import com.ralvomex.Service.PushService;
import com.ralvomex.Type.AppJsonResult;
import com.ralvomex.Type.ArrearsInfo;
import com.ralvomex.Type.FromtObject;
import com.ralvomex.Type.LeaveCertificate;
import com.ralvomex.Type.LeaveInfo;
import com.ralvomex.Type.PushLeaveCertificate;
import com.ralvomex.Type.PushParkReturnInfo;
import com.ralvomex.Type.PushServerInfo;
import com.ralvomex.Type.ResultData;
import com.ralvomex.Type.SelfLeaveList;
import com.ralvomex.Type.SignRetInfo;
import com.ralvomex.Type.StopCertificate;
import com.ralvomex.Type.leaveCreateInfo;
import com.ralvomex.Type.recoveredCreateInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class ScreensTypesTest extends AppTest {
    /**
     * Reads a TextView's text by id; every screen assertion here compares whole strings.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sends one back-key event with the given action; the guide test uses DOWN alone, and DOWN
     * followed by UP.
     */
    private static void back(Activity a, int action) {
        a.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void menuServiceEntryOpensGuide_backGoesBackInPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sliding menu is opened through its title button before its service entry is clicked.
        main.findViewById(R.id.title_btn_cfg).performClick();
        main.findViewById(R.id.sliding_lin_service).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        ServiceActivity s = Robolectric.buildActivity(ServiceActivity.class, i).setup().get();
        WebView web = s.findViewById(R.id.web);
        ShadowWebView sw = shadowOf(web);
        // The first URL the WebView loaded is the service home page.
        String home = sw.getLastLoadedUrl();
        assertEquals("http://app.service.example/OnlineTrans/PublicService", home);
        // The shadow WebView keeps no history of its own, so each page is pushed by hand before
        // back can move through it.
        sw.pushEntryToHistory(home);
        // A link in the page stays in the WebView.
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, home + "/guide"));
        // The client returned true and loaded the link itself, which keeps navigation inside this
        // WebView.
        assertEquals(home + "/guide", sw.getLastLoadedUrl());
        sw.pushEntryToHistory(home + "/guide");
        // With two history entries, the first back press returns to the home page and leaves the
        // activity open.
        back(s, KeyEvent.ACTION_DOWN);
        assertEquals(home, web.getUrl());
        assertFalse(s.isFinishing());
        // Once history holds only the home page, a DOWN then UP pair finishes ServiceActivity.
        back(s, KeyEvent.ACTION_DOWN);
        back(s, KeyEvent.ACTION_UP);
        assertTrue(s.isFinishing());
    }

    @Test
    public void bankPageResultOpensResultActivity() {
        XiAnBankPayActivity pay = Robolectric.buildActivity(XiAnBankPayActivity.class,
                new Intent(app, XiAnBankPayActivity.class)).setup().get();
        WebView web = pay.findViewById(R.id.web);
        // The bank page is opened with its parameters in a PLAIN query value.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://sit.m.xacbank.com/XAWBank/toPayee.xa?PLAIN="));
        // The bank's own links open beside the page's bridge; a link to another site does not.
        String own = "https://sit.m.xacbank.com/XAWBank/help.xa";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, own));
        // Both calls return true, but only the bank's own link is loaded, as the last-loaded URL
        // check below shows.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/cards"));
        assertEquals(own, shadowOf(web).getLastLoadedUrl());
        ((XiAnBankPayActivity.DemoJavaScriptInterface) shadowOf(web).getJavascriptInterface("demo"))
                .showWaitPanel("{\"ORDER_NO\":\"011512030092495\",\"BANK_TYPE\":\"01\",\"PAY_STATUS\":\"00\"}");
        // The JSON passed to the bridge's showWaitPanel above starts ResultActivity; ORDER_NO,
        // BANK_TYPE and PAY_STATUS each land in a labelled line, BANK_TYPE in the view with id
        // text_orderAmt.
        ResultActivity r = Robolectric.buildActivity(ResultActivity.class,
                shadowOf(pay).getNextStartedActivity()).setup().get();
        assertEquals("订单号:011512030092495", text(r, R.id.text_orderId));
        assertEquals("银行卡类型:01", text(r, R.id.text_orderAmt));
        assertEquals("交易状态:00", text(r, R.id.text_orderState));
    }

    @Test
    public void leaveCertificateShown_rateAndComplainOpenWithOperator() throws Exception {
        signIn(PHONE, PWD);
        // scanQrcode for ticket XA20001002 gives the batch_no and host_ls that leaveCreate needs.
        JSONObject stop = post("scanQrcode?tkey=" + app.tkey + "&tstamp=0&scan=XA20001002", "").getJSONObject("trans_obj");
        JSONObject reply = post("leaveCreate?tkey=" + app.tkey + "&tstamp=0&batch=" + stop.getLong("batch_no")
                + "&hostls=" + stop.getLong("host_ls"), "");
        // LeaveCF reads the whole leaveCreate reply as a JSON string from the
        // leave_trans.leaveCreateInfo extra.
        LeaveCF cf = Robolectric.buildActivity(LeaveCF.class, new Intent(app, LeaveCF.class)
                .putExtra("leave_trans.leaveCreateInfo", reply.toString())).setup().get();
        assertEquals("陕AB8866(小型车)自助取车", text(cf, R.id.txt_title));
        assertEquals("南门路边停车位", text(cf, R.id.txt_park_name));
        assertEquals("李秀梅", text(cf, R.id.txt_oper_name));
        // The stop duration is shown as hours then minutes, here 0 and 20.
        assertEquals("0时20分", text(cf, R.id.txt_stop_times));
        assertEquals("029-87210002", text(cf, R.id.txt_ts_phone));
        // The leave time depends on the clock, so only its yyyy-MM-dd HH:mm:ss shape is checked.
        assertTrue(text(cf, R.id.txt_leave_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        cf.findViewById(R.id.but_oper_pj).performClick();
        Intent pj = shadowOf(cf).getNextStartedActivity();
        // The rating screen is told through ctrl_type which certificate type its operator details
        // come from.
        assertEquals("LeaveCertificate", pj.getStringExtra("ctrl_type"));
        PlmPj p = Robolectric.buildActivity(PlmPj.class, pj).setup().get();
        assertEquals("李秀梅", text(p, R.id.txt_oper_name));
        assertEquals("OP02", text(p, R.id.txt_oper_id));
        ((RatingBar) p.findViewById(R.id.ratingBar)).setRating(5);
        p.findViewById(R.id.but_commit).performClick();
        // The rating reply arrives later, so the test waits until a dialog with a message view
        // exists before reading it.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
        assertEquals("评价成功", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());

        // The complaint button opens PlmTs with the same ctrl_type and shows the same operator.
        cf.findViewById(R.id.but_oper_ts).performClick();
        Intent ts = shadowOf(cf).getNextStartedActivity();
        assertEquals(PlmTs.class.getName(), ts.getComponent().getClassName());
        assertEquals("LeaveCertificate", ts.getStringExtra("ctrl_type"));
        assertEquals("李秀梅", text(Robolectric.buildActivity(PlmTs.class, ts).setup().get(), R.id.txt_oper_name));
    }

    @Test
    public void replyParsedAndWrittenBack_certificateKeptInFileCache() throws Exception {
        signIn(PHONE, PWD);
        JSONObject reply = post("pushArrival?tkey=" + app.tkey + "&tstamp=0&ls=0", "");
        // The pushArrival reply holds a header plus a trans_obj array of stop certificates, parsed
        // here into info.trans_obj.
        PushParkReturnInfo info = new PushParkReturnInfo(reply);
        // CreateObject writes the parsed fields back; every key the server sent in the first
        // certificate must come back with the same string value.
        JSONObject back = info.CreateObject();
        assertEquals(reply.getString("trans_date"), back.getString("trans_date"));
        JSONObject sent = reply.getJSONArray("trans_obj").getJSONObject(0);
        JSONObject wrote = back.getJSONArray("trans_obj").getJSONObject(0);
        for (Iterator<String> k = sent.keys(); k.hasNext(); ) {
            String key = k.next();
            assertEquals(key, sent.getString(key), wrote.getString(key));
        }
        StopCertificate cf = info.trans_obj.get(0);
        // SaveObject caches the certificate; reloading must give one entry whose JSON equals what
        // CreateObject wrote, and ClearObject then empties the cache.
        cf.SaveObject(app);
        List<StopCertificate> cached = StopCertificate.LoadObjectList(app);
        assertEquals(1, cached.size());
        assertEquals(wrote.toString(), cached.get(0).CreateObject().toString());
        cf.ClearObject(app);
        assertTrue(StopCertificate.LoadObjectList(app).isEmpty());
    }

    @Test
    public void logLinesAppendToTodaysFile() throws Exception {
        TimeZone zone = TimeZone.getDefault(); // a zone where it is now 15 o'clock, 03 in 12-hour time
        // The offset floorMod(15 - utcHour + 9, 24) - 9 stays within GMT-9..GMT+14; at 06 UTC it
        // is floorMod(18, 24) - 9 = +9, so local time is 15, and %+d writes it as GMT+9.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d",
                Math.floorMod(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 9, 24) - 9)));
        try {
            LogControl a = new LogControl(PushService.class, "网络连接成功");
            // start followed by join runs each writer to completion before the next one starts, so
            // the two lines are written in order.
            a.start();
            a.join();
            // The byte array is appended as upper-case hex: {0x02, 0xFF} becomes 02FF.
            LogControl b = new LogControl(SocketControls.class, "发送心跳包", new byte[] {0x02, (byte) 0xFF});
            b.start();
            b.join();
            // The log file sits in the external storage root and is named after today's date, so
            // there is one file per day.
            File f = new File(Environment.getExternalStorageDirectory(),
                    "ralvoMexLog_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
            // Lines end in CRLF; exactly two lines mean the file held nothing before this test.
            String[] lines = new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\r\n");
            assertEquals(2, lines.length);
            // The hour must read 15, or 16 if the hour turned during the test, which rules out the
            // 12-hour reading 03.
            assertTrue(lines[0], lines[0].matches("\\[\\d\\d-\\d\\d-\\d\\d 1[56]:\\d\\d:\\d\\d\\]: PushService 网络连接成功"));
            assertTrue(lines[1], lines[1].endsWith("]: SocketControls 发送心跳包02FF"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void missingAndNullKeys_brokenReplyGives96() throws Exception {
        // A null value and an absent key both read as an empty string or 0.
        StopCertificate cf = new StopCertificate(new JSONObject("{\"host_ls\":null,\"park_name\":null,\"seat_no\":\"B1\"}"));
        assertEquals("", cf.park_name);
        assertEquals("", cf.car_license);
        assertEquals(0, cf.host_ls);
        JSONObject w = cf.CreateObject();
        // On writing, park_name, now empty, is left out, while host_ls is still written as 0.
        assertFalse(w.has("park_name"));
        assertEquals(0, w.getLong("host_ls"));
        assertEquals("B1", w.getString("seat_no"));
        AppJsonResult head = new AppJsonResult("{\"return_code\":null}");
        assertEquals("", head.return_code);
        assertEquals("", head.trans_date);
        // A header whose fields are all empty writes back as an empty object.
        assertEquals(0, head.CreateObject().length());

        // Text that is not JSON yields return_code 96 with a non-empty error message instead of an
        // exception.
        AppJsonResult broken = new AppJsonResult("<html>");
        assertEquals("96", broken.return_code);
        assertFalse(broken.error_mess.isEmpty());
        // A "00" reply without the record it promises.
        leaveCreateInfo noCert = new leaveCreateInfo("{\"return_code\":\"00\",\"is_stop\":\"00\"}");
        // leaveCreateInfo turns a 00 reply that lacks its certificate into 96.
        assertEquals("96", noCert.return_code);
    }

    @Test
    public void parsedSuccessCodeIsSuccess() throws Exception {
        // getString yields a String that is not the "00" literal itself, so this passes only if
        // isSuc compares by content.
        assertTrue(new ResultData(new JSONObject("{\"return_code\":\"00\"}").getString("return_code"), "").isSuc());
    }

    @Test
    public void numbersBeyondIntRangeReadWhole() throws Exception {
        long n = 3000000000L; // a batch, serial or amount past 2^31
        // Every long field is set by hand to 3000000000, which is above the int maximum of
        // 2147483647; arrears_nums stays 0.
        String j = "{\"return_code\":\"00\",\"arrears_nums\":0";
        for (String k : new String[] {"batch_no", "host_ls", "pay_batchno", "pay_hostls", "should_pay",
                "total_arrive", "arrears_pay", "arrears_amount", "pay_should_pay", "pay_amount"}) j += ",\"" + k + "\":" + n;
        j += "}";
        // Each type must keep the full value; a field read as an int would wrap to 3000000000 -
        // 4294967296 = -1294967296.
        LeaveCertificate lc = new LeaveCertificate(j);
        assertEquals(n, lc.batch_no);
        assertEquals(n, lc.host_ls);
        assertEquals(n, new PushServerInfo(j).host_ls);
        PushLeaveCertificate p = new PushLeaveCertificate(j);
        for (long v : new long[] {p.pay_batchno, p.pay_hostls, p.batch_no, p.host_ls, p.should_pay,
                p.total_arrive, p.arrears_pay, p.arrears_amount}) assertEquals(n, v);
        LeaveInfo li = new LeaveInfo(j);
        assertEquals(n, li.pay_should_pay);
        assertEquals(n, li.pay_amount);
        assertEquals(n, li.arrears_amount);
        assertEquals(n, new recoveredCreateInfo(j).arrears_amount);
    }

    @Test
    public void recordsSavedAndLoadedAsThemselves_signInKept() throws Exception {
        signIn(PHONE, PWD);
        // Five record types are cached one after another; each must load back as itself, and none
        // may replace the sign-in record.
        new ArrearsInfo("{\"park_name\":\"南门路边停车位\",\"arrears_pay\":500}").SaveObject(app);
        new recoveredCreateInfo("{\"return_code\":\"00\",\"car_license\":\"陕AB8866\",\"arrears_nums\":1,"
                + "\"arrears_amount\":500,\"arrears_list\":[{\"arrears_pay\":500}]}").SaveObject(app);
        String car = "{\"return_code\":\"00\",\"car_license\":\"陕AB8866\"}";
        new LeaveInfo(car).SaveObject(app);
        new LeaveCertificate(car).SaveObject(app);
        new PushLeaveCertificate(car).SaveObject(app);
        assertEquals("南门路边停车位", ArrearsInfo.LoadObject(app).park_name);
        recoveredCreateInfo rc = recoveredCreateInfo.LoadObject(app);
        assertEquals("陕AB8866", rc.car_license);
        // The nested arrears_list entry is parsed into its own object with arrears_pay 500.
        assertEquals(500, rc.arrears_list.get(0).arrears_pay);
        assertEquals("陕AB8866", LeaveInfo.LoadObject(app).car_license);
        assertEquals(app.tkey, SignRetInfo.LoadObject(app).temp_key); // none of them overwrote the sign-in
        // Clearing the leave certificate must also leave the sign-in record in place.
        new LeaveCertificate().ClearObject(app);
        assertEquals(app.tkey, SignRetInfo.LoadObject(app).temp_key);
    }

    @Test
    public void cachedCertificatesListHighestHostLsFirst() {
        // The certificates are saved out of order; by text the descending order would be "9",
        // "20", "100001", so the expected order 100001, 20, 9 proves a numeric sort on host_ls.
        for (long ls : new long[] {9, 100001, 20}) {
            StopCertificate c = new StopCertificate("{\"park_id\":\"P001\",\"stop_time\":\"20240105083005\"}");
            c.host_ls = ls;
            c.SaveObject(app);
        }
        List<StopCertificate> l = StopCertificate.LoadObjectList(app);
        assertEquals(3, l.size());
        assertEquals(100001, l.get(0).host_ls);
        assertEquals(20, l.get(1).host_ls);
        assertEquals(9, l.get(2).host_ls);
    }

    @Test
    public void selfLeaveListClearDeletesCachedCertificates() {
        new StopCertificate("{\"park_id\":\"P001\",\"stop_time\":\"20240105083005\"}").SaveObject(app);
        // ClearObject on even an empty SelfLeaveList deletes the cached stop certificates.
        new SelfLeaveList("{}").ClearObject(app);
        assertTrue(StopCertificate.LoadObjectList(app).isEmpty());
    }

    @Test
    public void dateChangeRewritesPattern_unparsableGivesEmpty() {
        // 20240105083005 in yyyyMMddHHmmss comes back as 2024-01-05 08:30:05; an empty input
        // cannot be parsed and gives an empty string.
        assertEquals("2024-01-05 08:30:05", FromtObject.DateChange("20240105083005", "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
        assertEquals("", FromtObject.DateChange("", "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"));
    }
}
