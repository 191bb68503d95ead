package com.ralvomex.xaapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ralvomex.Type.ActivationInfo;
import com.ralvomex.Type.SignRetInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import parkserver.ParkServer;

/**
 * The host as the app meets it: the server replacement running on this machine (started afresh from
 * its data file for each test), the permissions granted and the phone's device id set, as a phone
 * gives them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String DEVICE = "860000000000001";
    protected static final String PHONE = "13800138001", PWD = "park2024";
    protected static ParkServer server;
    protected ralvoMexApplication app;

    @Before
    public void setUpHost() throws Exception {
        if (server != null) server.stop();
        server = ParkServer.start();
        app = (ralvoMexApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
    }

    /** Runs the main looper until the condition holds: the app's requests finish on AsyncTask threads. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    /** Posts to the server as the app does and returns the reply's JSON. */
    protected static JSONObject post(String call, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app_url() + call).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes("UTF-8"));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(b);
        }
        return new JSONObject(b.toString("UTF-8"));
    }

    private static String app_url() {
        return RuntimeEnvironment.getApplication().getString(R.string.server_url);
    }

    /** Signs this device in as the phone: Activation binds the device, Sign hands out the key. */
    protected void signIn(String phone, String pwd) throws Exception {
        ActivationInfo logon = new ActivationInfo();
        logon.phone = phone;
        logon.password = pwd;
        logon.sid = DEVICE;
        post("Activation", logon.CreateObject());
        SignRetInfo sign = new SignRetInfo(post("Sign?sid=" + DEVICE + "&tstamp=0&token=" + DEVICE + "&sver=1.0", ""));
        sign.SaveObject(app);
        app.tkey = sign.temp_key;
        app.phone = sign.phone;
        app.getSharedPreferences("Devicid", Context.MODE_PRIVATE).edit()
                .putString("deviceId", sign.temp_key.substring(8, 24)).commit();
    }
}
