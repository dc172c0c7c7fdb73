package com.zalrelin.masterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalrelin.bcscanner.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureScanTest extends AppTest {

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void draw(SignatureActivity activity) {
        View pad = activity.findViewById(R.id.SignatureContainer);
        touch(pad, MotionEvent.ACTION_DOWN, 20, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 120, 60);
        touch(pad, MotionEvent.ACTION_MOVE, 200, 30);
        touch(pad, MotionEvent.ACTION_UP, 200, 30);
    }

    @Test
    public void signatureReturnsAPngToThePageOrNothingOnBack() {
        MainActivity main = loggedIn();
        click(content(main).getWebView(), "spruce://signature?jsfunction=signed");
        SignatureActivity pad = next(main, SignatureActivity.class).get();

        pad.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertEquals(pad.getString(R.string.alert_blank_signature), ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isFinishing());

        draw(pad);
        pad.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
        pad.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertFalse(pad.isFinishing());

        draw(pad);
        pad.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        waitFor(pad::isFinishing);
        returnTo(main, pad);
        String call = url(content(main));
        assertTrue(call, call.startsWith("javascript:signed('") && call.endsWith("')"));
        byte[] png = Base64.decode(call.substring(19, call.length() - 2), Base64.DEFAULT);
        assertEquals("PNG", new String(png, 1, 3));

        click(content(main).getWebView(), "spruce://signature?jsfunction=signed");
        pad = next(main, SignatureActivity.class).get();
        pad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        returnTo(main, pad);
        assertEquals("javascript:signed()", url(content(main)));
    }

    @Test
    public void strokesDrawnOverALoadedSignatureAreSaved() {
        Bitmap blank = Bitmap.createBitmap(279, 80, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blank.compress(Bitmap.CompressFormat.PNG, 100, png);
        loggedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignatureActivity.class).putExtra("SIGNATURE", png.toByteArray());
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        draw(pad);
        pad.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        waitFor(pad::isFinishing);
        byte[] saved = Base64.decode(shadowOf(pad).getResultIntent().getStringExtra("SIGNATURE"), Base64.DEFAULT);
        Bitmap signature = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        int dark = 0;
        for (int x = 0; x < signature.getWidth(); x++)
            for (int y = 0; y < signature.getHeight(); y++)
                if (signature.getPixel(x, y) != Color.WHITE) dark++;
        assertTrue(dark > 0);
    }

    // a 640x480 NV21 camera frame, grey, with the QR code of the text in its middle when text is given
    private static byte[] frame(String text) throws Exception {
        byte[] data = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(data, (byte) 128);
        if (text != null) {
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < 240; y++)
                for (int x = 0; x < 240; x++)
                    data[(y + 120) * 640 + x + 200] = (byte) (qr.get(x, y) ? 0 : 255);
        }
        return data;
    }

    private static void preview(CaptureActivity capture, byte[] data) throws Exception {
        Field field = capture.getCameraManager().getClass().getDeclaredField("camera");
        field.setAccessible(true);
        shadowOf((Camera) field.get(capture.getCameraManager())).invokePreviewCallback(data);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void scanDecodesABarcodeFromTheCameraAndReturnsIt() throws Exception {
        MainActivity main = loggedIn();
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(content(main).getWebView(), "spruce://scan?jsfunction=scanned");
        CaptureActivity capture = next(main, CaptureActivity.class).get();
        SurfaceView surface = (SurfaceView) capture.findViewById(R.id.preview_view);
        capture.surfaceCreated(surface.getHolder());

        preview(capture, frame(null));
        assertFalse(capture.isFinishing());
        preview(capture, frame("NF-12345"));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        returnTo(main, capture);
        assertEquals("javascript:scanned('NF-12345')", url(content(main)));

        click(content(main).getWebView(), "spruce://scan?jsfunction=scanned");
        capture = next(main, CaptureActivity.class).get();
        capture.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        returnTo(main, capture);
        assertEquals("javascript:scanned('')", url(content(main)));
    }

    @Test
    public void scanWithoutACameraSaysSo() {
        MainActivity main = loggedIn();
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        click(content(main).getWebView(), "spruce://scan?jsfunction=scanned");
        assertEquals(main.getString(R.string.alert_no_scan), message(alert()));
    }
}
