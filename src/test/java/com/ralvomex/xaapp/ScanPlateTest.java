/*
 * Drives StopScanCode, the screen behind MainActivity's "扫码取证" tab, under Robolectric. open()
 * builds MainActivity and then the activity from the intent that tab holds. frame() draws a QR
 * code into a camera preview buffer so that CaptureActivity's preview callback has a code to
 * decode. The first two tests follow a scanned ticket or a typed plate until one StopCertificate
 * is cached and the tab host switches to "自助取车". Each of those flows needs signIn first: without
 * it the scan button starts SignFrom. The last test checks the plate and mobile-number validators
 * in Utils directly.
 */
package com.ralvomex.xaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralvomex.Operation.Utils;
import com.ralvomex.Type.StopCertificate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

public class ScanPlateTest extends AppTest {
    MainActivity main;

    /** StopScanCode as MainActivity's second tab opens it. */
    StopScanCode open() {
        // main is kept in a field because the tests later read its tab host to see which tab a
        // flow switched to.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content intent is taken from the shadow of the tab's TabSpec, so StopScanCode gets
        // exactly the extras the tab would give it.
        Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("扫码取证")).getContentAsIntent();
        return Robolectric.buildActivity(StopScanCode.class, tab).setup().get();
    }

    /** A camera preview frame (NV21: luminance, then neutral colour) showing the QR code of text. */
    static byte[] frame(String text, int w, int h) throws Exception {
        // The code is requested h/2 pixels square, so it fits inside the frame with a blank
        // border; a 480-row preview asks for 240x240.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h / 2, h / 2);
        // NV21 holds w*h luminance bytes followed by w*h/2 interleaved chroma bytes, hence the
        // factor 3/2; 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] f = new byte[w * h * 3 / 2];
        // Filling with 128 first leaves the chroma half neutral grey, because the loop below
        // overwrites only the luminance plane.
        Arrays.fill(f, (byte) 128);
        // Centres the code: with w = 640 and a 240-wide code, x0 = (640 - 240) / 2 = 200.
        int x0 = (w - qr.getWidth()) / 2, y0 = (h - qr.getHeight()) / 2;
        // Dark modules get luminance 20 and everything else, including the area outside the code,
        // gets 230, which gives the decoder strong contrast.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                f[y * w + x] = (byte) (x >= x0 && y >= y0 && x < x0 + qr.getWidth() && y < y0 + qr.getHeight()
                        && qr.get(x - x0, y - y0) ? 20 : 230);
        return f;
    }

    @Test
    public void scannedTicketSavesCertificateAndOpensSelfLeave() throws Exception {
        // Before sign-in, pressing scan must route to SignFrom rather than to the camera.
        StopScanCode out = open();
        out.findViewById(R.id.scan_but).performClick();
        assertEquals(SignFrom.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());

        signIn(PHONE, PWD);
        // The scan is repeated in a fresh StopScanCode once signIn has run.
        StopScanCode scan = open();
        scan.findViewById(R.id.scan_but).performClick();
        // This time the button starts an activity for result; its request intent is used to build
        // CaptureActivity and is later paired with the result.
        ShadowActivity.IntentForResult req = shadowOf(scan).getNextStartedActivityForResult();
        CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class, req.intent).setup().get();
        SurfaceView view = cap.findViewById(R.id.capture_preview);
        // Robolectric's fake surface does not fire its callbacks on its own, so surfaceCreated is
        // called by hand before the camera field is read.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(view.getHolder());
        Camera camera = ReflectionHelpers.getField(cap, "camera");
        // The frame is built at the camera's own preview size, so the buffer has the length the
        // preview callback expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame("XA20001001", size.width, size.height));
        // waitFor polls until CaptureActivity finishes; its result intent then carries the decoded
        // text under scan_result.
        waitFor(cap::isFinishing);
        assertEquals("XA20001001", shadowOf(cap).getResultIntent().getStringExtra("scan_result"));

        // Hands the capture result back to StopScanCode as onActivityResult would, using the same
        // request intent.
        shadowOf(scan).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(cap).getResultIntent());
        // Success shows as the tab host switching to the self-pickup tab and as exactly one
        // certificate cached for the ticket's car.
        waitFor(() -> "自助取车".equals(main.getTabHost().getCurrentTabTag()));
        List<StopCertificate> saved = StopCertificate.LoadObjectList(app);
        assertEquals(1, saved.size());
        assertEquals("陕A12345", saved.get(0).car_license);
        assertEquals("钟楼地下停车场", saved.get(0).park_name);
    }

    @Test
    public void plateWithCarTypeSavesCertificate_badOrUnknownPlateRefused() throws Exception {
        signIn(PHONE, PWD);
        StopScanCode scan = open();
        scan.findViewById(R.id.carlc).performClick();
        Dialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = d.findViewById(R.id.edit);
        edit.setText("陕A123");
        // A plate that is too short is refused with a toast, and the dialog stays open for
        // correction.
        d.findViewById(R.id.confirm_btn).performClick();
        assertEquals("请输入正确车牌号", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        // The lower-case letter passes, which matches the dialog showing the upper-cased plate
        // when it reopens later; 陕A99999 is not parked, so the server's message is shown in a
        // dialog.
        edit.setText("陕a99999");
        d.findViewById(R.id.confirm_btn).performClick();
        assertFalse(d.isShowing());
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
        assertEquals("未找到该车辆的在停记录",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());

        // 陕AC3579 is parked as a large car (大型车, ct 02)
        scan.findViewById(R.id.carlc).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        edit = d.findViewById(R.id.edit);
        // Reopening the dialog shows the last plate entered, already upper-cased.
        assertEquals("陕A99999", edit.getText().toString());
        edit.setText("陕ac3579");
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // picked as on a phone, with its row view
        ((Spinner) d.findViewById(R.id.spinner2)).setSelection(1);
        // Idling the main looper delivers the pending selection callback before confirm reads the
        // chosen car type.
        shadowOf(Looper.getMainLooper()).idle();
        // The property is cleared again so that other tests run with Robolectric's default spinner
        // behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        d.findViewById(R.id.confirm_btn).performClick();
        waitFor(() -> "自助取车".equals(main.getTabHost().getCurrentTabTag()));
        StopCertificate c = StopCertificate.LoadObjectList(app).get(0);
        // Position 1 of spinner2 gives type 02, and the plate is saved upper-cased.
        assertEquals(List.of("陕AC3579", "02"), List.of(c.car_license, c.car_type));
    }

    @Test
    public void plateAndMobileChecks() {
        // The accepted plates are a province character, an upper-case letter, then five or six
        // letters or digits.
        for (String p : new String[] {"陕A12345", "陕AB8866", "陕AD12345", "京N0O1I2"})
            assertTrue(p, Utils.isCarnumberNO(p));
        // The rejected plates are too short or too long, lack the province, have a digit second,
        // are lower-case, contain an inner or trailing space, or are empty.
        for (String p : new String[] {"陕A1234", "陕A1234567", "A12345", "陕112345", "陕a12345", "陕 A12345", "沪A12345 ", ""})
            assertFalse(p, Utils.isCarnumberNO(p));
        // The accepted mobile numbers are eleven digits starting with 1, with second digit 3, 4, 6
        // or 9.
        for (String m : new String[] {"13800138001", "13900139002", "14712345678", "16612345678", "19912345678"})
            assertTrue(m, Utils.isMobileNO(m));
        // The rejected numbers have second digit 2, ten or twelve digits, a country prefix, spaces
        // or a letter, or are empty.
        for (String m : new String[] {"12800138001", "1380013800", "138001380012", "+8613800138001", "138 0013 8001", "1380013800a", ""})
            assertFalse(m, Utils.isMobileNO(m));
    }
}
