package com.zalrelin.masterlibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zalrelin.masterlibrary.commonclasses.Globals;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.function.BooleanSupplier;

import server.SpruceServer;

// Runs the app in Robolectric against the stand-in server in stubs/, as a device on a network would.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static SpruceServer server;
    protected static final File OUT = new File("target/stub-server-test");

    @BeforeClass
    public static void startServer() throws Exception {
        server = SpruceServer.start(0, new File("stubs/data"), OUT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void onNetwork() {
        // Android names its main thread "main", as MsgBox expects
        Thread.currentThread().setName("main");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    // starts MainActivity as the launcher does, with the target URL setting pointing at the stand-in server
    protected ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        Globals.getInstance().setTargetUrl(server.url());
        return controller.start().resume().visible();
    }

    // runs the main looper until the condition holds, while the app's background tasks go on
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
