package com.zalrelin.masterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.webkit.WebView;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.function.BooleanSupplier;

import server.SpruceServer;

// Runs the app in Robolectric against the stand-in server in stubs/, as a device on a network would.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by all tests of a class. The server writes metrics.txt under OUT, and AccountTest
     * reads it.
     */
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

    @BeforeClass
    public static void keepProcess() {
        // ExceptionHandler ends the process after a crash: here that ends in a SecurityException instead
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is granted, so only exits are watched.
            @Override public void checkPermission(java.security.Permission perm) {}
            // Only an exit called from ExceptionHandler is stopped; any other exit goes through.
            @Override public void checkExit(int status) {
                for (StackTraceElement e : Thread.currentThread().getStackTrace())
                    if (e.getClassName().endsWith(".ExceptionHandler")) throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    @Before
    public void onNetwork() {
        // Android names its main thread "main", as MsgBox expects
        Thread.currentThread().setName("main");
        // A connected Wi-Fi network, so Common.checkNetworkConnectivity returns true.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    // starts MainActivity as the launcher does, with the target URL setting pointing at the stand-in server
    protected ActivityController<MainActivity> controller;

    protected ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // Kept in controller so tests can later pause, restart or save the state of this activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        // Set between create and start, so the calls made on start go to the test server.
        Globals.getInstance().setTargetUrl(server.url());
        return controller.start().resume().visible();
    }

    // a user who accepted the terms before and whose credentials are saved
    protected static void savedLogin(String password) {
        // pref_eula "3" is the terms version the server reports, so no terms page is shown.
        // apply() updates the in-memory preferences at once, before the launch reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_eula", "3").putString("pref_useraccount", "demo").putString("pref_password", password)
                .putBoolean("pref_firstuse", false).apply();
    }

    // starts MainActivity with saved credentials and waits until both panes have loaded their pages
    protected MainActivity loggedIn() {
        savedLogin("secret");
        MainActivity main = launch().get();
        // The panes load only after the background login, and finishLoad needs their URLs.
        waitFor(() -> url(menu(main)) != null && url(content(main)) != null);
        finishLoad(menu(main));
        finishLoad(content(main));
        return main;
    }

    // an item of the activity's action bar menu, as it shows now
    protected static android.view.MenuItem menuItem(Activity activity, int id) {
        // Runs pending work first so the menu shows its latest state.
        shadowOf(Looper.getMainLooper()).idle();
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    protected static WebViewFragment menu(MainActivity main) {
        return (WebViewFragment) main.getFragmentManager().findFragmentById(R.id.WebViewFragment1);
    }

    protected static WebViewFragment content(MainActivity main) {
        return (WebViewFragment) main.getFragmentManager().findFragmentById(R.id.WebViewFragment2);
    }

    protected static String url(WebViewFragment fragment) {
        return shadowOf(fragment.getWebView()).getLastLoadedUrl();
    }

    // the WebView's page has loaded
    protected static void finishLoad(WebViewFragment fragment) {
        finishLoad(fragment.getWebView());
    }

    protected static void finishLoad(WebView view) {
        // Robolectric loads no pages, so the end of the load is reported by hand with the last
        // loaded URL.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the user follows a link of the page
    protected static boolean click(WebView view, String url) {
        // true when the app took over the link.
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    // waits for the activity to start another for a result, and starts that one
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        ShadowActivity shadow = shadowOf(from);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Kept for returnTo; only one pending request is tracked at a time.
        lastRequest = started;
        // setup() takes the new activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, started.intent).setup();
    }

    protected static ShadowActivity.IntentForResult lastRequest;

    // hands the finished activity's result back to the one that started it
    protected static void returnTo(Activity from, Activity finished) {
        assertTrue(finished.isFinishing());
        // Robolectric matches the result to its request by the request's intent.
        shadowOf(from).receiveResult(lastRequest.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the message box the app shows now, or null
    protected static AlertDialog alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is an AlertDialog too; the loading spinner and closed dialogs do not
        // count.
        return d != null && !(d instanceof ProgressDialog) && d.isShowing() ? d : null;
    }

    protected static AlertDialog waitForAlert() {
        waitFor(() -> alert() != null);
        return alert();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // lets the sliding pane's animation run to its end
    protected static SlidingPaneLayout settled(SlidingPaneLayout layout) {
        // 100 rounds of 20 ms give the animation 2 seconds.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // computeScroll moves the pane on, as a draw would.
            layout.computeScroll();
        }
        return layout;
    }

    // waits until the app's running background tasks have ended and their results are in
    protected static void tasksDone() {
        // AsyncTask's shared pool, where the app's background tasks run.
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Then results queued by the tasks, such as onPostExecute, are delivered on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // runs the main looper until the condition holds, while the app's background tasks go on
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping lets background threads make progress between looper rounds.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
