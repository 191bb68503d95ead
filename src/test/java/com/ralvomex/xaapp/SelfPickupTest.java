/*
 * Exercises SelfLeave, the list of a signed-in user's parking certificates, and the screens its
 * rows open: rating and complaint, common car, the leave bill, arrears and WeChat payment. Helpers
 * find a laid-out row through the JSON in its hidden txt_cache text, wait for started activities
 * or message dialogs, and call the server with the session key appended. pay() clicks a pay button
 * and rewrites the answer intent WXPayEntryActivity receives, so a payment can be made to succeed
 * or fail. Pending payments sit in app.wx_pay_list, each with its transaction as Key. row() sees
 * only laid-out children, which is why the screen is configured tall.
 */
package com.ralvomex.xaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralvomex.Type.LeaveAdapter;
import com.ralvomex.Type.LeaveCertificate;
import com.ralvomex.Type.StopCertificate;
import com.ralvomex.Type.StopPushAdapter;
import com.ralvomex.xaapp.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXApiStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** SelfLeave (MainActivity's third tab) and the screens its rows open. */
@Config(qualifiers = "h3000dp") // tall enough for every row of the list to be laid out
public class SelfPickupTest extends AppTest {
    /**
     * The SelfLeave under test, set by open() and read by list(), row() and pullDown().
     */
    SelfLeave s;

    /** Opens SelfLeave with the intent of MainActivity's "自助取车" tab. */
    SelfLeave open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab's own content intent is used, so SelfLeave starts with the extras the tab host
        // gives it.
        Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("自助取车")).getContentAsIntent();
        s = Robolectric.buildActivity(SelfLeave.class, tab).setup().get();
        // The list's adapter is only set once the first load finishes, so the tests wait for it
        // before looking at rows.
        waitFor(() -> list().getAdapter() != null);
        return s;
    }

    ListView list() {
        return s.findViewById(R.id.list_show);
    }

    /** The laid-out row whose certificate (kept in txt_cache) contains the text, or null. */
    View row(String part) {
        ListView l = list();
        // Only children currently laid out are searched, so a row outside the visible area reads
        // as missing.
        for (int i = 0; i < l.getChildCount(); i++) {
            View r = l.getChildAt(i);
            // Matching on the cached JSON lets a test pick a row by plate, or by a stop_time
            // fragment when two rows share a plate.
            if (text(r, R.id.txt_cache).contains(part)) return r;
        }
        return null;
    }

    View waitRow(String part) {
        // Polls until the row appears, then looks it up once more for the caller.
        waitFor(() -> row(part) != null);
        return row(part);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The pull-down's end: Robolectric draws no frames, so the spinner's end animation never calls the listener. */
    void pullDown() throws Exception {
        // mListener is the private listener field of SwipeRefreshLayout, read by reflection and
        // called directly.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(s.findViewById(R.id.swip_leave))).onRefresh();
    }

    /** The next started activity of that class (earlier ones of other classes are skipped). */
    Intent started(Class<?> cls) {
        waitFor(() -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            // An intent of another class at the head of the queue is consumed, one per poll, until
            // the wanted class is next.
            if (i != null && !cls.getName().equals(i.getComponent().getClassName())) shadowOf(app).getNextStartedActivity();
            return i != null && cls.getName().equals(i.getComponent().getClassName());
        });
        // The wanted intent is only peeked while polling and is taken off the queue here, so it is
        // never lost mid-poll.
        return shadowOf(app).getNextStartedActivity();
    }

    static <T extends Activity> T build(Class<T> cls, Intent i) {
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Waits for a CustomDialog with that message and returns it. */
    static Dialog dialog(String message) {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // A dialog counts only while it is showing and its message matches exactly, so an
            // earlier dialog with another message is not taken.
            return d != null && d.isShowing() && d.findViewById(R.id.dialog_message) != null
                    && message.equals(text(d.getWindow().getDecorView(), R.id.dialog_message));
        });
        return ShadowDialog.getLatestDialog();
    }

    JSONObject call(String call) throws Exception {
        // Appends the session key and tstamp=0 after ? or &, depending on whether the call already
        // has a query.
        return post(call + (call.contains("?") ? "&" : "?") + "tkey=" + app.tkey + "&tstamp=0", "");
    }

    JSONObject follow(String ticket) throws Exception {
        // Following a ticket through scanQrcode ties its car to this user on the server; the stop
        // certificate comes back from trans_obj.
        return call("scanQrcode?scan=" + ticket).getJSONObject("trans_obj");
    }

    /** Clicks "pay"; WeChat's answer (the stand-in's unpaid one, or made paid here) goes to WXPayEntryActivity. */
    void pay(Activity a, int payButton, boolean paid) {
        a.findViewById(payButton).performClick();
        Intent answer = started(WXPayEntryActivity.class);
        // WeChat answers from its own process: the transaction comes back as a string of its own
        answer.putExtra(WXApiStandIn.EXTRA_TRANSACTION, new String(answer.getStringExtra(WXApiStandIn.EXTRA_TRANSACTION)));
        // errCode 0 marks the answer paid; without it the answer reads as a failed payment, as the
        // failure dialog after the unpaid call shows.
        if (paid) answer.putExtra(WXApiStandIn.EXTRA_ERR_CODE, 0);
        build(WXPayEntryActivity.class, answer);
    }

    @Test
    public void parkedCars_pullDownAddsInStopRows_refushReloads() throws Exception {
        signIn(PHONE, PWD);
        open();
        View r = waitRow("陕AB8866");
        // A title joins the plate, the car type in brackets and the certificate kind.
        assertEquals("陕AB8866(小型车)电子取车凭证", text(r, R.id.txt_title));
        assertEquals("南门路边停车位", text(r, R.id.txt_park_name));
        assertEquals("李秀梅", text(r, R.id.txt_oper_name));
        // The fee shows with two decimals and 元.
        assertEquals("5.00元", text(r, R.id.txt_pay));
        assertFalse(shown(s.findViewById(R.id.no_car_text), R.id.no_car_text));

        pullDown(); // pushArrival, pushStop (the common car 陕A12345 in stop) and pushLeave (a pickup today)
        assertEquals("陕A12345(小型车)在停确认凭证", text(waitRow("陕A12345"), R.id.txt_title));
        // The pickup today starts DeparPushkActivity, and a toast tells the user about it.
        started(DeparPushkActivity.class);
        assertEquals("您有取车消息，请查看", ShadowToast.getTextOfLatestToast());

        follow("XA20001003"); // the server now has a third car for this user
        // The REFUSH broadcast makes SelfLeave reload, which picks up the car just followed and
        // gives three rows.
        app.sendBroadcast(new Intent("com.ralvomex.xaapp.REFUSH"));
        assertEquals("陕AC3579(大型车)电子取车凭证", text(waitRow("陕AC3579"), R.id.txt_title));
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void rateAndComplain_changeOperatorsFigures() throws Exception {
        signIn(PHONE, PWD);
        open();
        waitRow("陕AB8866").findViewById(R.id.but_oper_pj).performClick();
        PlmPj pj = build(PlmPj.class, started(PlmPj.class));
        assertEquals("李秀梅", ((TextView) pj.findViewById(R.id.txt_oper_name)).getText().toString());
        ((RatingBar) pj.findViewById(R.id.ratingBar)).setRating(1);
        pj.findViewById(R.id.but_commit).performClick();
        // Rating and complaint each end in a message dialog; the server then reports OP02's new
        // figures.
        dialog("评价成功");

        row("陕AB8866").findViewById(R.id.but_oper_ts).performClick();
        PlmTs ts = build(PlmTs.class, started(PlmTs.class));
        ((RadioButton) ts.findViewById(R.id.radioButton3)).setChecked(true);
        ts.findViewById(R.id.but_commit).performClick();
        dialog("投诉成功");

        JSONObject cf = call("pushArrival").getJSONArray("trans_obj").getJSONObject(0);
        // (3 + 4 + 4 + 1) / 4 = 3 exactly, so an average over all four ratings gives 3.
        assertEquals(3, cf.getInt("total_rlevel")); // OP02's ratings 3,4,4 and now 1
        assertEquals(1, cf.getInt("total_complaints"));
    }

    @Test
    public void setCommonCar_afterConfirm() throws Exception {
        signIn(PHONE, PWD);
        open();
        waitRow("陕AB8866").findViewById(R.id.but_set_common).performClick();
        // Setting a common car needs the confirm dialog's positive button; commonSearch on the
        // server then lists the plate.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        dialog("已设置为常用车辆");
        assertTrue(call("commonSearch").getJSONArray("common_list").toString().contains("陕AB8866"));
    }

    @Test
    public void leave_billPaidThroughWeChat() throws Exception {
        signIn(PHONE, PWD);
        follow("XA20001001"); // 陕A12345, 95 minutes in 钟楼 (6.00元) and 6.00元 of arrears
        open();
        waitRow("陕A12345").findViewById(R.id.but_leave).performClick();
        LeaveCtrl lc = build(LeaveCtrl.class, started(LeaveCtrl.class));
        // LeaveCtrl's labels are looked up through its window's decor view.
        assertEquals("陕A12345(小型车)自助取车", text(lc.getWindow().getDecorView(), R.id.lc_title));
        assertEquals("停车金额：6.00元", text(lc.getWindow().getDecorView(), R.id.lc_should_pay));
        // The amount to pay is the 6.00元 stop fee plus the 6.00元 of one arrears record, 12.00元.
        assertEquals("缴费金额：12.00元", text(lc.getWindow().getDecorView(), R.id.lc_pay_amount));
        assertEquals("欠费：1笔，累计：6.00元", text(lc.getWindow().getDecorView(), R.id.lc_arrears));

        pay(lc, R.id.lc_but_pay, false); // the stand-in answers unpaid
        dialog("支付失败，请清除微信缓存并重试");
        // A failed payment starts no further screen.
        assertNull(shadowOf(app).peekNextStartedActivity());

        pay(lc, R.id.lc_but_pay, true);
        Intent ok = started(PaySuccessActivity.class);
        // pay_type 3 goes with the leave payment, whose dialog reads 自助取车支付成功; the arrears payment
        // below gives 4.
        assertEquals("3", ok.getStringExtra("pay_type"));
        build(PaySuccessActivity.class, ok);
        assertEquals("自助取车支付成功", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.pay_success_type));
        // LeaveCtrl finishes once the payment succeeds.
        assertTrue(lc.isFinishing());
    }

    @Test
    public void arrears_listPaidThroughWeChat() throws Exception {
        signIn(PHONE, PWD);
        follow("XA20001001");
        open();
        waitRow("陕A12345").findViewById(R.id.but_arrears).performClick();
        ArrearsCtrl ac = build(ArrearsCtrl.class, started(ArrearsCtrl.class));
        // The arrears screen lists the one record, and its entry text starts with the park name
        // and a newline.
        assertEquals("1笔，累计：6.00元", ((TextView) ac.findViewById(R.id.ac_total)).getText().toString());
        ListView l = ac.findViewById(R.id.ac_list);
        assertEquals(1, l.getAdapter().getCount());
        assertTrue(l.getAdapter().getItem(0).toString().startsWith("钟楼地下停车场\n"));

        pay(ac, R.id.ac_but_pay, false);
        dialog("支付失败，请清除微信缓存并重试");
        pay(ac, R.id.ac_but_pay, true);
        Intent ok = started(PaySuccessActivity.class);
        assertEquals("4", ok.getStringExtra("pay_type"));
        // The arrears success intent also names the car.
        assertEquals("陕A12345", ok.getStringExtra("car_license"));
    }

    @Test
    public void noCarText_thenInStopRowHasNoLeaveOrArrearsButtons() throws Exception {
        signIn("13900139002", "xian8888"); // follows no car; its common car 陕AE2468 is parked
        open();
        // With no followed car the list is empty and the no-car text shows until a pull-down
        // brings in the common car's in-stop row.
        assertEquals(0, list().getAdapter().getCount());
        assertTrue(shown(s.findViewById(R.id.no_car_text), R.id.no_car_text));

        pullDown();
        View r = waitRow("陕AE2468");
        assertFalse(shown(s.findViewById(R.id.no_car_text), R.id.no_car_text));
        assertTrue(shown(r, R.id.linearLayout14y) && shown(r, R.id.linearLayout14s));
        assertTrue(shown(r, R.id.linearLayout25)); // its arrears are listed, but not payable from here
        // The in-stop row lists its sections but offers neither the leave button nor the arrears
        // button.
        assertFalse(shown(r, R.id.but_arrears) || shown(r, R.id.but_leave));
    }

    @Test
    public void leave_notOnlineTodayOrEarlier_andNothingToPay() throws Exception {
        signIn(PHONE, PWD);
        StopCertificate cf = new StopCertificate(follow("XA20001004")); // 陕AE2468: is_leave "0"
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        cf.stop_time = now; // its certificate as of a stop today (the server's own is 45 minutes old)
        // The same car is saved twice with different stop_time values, giving two cached copies.
        cf.SaveObject(app);
        cf.stop_time = "20240102030405"; // and one kept from an earlier day
        cf.SaveObject(app);
        open();
        // The two saved copies appear as rows of their own, four in all.
        assertEquals(4, list().getAdapter().getCount());

        // The copy from an earlier day is refused with a toast and removed from both the list and
        // the cache.
        waitRow("\"stop_time\":\"2024").findViewById(R.id.but_leave).performClick();
        assertEquals("该车辆暂不能在线取车", ShadowToast.getTextOfLatestToast());
        // The removal follows the toast, so the test waits for the row to go.
        waitFor(() -> row("\"stop_time\":\"2024") == null);
        assertEquals(3, StopCertificate.LoadObjectList(app).size());
        // The remaining rows are rebuilt after the removal, each with its own sections.
        assertTrue(shown(row("陕AB8866"), R.id.linearLayout23)); // its prepayment still shows on the rebound rows

        ShadowToast.reset();
        // Today's copy is refused as well but stays listed.
        row(now).findViewById(R.id.but_leave).performClick();
        assertEquals("该车辆暂不能在线取车", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list().getAdapter().getCount()); // today's stays

        row("陕AB8866").findViewById(R.id.but_leave).performClick(); // free minutes, prepaid: leaves at once
        waitFor(() -> "车辆已取走".equals(ShadowToast.getTextOfLatestToast()));
        // The pickup opens LeaveCF, removes the car from the list and the cache, and the server
        // stops reporting it as parked.
        LeaveCF left = build(LeaveCF.class, started(LeaveCF.class)); // its pickup certificate
        assertEquals("陕AB8866(小型车)自助取车", text(left.getWindow().getDecorView(), R.id.txt_title));
        waitFor(() -> row("陕AB8866") == null);
        assertEquals(2, StopCertificate.LoadObjectList(app).size());
        assertFalse(call("pushArrival").toString().contains("陕AB8866"));
        View r = row("陕AE2468");
        assertTrue(shown(r, R.id.linearLayout25) && shown(r, R.id.but_leave) && !shown(r, R.id.linearLayout23));
    }

    @Test
    public void longPrepayHidesPayRows_settledArrearsHideArrearsRows() throws Exception {
        signIn(PHONE, PWD);
        // A server certificate is cached again as one from an earlier day, with an eleven-digit
        // prepaid amount and one 5.00元 arrears record.
        StopCertificate kept = new StopCertificate(call("pushArrival").getJSONArray("trans_obj").getJSONObject(0));
        kept.stop_time = "20240102030405"; // kept from an earlier day, when it showed arrears
        kept.pre_payamount = "12345678901";
        kept.arrears_nums = 1;
        kept.arrears_amount = 500;
        kept.SaveObject(app);
        open();
        // The row is found by its 2024 stop time, because the server's copy of the same car is
        // also listed.
        View r = waitRow("\"stop_time\":\"2024");
        // The long prepaid amount hides both pay sections, while the cached arrears still read 1笔
        // 5.00元.
        assertFalse(shown(r, R.id.linearLayout23) || shown(r, R.id.linearLayout24));
        assertEquals("1笔，累计：5.00元", text(r, R.id.txt_arrears));

        r.findViewById(R.id.but_arrears).performClick(); // recoveredCreate: nothing left to pay
        dialog("该车的欠费信息已经处理");
        // Once the server reports the arrears as settled, both arrears sections hide and every
        // cached certificate's arrears count becomes 0.
        assertFalse(shown(r, R.id.linearLayout25) || shown(r, R.id.linearLayout26));
        for (StopCertificate c : StopCertificate.LoadObjectList(app)) assertEquals(0, c.arrears_nums);
    }

    @Test
    public void recycledRowsShowTheirOwnSections() {
        // A bare Activity is enough to inflate adapter rows without SelfLeave.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Row 0 has neither prepayment nor arrears and row 1 has both; drawing row 1 into row 0's
        // view checks that sections hidden for row 0 are shown again.
        StopPushAdapter sp = new StopPushAdapter(a, null, Arrays.asList(new StopCertificate("{}"),
                new StopCertificate("{\"pre_payamount\":\"500\",\"arrears_nums\":1}")));
        View r = sp.getView(1, sp.getView(0, null, null), null); // the row of a car with nothing prepaid or owed
        assertTrue(shown(r, R.id.linearLayout23) && shown(r, R.id.linearLayout24)
                && shown(r, R.id.linearLayout25) && shown(r, R.id.linearLayout26));

        FrameLayout row = new FrameLayout(a); // a pickup card with the hidden JSON text the adapter fills
        View.inflate(a, R.layout.activity_leave_cf, row);
        TextView cache = new TextView(a);
        cache.setId(R.id.txt_cache);
        row.addView(cache);
        ImageView photo = row.findViewById(R.id.img_oper_url);
        photo.setImageResource(R.drawable.ic_back); // the previous certificate's operator photo
        photo.setTag("http://127.0.0.1/oper.png");
        LeaveCertificate none = new LeaveCertificate("{}");
        none.oper_url = new String(""); // no URL, as a string of its own rather than the "" constant
        // LeaveAdapter refills the recycled card for a certificate without an operator photo URL;
        // the old image and the tag holding its URL must both be cleared.
        new LeaveAdapter(a, R.layout.activity_leave_cf, null, Arrays.asList(none)).getView(0, row, null);
        assertNull(photo.getDrawable());
        assertNull(photo.getTag());
    }

    /** LeaveCtrl with the bill of 陕A12345, signed in as its owner. */
    LeaveCtrl billed() throws Exception {
        signIn(PHONE, PWD);
        JSONObject cf = follow("XA20001001");
        // leaveCreate with the ticket's batch_no and host_ls returns the bill that LeaveCtrl reads
        // from its extra.
        JSONObject bill = call("leaveCreate?batch=" + cf.getLong("batch_no") + "&hostls=" + cf.getLong("host_ls"));
        return build(LeaveCtrl.class, new Intent().putExtra("leave_trans.leaveCreateInfo", bill.toString()));
    }

    @Test
    public void wxAnswerGivenAgain_reachesNoOtherPayment() throws Exception {
        LeaveCtrl lc = billed();
        lc.findViewById(R.id.lc_but_pay).performClick();
        Intent first = started(WXPayEntryActivity.class);
        // The first answer arrives unpaid and shows the failure dialog.
        build(WXPayEntryActivity.class, first);
        // It is dismissed, so the later check sees whether any new dialog is showing.
        dialog("支付失败，请清除微信缓存并重试").dismiss();
        lc.findViewById(R.id.lc_but_pay).performClick(); // a second try waits for its own answer
        started(WXPayEntryActivity.class);
        build(WXPayEntryActivity.class, first); // the first answer once more, as when its screen is reopened
        // After the looper runs, no dialog is showing and wx_pay_list still holds one entry, so
        // the stale answer neither settled nor failed the second payment.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, app.wx_pay_list.size());
    }

    @Test
    public void wxAnswerOfAnotherType_showsItsMessage() throws Exception {
        LeaveCtrl lc = billed();
        lc.findViewById(R.id.lc_but_pay).performClick();
        started(WXPayEntryActivity.class);
        // WXPayEntryActivity is built with an empty intent and fed a response directly through
        // onResp.
        WXPayEntryActivity entry = build(WXPayEntryActivity.class, new Intent());
        // An anonymous BaseResp whose type is 1 and whose errCode keeps its default.
        BaseResp resp = new BaseResp() {
            public int getType() {
                return 1;
            }
        };
        // The transaction is the Key of the one pending payment, so the answer does match it.
        resp.transaction = app.wx_pay_list.get(0).Key;
        entry.onResp(resp); // errCode 0, but not a payment's answer
        dialog("支付成功，请已收到取车电子凭证为准");
        // The message dialog shows, but no PaySuccessActivity is started.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
