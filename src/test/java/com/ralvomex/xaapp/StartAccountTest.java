/*
 * Drives the account screens under Robolectric, end to end against a local server: app start with
 * an already activated device, version upgrade, log-in, registration, forgotten and changed
 * password, sign-out, and refused or failed requests. Each test opens activities with `open`,
 * fills fields with `type` and presses views with `click`. Each launch the app makes is then taken
 * from the application's started-activity queue by `started`, so those calls must follow the order
 * in which the app starts screens. State shared between the screens and checked here is
 * `app.phone`, `app.tkey`, the `SignRetInfo` cache and the device id in the "Devicid" preferences.
 */
package com.ralvomex.xaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralvomex.Service.PushService;
import com.ralvomex.Type.ActivationInfo;
import com.ralvomex.Type.SignRetInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;

import parkserver.ParkServer;

/** Start, upgrade, log in, register, forgotten and changed password, sign out. */
public class StartAccountTest extends AppTest {
    /**
     * The registration tests use this number, which differs from `PHONE`; the input-check test
     * ends by asserting that no code was ever issued for it.
     */
    static final String NEW_PHONE = "13700137003";

    @Test
    public void start_signsInStartsPushAndOpensMain() throws Exception {
        // Activates `PHONE` with the server before start-up, so the Sign that `InitFrom` sends
        // succeeds.
        bind(PHONE, PWD);
        Robolectric.buildActivity(InitFrom.class).setup();
        Intent main = started(MainActivity.class);
        assertPushStarted();
        assertEquals(PHONE, app.phone);
        // The stored device id must equal the 16 characters at positions 8 to 23 of the session
        // key.
        assertEquals(app.tkey.substring(8, 24), deviceId());
        assertEquals(app.tkey, SignRetInfo.LoadObject(app).temp_key);
        // An empty "urlapk" extra means no update is offered; the upgrade test gets a server URL
        // here instead.
        assertEquals("", main.getStringExtra("urlapk"));

        MainActivity m = open(MainActivity.class, main);
        assertEquals("停车导航", m.getTabHost().getCurrentTabTag());
        assertEquals(PHONE, text(m, R.id.sliding_icon_phone_text));
        click(m, R.id.title_btn_cfg);
        assertTrue(m.menu.isMenuShowing());
        // While signed in, the menu's log-in item opens `SignOut` rather than a log-in screen.
        click(m, R.id.sliding_lin_login);
        started(SignOut.class);
    }

