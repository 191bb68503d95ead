/*
 * Robolectric tests that sign in as the second account and drive the common-car settings screen
 * and the parking history screen through clicks, touch gestures and dialogs. Results are checked
 * against replies fetched directly from the test server with post. The fields h, p and l hold the
 * history activity, its pull-to-refresh list and the inner ListView. openHistory sets them, so
 * pull, rows, chooseMonth and openItem must run only after it, or after a test rebuilds them by
 * hand. Each step that starts network work is followed by waitFor on a visible result, because the
 * replies arrive asynchronously.
 */
package com.ralvomex.xaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

/** Common cars (SettingActivity) and history (HistoryParkingActivity). */
public class HistoryCommonTest extends AppTest {
    /**
     * Credentials of the account whose data has two common cars and several pages of parking
     * records; PHONE and PWD from AppTest belong to another account.
     */
    static final String PHONE2 = "13900139002", PWD2 = "xian8888";
    /**
     * Null until openHistory sets them; the last test also reassigns all three by hand after
     * stopping the server.
     */
    HistoryParkingActivity h;
    PullToRefreshListView p;
    ListView l;

    /**
     * Cancelling a car goes through a confirm dialog and then a result dialog. A refusal from the
     * server leaves the row where it is.
     */
    @Test
    public void commonCars_cancelRemovesRow_refusedCancelShowsMessage() throws Exception {
        signIn(PHONE2, PWD2);
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView l = s.findViewById(R.id.setting_listview);
        // This account starts with two common cars, so the empty-state view must be hidden.
        waitFor(() -> l.getChildCount() == 2);
        assertEquals(View.GONE, s.findViewById(R.id.setting_non_car).getVisibility());
        assertEquals("陕AE2468(小型车)", text(l.getChildAt(0), R.id.common_item_car));
        l.getChildAt(0).findViewById(R.id.common_item_exit).performClick();
        assertEquals("确认取消常用车辆陕AE2468吗?", text(dialog(), R.id.dialog_message));
        dialog().findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> "已取消绑定常用车辆".equals(text(dialog(), R.id.dialog_message)));
        // While the success message is still showing, the adapter keeps both entries; the row goes
        // only after the result dialog's positive button is pressed.
        assertEquals(2, l.getAdapter().getCount());
        dialog().findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> l.getChildCount() == 1);
        assertEquals("陕AG9753(小型车)", text(l.getChildAt(0), R.id.common_item_car));
        // The server agrees that one common car is left.
        assertEquals(1, post("commonSearch?tkey=" + app.tkey + "&tstamp=0", "").getJSONArray("common_list").length());

        // another device has cancelled the car meanwhile: the server refuses and the row stays
        post("commonCancel?tkey=" + app.tkey + "&tstamp=0&car=%E9%99%95AG9753&cty=01", "");
        // Row 0 is now the car that was just cancelled behind the screen's back, so this cancel is
        // refused.
        l.getChildAt(0).findViewById(R.id.common_item_exit).performClick();
        dialog().findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> "该车辆不是您的常用车".equals(text(dialog(), R.id.dialog_message)));
        assertEquals(1, l.getAdapter().getCount());

        // A fresh screen built after both cars are gone shows the empty-state view once its
        // adapter is set.
        SettingActivity none = Robolectric.buildActivity(SettingActivity.class).setup().get();
        waitFor(() -> ((ListView) none.findViewById(R.id.setting_listview)).getAdapter() != null);
        assertEquals(View.VISIBLE, none.findViewById(R.id.setting_non_car).getVisibility());
    }

    /**
     * Pages through all records, narrows the list to the current month, then rates and complains
     * on that month's first record and checks the counters the server keeps.
     */
    @Test
    public void history_fromMenu_pagesMonthAndTodaysRecordRatedAndComplained() throws Exception {
        openHistory();
        assertEquals(10, rows());
        pull(-1); // records 11 on, none of page 1 again
        assertEquals(records("").getInt("total_item") - 10, rows());
        // Pulling down at the top reloads page 1, giving ten rows again.
        pull(1);
        assertEquals(10, rows());

        // yyyyMM is also the form records() sends as st; it is split into year and month to build
        // the expected label.
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        chooseMonth(0);
        assertEquals(month.substring(0, 4) + "年 " + month.substring(4) + "月停车记录", text(h, R.id.history_log));
        // At most one page, 10 rows, of the month's records is shown.
        assertEquals(Math.min(10, records(month).getInt("total_item")), rows());

        JSONObject today = records(month).getJSONArray("tran_list").getJSONObject(0);
        // Position 1 is the first record because position 0 is the pull-to-refresh header, so
        // openItem(1) matches tran_list index 0.
        HistoryItemActivity item = openItem(1);
        assertEquals("陕AG9753(小型车)停取车明细", text(item, R.id.txt_title));
        assertEquals(today.getString("park_name"), text(item, R.id.txt_park_name));
        item.findViewById(R.id.but_oper_pj).performClick();
        // The rating screen is built from the intent that the detail screen started; A0101 is the
        // operator code expected on it.
        DeparkPj pj = Robolectric.buildActivity(DeparkPj.class, shadowOf(item).getNextStartedActivity()).setup().get();
        assertEquals("A0101", text(pj, R.id.txt_oper_code));
        pj.findViewById(R.id.but_commit).performClick();
        waitFor(() -> "评价成功".equals(text(dialog(), R.id.dialog_message)));
        item.findViewById(R.id.but_oper_ts).performClick();
        DeparkTs ts = Robolectric.buildActivity(DeparkTs.class, shadowOf(item).getNextStartedActivity()).setup().get();
        ts.findViewById(R.id.but_commit).performClick();
        waitFor(() -> "投诉成功".equals(text(dialog(), R.id.dialog_message)));
        // Fetched again after both submissions, so the counters reflect the rating and the
        // complaint.
        JSONObject after = records(month).getJSONArray("tran_list").getJSONObject(0);
        assertEquals(4, after.getInt("total_rlevel")); // ratings 5,4,5,4 and now 1
        assertEquals(today.getInt("total_complaints") + 1, after.getInt("total_complaints"));
    }

    /**
     * Paging past the end raises the no-more-data toast, and a month choice stays in force for
     * later reloads and pulls.
     */
    @Test
    public void lastPageSaysNoMore_monthChoiceKeptForReloadAndPaging() throws Exception {
        openHistory();
        pull(-1);
        pull(-1);
        assertEquals("没有数据加载了", ShadowToast.getTextOfLatestToast());
        // Two pages: the first pull already showed total_item - 10 rows, and the second found
        // nothing more, so the list holds one page at a time with 6 rows on the last.
        assertEquals(6, rows());

        chooseMonth(-24); // no records then
        assertEquals(0, rows());
        // The reload keeps the chosen empty month instead of returning to all records.
        pull(1);
        assertEquals(0, rows());
        // Cleared so the next assertion sees a toast raised by this pull, not the earlier one.
        ShadowToast.reset();
        pull(-1);
        assertEquals("没有数据加载了", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The second record opens its own details, and its rate and complaint buttons are hidden.
     */
    @Test
    public void olderRecord_opensItsOwnDetails_withoutRatingButtons() throws Exception {
        openHistory();
        JSONObject second = records("").getJSONArray("tran_list").getJSONObject(1);
        HistoryItemActivity item = openItem(2);
        // depark_time holds digits only, so '-', ' ' and ':' are stripped from the shown time
        // before comparing.
        assertEquals(second.getString("depark_time"), text(item, R.id.txt_leave_time).replaceAll("[- :]", ""));
        assertEquals(View.GONE, item.findViewById(R.id.but_oper_pj).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.but_oper_ts).getVisibility());
    }

    /**
     * After the key is refused, pull up, pull down and a confirmed date choice all fail, yet the
     * rows already shown stay and still open. A screen whose first load fails still finishes a
     * pull-up refresh.
     */
    @Test
    public void refusedReloads_keepShownRecordsOpenable_pullUpAfterFailedFirstLoad() throws Exception {
        openHistory();
        String first = records("").getJSONArray("tran_list").getJSONObject(0).getString("park_name");
        post("SignOut?tkey=" + app.tkey + "&tstamp=0", ""); // signed out elsewhere: the key is refused
        pull(-1);
        pull(1);
        // A confirmed date choice is refused in the same way, and the expired-login dialog
        // follows.
        h.findViewById(R.id.history_date).performClick();
        ((DoubleDatePickerDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "登录已失效，请重新登录".equals(text(dialog(), R.id.dialog_message)));
        // The ten rows loaded before the refusals are still there.
        assertEquals(10, rows());
        assertEquals(first, text(openItem(1), R.id.txt_park_name));

        server.stop(); // no network when the screen opens
        // Rebuilt directly, so the screen's first load goes to the stopped server.
        h = Robolectric.buildActivity(HistoryParkingActivity.class).setup().get();
        p = h.findViewById(R.id.pull_refresh_list);
        l = p.getRefreshableView();
        // text() returns null when the latest dialog has no message view, hence the null check
        // before startsWith.
        waitFor(() -> text(dialog(), R.id.dialog_message) != null && text(dialog(), R.id.dialog_message).startsWith("网络故障"));
        // pull() skips setSelection when no adapter was ever set; the refresh still ends with the
        // no-more-data toast.
        pull(-1);
        assertEquals("没有数据加载了", ShadowToast.getTextOfLatestToast());
    }

    /** Signed in as the user with records, from the sliding menu's history entry. */
    void openHistory() throws Exception {
        // Sign-in comes first so that the history screen's first load sends a current tkey.
        signIn(PHONE2, PWD2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.title_btn_cfg).performClick();
        main.findViewById(R.id.sliding_lin_history).performClick();
        // Built from the intent the menu entry started, so the screen receives the same extras as
        // in the app.
        h = Robolectric.buildActivity(HistoryParkingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        p = h.findViewById(R.id.pull_refresh_list);
        l = p.getRefreshableView();
        // The adapter appears once the first load has arrived; rows() and pull() depend on it.
        waitFor(() -> l.getAdapter() != null);
    }

    JSONObject records(String st) throws Exception {
        // A direct server query for comparison; st is a yyyyMM month, or empty for no month
        // filter.
        return post("recordSearch?tkey=" + app.tkey + "&tstamp=0&fi=1&st=" + st, "");
    }

    /** Rows of records: the list's count less the pull-to-refresh header and footer. */
    int rows() {
        // For example, 12 adapter entries with one header and one footer give 10 rows.
        return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    /** Pulls the list down (1) at its top or up (-1) at its end, and waits for the refresh to finish. */
    void pull(int dir) {
        // The library starts a pull only when the list sits at the matching edge. Pulling up
        // therefore selects entry count - 2, near the end, and pulling down selects entry 0.
        if (l.getAdapter() != null) l.setSelection(dir < 0 ? l.getAdapter().getCount() - 2 : 0);
        // Lets the layout from setSelection run before the gesture starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // The drag starts at the centre and moves in ten 30-pixel steps, ending 300 pixels away; a
        // positive dir moves the finger down. Every event shares the timestamp t.
        float x = p.getWidth() / 2f, y = p.getHeight() / 2f;
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dir * 30 * i, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + dir * 300, 0));
        // Fails straight away if the gesture did not start a refresh, instead of waiting for a
        // state that cannot come.
        assertTrue(p.isRefreshing());
        waitFor(() -> !p.isRefreshing());
    }

    /** The date button's picker, moved by months from today, confirmed. */
    void chooseMonth(int months) {
        h.findViewById(R.id.history_date).performClick();
        // The date button opens a DoubleDatePickerDialog; it is the latest dialog shown.
        DoubleDatePickerDialog d = (DoubleDatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, months);
        ((DatePicker) d.findViewById(R.id.datePickerStart)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String label = new SimpleDateFormat("yyyy年 MM月停车记录").format(c.getTime());
        // Done when the label names the chosen month and the picker has closed.
        waitFor(() -> label.equals(text(h, R.id.history_log)) && !dialog().isShowing());
    }

    HistoryItemActivity openItem(int position) {
        // getChildAt counts from the first visible position, so the adapter position is shifted by
        // it. The position includes the header row.
        l.performItemClick(l.getChildAt(position - l.getFirstVisiblePosition()), position, position);
        // The detail screen is built from the intent that the item click started.
        Intent i = shadowOf(h).getNextStartedActivity();
        return Robolectric.buildActivity(HistoryItemActivity.class, i).setup().get();
    }

    static Dialog dialog() {
        // The most recently shown dialog, which may already be dismissed; null before any dialog
        // has been shown.
        return ShadowDialog.getLatestDialog();
    }

    static String text(View v, int id) {
        TextView t = v.findViewById(id);
        // Null when no view under v has that id, so callers can poll before a dialog's layout
        // exists.
        return t == null ? null : t.getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(Dialog d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }
}