    @Test
    public void upgrade_sign10OffersUpdateAndQueuesDownload() throws Exception {
        // The app reports version "1.0" (see the change-password test), so "1.1" counts as newer.
        server.setLatestVersion("1.1");
        bind(PHONE, PWD);
        Robolectric.buildActivity(InitFrom.class).setup();
        Intent main = started(MainActivity.class);
        assertPushStarted();
        assertEquals(app.tkey, SignRetInfo.LoadObject(app).temp_key);
        String url = main.getStringExtra("urlapk");
        assertTrue(url, url.startsWith(app.getString(R.string.server_url)));

        open(MainActivity.class, main);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有新版本更新", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download reference is stored under the preference key "refernece" once the download
        // is queued.
        waitFor(() -> app.getSharedPreferences("downloadcomplete", 0).contains("refernece"));
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long ref = app.getSharedPreferences("downloadcomplete", 0).getLong("refernece", -1);
        // The request queued under that reference must point at the URL from the "urlapk" extra.
        assertEquals(Uri.parse(url), shadowOf(shadowOf(dm).getRequest(ref)).getUri());
        assertEquals("开始下载....", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void login_activatesThenSignsAndOpensMain() throws Exception {
        logIn(PHONE, PWD);
        assertPushStarted();
        assertEquals(PHONE, app.phone);
        assertEquals(app.tkey.substring(8, 24), deviceId());
    }

    @Test
    public void register_codeCountdownActivationWithCodeThenSign() throws Exception {
        RegisterFrom r = open(RegisterFrom.class, null);
        type(r, R.id.txt_user, NEW_PHONE);
        click(r, R.id.getcard);
        TextView getcard = r.findViewById(R.id.getcard);
        // While the countdown runs, the button stays disabled and its text ends with "后重新获取".
        waitFor(() -> !getcard.isEnabled());
        assertTrue(getcard.getText().toString().endsWith("后重新获取"));
        // Advancing the main looper by 60 seconds ends the countdown, so the button is enabled and
        // reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(getcard.isEnabled());
        assertEquals("获取验证码", getcard.getText().toString());

        type(r, R.id.txt_pwd, "reg12345");
        type(r, R.id.txt_pwd_confirm, "reg12345");
        // The code goes into the field with id `txt_email`; `lastCode` returns what the server
        // last issued for this number under kind "01".
        type(r, R.id.txt_email, server.lastCode(NEW_PHONE, "01"));
        click(r, R.id.but_commit);
        started(MainActivity.class);
        assertPushStarted();
        assertEquals(NEW_PHONE, app.phone);
        assertEquals(app.tkey, SignRetInfo.LoadObject(app).temp_key);
    }

    @Test
    public void forgottenPassword_codeResetKeyNewPasswordThenLogIn() throws Exception {
        SignFrom s = open(SignFrom.class, null);
        click(s, R.id.but_forgetpsw);
        Intent vi = started(VerifyCodeActivity.class);
        // The "type" extra chooses the `VerifyCodeActivity` mode: "forget" here and "change" in
        // the change-password test.
        assertEquals("forget", vi.getStringExtra("type"));
        VerifyCodeActivity v = open(VerifyCodeActivity.class, vi);
        type(v, R.id.txt_user, PHONE);
        askCode(v);
        type(v, R.id.txt_ver2, server.lastCode(PHONE, "11"));
        click(v, R.id.but_next);

        Intent ni = started(SetNewPswActivity.class);
        SetNewPswActivity n = open(SetNewPswActivity.class, ni);
        // In forget mode the `linearLayout4` block is hidden; in change mode it is shown and the
        // old password is typed.
        assertEquals(View.GONE, n.findViewById(R.id.linearLayout4).getVisibility());
        assertEquals(PHONE, text(n, R.id.txt_user));
        type(n, R.id.txt_pwd_new, "newpark99");
        type(n, R.id.txt_pwd_new_confirm, "newpark99");
        click(n, R.id.but_com);
        started(SignFrom.class);

        // Logging in with the new password shows that the reset reached the server.
        logIn(PHONE, "newpark99");
        assertEquals(PHONE, app.phone);
    }

    @Test
    public void changePassword_fromAccountWithCodeAndOldPassword() throws Exception {
        signIn(PHONE, PWD);
        SignOut so = open(SignOut.class, null);
        assertEquals(PHONE, text(so, R.id.common_phonenumber));
        assertEquals("1.0", text(so, R.id.pakeage_number));
        click(so, R.id.but_change);
        Intent vi = started(VerifyCodeActivity.class);
        assertEquals("change", vi.getStringExtra("type"));
        VerifyCodeActivity v = open(VerifyCodeActivity.class, vi);
        // In change mode the phone field is disabled because the number comes from the signed-in
        // account.
        assertFalse(v.findViewById(R.id.txt_user).isEnabled());
        askCode(v);
        type(v, R.id.txt_ver2, server.lastCode(PHONE, "02"));
        click(v, R.id.but_next);

        SetNewPswActivity n = open(SetNewPswActivity.class, started(SetNewPswActivity.class));
        assertEquals(View.VISIBLE, n.findViewById(R.id.linearLayout4).getVisibility());
        type(n, R.id.txt_pwd_old, PWD);
        type(n, R.id.txt_pwd_new, "change777");
        type(n, R.id.txt_pwd_new_confirm, "change777");
        click(n, R.id.but_com);
        started(SignFrom.class);
        // Changing the password signs the user out locally.
        assertEquals("", app.tkey);
        // A direct Activation with the new password returns "00", so the server holds the change.
        assertEquals("00", post("Activation", activation(PHONE, "change777")).getString("return_code"));
    }

    @Test
    public void signOut_confirmThenServerAndLocalSignInCleared() throws Exception {
        signIn(PHONE, PWD);
        SignOut so = open(SignOut.class, null);
        click(so, R.id.sign_out_btn);
        assertEquals("确认退出登录吗?", message());
        click(ShadowDialog.getLatestDialog(), R.id.dialog_positive);
        // The second dialog appears only after the sign-out request has returned.
        waitFor(() -> "已退出登录".equals(message()));
        assertEquals("", app.tkey);
        assertEquals("", app.phone);
        assertNull(SignRetInfo.LoadObject(app).temp_key);
        // The server's Sign for this device now returns "06". The refused-activation test also
        // expects "06" when no one has signed in.
        assertEquals("06", sign().getString("return_code"));
        // Confirming the result dialog opens `MainActivity`.
        click(ShadowDialog.getLatestDialog(), R.id.dialog_positive);
        started(MainActivity.class);
    }

    /** Sign's other codes: an unknown device is not signed in, the cache goes, MainActivity opens. */
    @Test
    public void sign_otherCode_clearsCacheAndOpensMainUnsigned() throws Exception {
        // Seeds a cached session with key "k" and skips `bind`, so the Sign at start-up does not
        // return "00".
        new SignRetInfo("{\"return_code\":\"00\",\"temp_key\":\"k\",\"phone\":\"" + PHONE + "\"}").SaveObject(app);
        app.tkey = "k";
        Robolectric.buildActivity(InitFrom.class).setup();
        Intent main = started(MainActivity.class);
        // No service is started, so push stays off.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", app.tkey);
        assertNull(SignRetInfo.LoadObject(app).return_code);
        // The device id stays `DEVICE` and is not derived from a session key.
        assertEquals(DEVICE, deviceId());
        MainActivity m = open(MainActivity.class, main);
        // When no one is signed in, the menu shows "登陆" where the phone number would be.
        assertEquals("登陆", text(m, R.id.sliding_icon_phone_text));
    }

    /** A refused Activation (log in or register) shows the server's message and signs nothing in. */
    @Test
    public void activationFailure_keepsUserOut() throws Exception {
        SignFrom s = open(SignFrom.class, null);
        type(s, R.id.txt_user, PHONE);
        type(s, R.id.txt_pwd, "wrong999");
        click(s, R.id.but_logon);
        waitFor(() -> "手机号或密码错误".equals(message()));

        RegisterFrom r = open(RegisterFrom.class, null);
        type(r, R.id.txt_user, NEW_PHONE);
        type(r, R.id.txt_pwd, "reg12345");
        type(r, R.id.txt_pwd_confirm, "reg12345");
        type(r, R.id.txt_email, "000000");
        click(r, R.id.but_commit);
        waitFor(() -> "验证码错误或已失效".equals(message()));

        // `peek` leaves the queues untouched; null means neither log-in nor registration started a
        // screen or service.
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals("", app.tkey);
        assertEquals("06", sign().getString("return_code"));
    }

    /** The server answers an error with no body: the log-in ends in the network-error dialog. */
    @Test
    public void login_errorWithoutBody_showsNetworkError() throws Exception {
        // Frees the server's port so the stub below can bind the address the app calls.
        server.stop();
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", ParkServer.HTTP_PORT), 0);
        // Answers every path with 503 and a length of -1, which sends headers with no body.
        down.createContext("/", x -> { x.sendResponseHeaders(503, -1); x.close(); });
        down.start();
        try {
            SignFrom s = open(SignFrom.class, null);
            type(s, R.id.txt_user, PHONE);
            type(s, R.id.txt_pwd, PWD);
            click(s, R.id.but_logon);
            // The error dialog includes the HTTP status in its message.
            waitFor(() -> "网络故障，错误码503".equals(message()));
        } finally {
            // Runs even when the wait fails, so the port is released.
            down.stop(0);
        }
    }

    /** Each screen's own input checks, where they differ; none sends a request. */
    @Test
    public void screensRefuseBadInput() {
        SignFrom s = open(SignFrom.class, null);
        click(s, R.id.but_logon);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        // The number has eleven digits yet is refused, so the check looks at more than the length.
        type(s, R.id.txt_user, "12800138001");
        click(s, R.id.but_logon);
        assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
        type(s, R.id.txt_user, PHONE);
        type(s, R.id.txt_pwd, "12345");
        click(s, R.id.but_logon);
        // A short password is reported as an error on the field, not as a toast.
        assertEquals("请输入正确位数的密码", ((TextView) s.findViewById(R.id.txt_pwd)).getError().toString());

        RegisterFrom r = open(RegisterFrom.class, null);
        click(r, R.id.but_commit);
        assertEquals("用户名不能为空", ((TextView) r.findViewById(R.id.txt_user)).getError().toString());
        // Ten digits are refused when a code is requested.
        type(r, R.id.txt_user, "1370013700");
        click(r, R.id.getcard);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(r, R.id.txt_user, NEW_PHONE);
        type(r, R.id.txt_pwd, "1234567");
        type(r, R.id.txt_pwd_confirm, "1234567");
        click(r, R.id.but_commit);
        assertEquals("密码至少8位", ShadowToast.getTextOfLatestToast());
        type(r, R.id.txt_pwd, "12345678");
        type(r, R.id.txt_pwd_confirm, "12345679");
        click(r, R.id.but_commit);
        assertEquals("重复输入密码不正确", ShadowToast.getTextOfLatestToast());
        type(r, R.id.txt_pwd_confirm, "12345678");
        type(r, R.id.txt_email, "12345");
        click(r, R.id.but_commit);
        assertEquals("验证码为6位", ShadowToast.getTextOfLatestToast());

        // No dialog was shown and no code was issued, so none of these checks sent a request.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(server.lastCode(NEW_PHONE, "01"));
    }

    // ---- helpers

    private void logIn(String phone, String pwd) {
        SignFrom s = open(SignFrom.class, null);
        type(s, R.id.txt_user, phone);
        type(s, R.id.txt_pwd, pwd);
        click(s, R.id.but_logon);
        started(MainActivity.class);
        // The session key in memory must match the one cached by `SignRetInfo`.
        assertEquals(app.tkey, SignRetInfo.LoadObject(app).temp_key);
    }

    /** Asks the code; "下一步" becomes usable once the server has sent it. */
    private static void askCode(Activity v) {
        click(v, R.id.getcard2);
        waitFor(() -> v.findViewById(R.id.but_next).isEnabled());
    }

    private static void bind(String phone, String pwd) throws Exception {
        // Activates the account directly through the server's Activation call, without any screen.
        assertEquals("00", post("Activation", activation(phone, pwd)).getString("return_code"));
    }

    private static String activation(String phone, String pwd) {
        ActivationInfo a = new ActivationInfo();
        a.phone = phone;
        a.password = pwd;
        a.sid = DEVICE;
        return a.CreateObject();
    }

    private static org.json.JSONObject sign() throws Exception {
        // Sends Sign with `DEVICE` as both sid and token, tstamp 0 and sver "1.0", and returns the
        // server's JSON answer.
        return post("Sign?sid=" + DEVICE + "&tstamp=0&token=" + DEVICE + "&sver=1.0", "");
    }

    private String deviceId() {
        // Returns null if no device id has been stored.
        return app.getSharedPreferences("Devicid", Context.MODE_PRIVATE).getString("deviceId", null);
    }

    private void assertPushStarted() {
        // Removes the next started service from the queue, so push must be the first service
        // started since the last check.
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Waits for the next screen the app starts and checks it is the expected one. */
    private Intent started(Class<? extends Activity> cls) {
        // Waits because the launch may come after asynchronous work, then takes the intent from
        // the queue so the next call sees the following launch.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private static <T extends Activity> T open(Class<T> cls, Intent i) {
        // `setup` takes the activity through create, start and resume; a null intent uses the
        // default one.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog exists or the dialog has no message view.
        TextView t = d == null ? null : d.findViewById(R.id.dialog_message);
        return t == null ? null : t.getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events, so only checks that read the field's text are
     * exercised.
     */
    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }
}
