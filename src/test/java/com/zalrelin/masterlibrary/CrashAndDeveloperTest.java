/*
 * Robolectric tests drive the app's crash path and its developer menu through a logged-in
 * MainActivity. A crash is forced from the snapdump menu item and handed to the default
 * uncaught-exception handler. The tests then check the crash-log table, the screen or alert that
 * follows, and that the next login sends the stored report and empties the table. Debug options
 * and the connectivity shadow choose between the generic message, the stack trace and the network
 * alert.
 */
package com.zalrelin.masterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.zalrelin.bcscanner.CaptureActivity;
import com.zalrelin.masterlibrary.commonclasses.LocalDatabase;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class CrashAndDeveloperTest extends AppTest {

    // the developer menu's snapdump item throws; the app's uncaught-exception handler takes the exception
    private static void crash(MainActivity main) {
        try {
            main.onOptionsItemSelected(new RoboMenuItem(R.id.action_snapdump));
            // fail throws an AssertionError, which is not a RuntimeException, so a menu item that
            // returns normally fails the test instead of being caught below.
            fail("no exception");
        } catch (RuntimeException e) {
            try {
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            } catch (SecurityException exit) {
                // An attempt by the handler to exit the process is expected to arrive here as a
                // SecurityException with this message, so the test JVM keeps running; if the
                // handler returns normally, nothing is asserted.
                assertEquals("System.exit(0)", exit.getMessage());
            }
        }
    }

    private static List<LocalDatabase.CrashLogTable.CrashItem> crashLog(MainActivity main) throws Exception {
        LocalDatabase db = new LocalDatabase(main);
        db.openDB();
        try { return db.getDataSource().getCrashLogTable().SelectAll(); } finally { db.closeDB(); }
    }

    @Test
    public void crashIsLoggedShownAndSentAtTheNextStart() throws Exception {
        MainActivity main = loggedIn();
        crash(main);
        // Index 0 fails when the handler stored no row, so this also checks that the crash was
        // written to the table.
        assertTrue(crashLog(main).get(0).SPStackTrace().contains("SnapDump Test"));
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(SnapDumpActivity.class.getName(), shown.getComponent().getClassName());
        // Without debug options the message is the fatal-error text with its [appname] placeholder
        // replaced by the app name, not the stack trace.
        assertEquals(main.getString(R.string.alert_fatal_error).replace("[appname]", main.getString(R.string.app_name)),
                shown.getStringExtra("MESSAGE"));

        File reports = new File(OUT, "snapdumps");
        // The count taken before the second login lets the wait below spot the report file that
        // the restart writes.
        int before = reports.list().length;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity next = loggedIn();
        waitFor(() -> reports.list().length > before);
        // The newest report is named after the file count after the wait: with two files before
        // and one new, this reads snapdump-3.txt.
        File sent = new File(reports, "snapdump-" + reports.list().length + ".txt");
        assertTrue(Files.readString(sent.toPath()).contains("SnapDump Test"));
        // After the send, no crash rows remain.
        assertEquals(0, crashLog(next).size());
    }

    @Test
    public void crashShowsTheStackInDebugOrTheNetworkAlertOffline() throws Exception {
        MainActivity main = loggedIn();
        main.getCommonParams().setDebugOpts(new String[] {"DEBUG"});
        crash(main);
        // With the DEBUG option set, the message carries the exception text itself.
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("MESSAGE").contains("SnapDump Test"));

        main.getCommonParams().setDebugOpts(new String[0]);
        // A null active network makes the device look offline; with debug options cleared, the
        // crash then shows an alert ending in the network-connection text, and its positive button
        // finishes the activity.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        crash(main);
        assertTrue(message(alert()).endsWith(main.getString(R.string.alert_network_connection)));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        // The same handler is called from a worker thread; after the join, the main looper is
        // drained so any work the handler handed to the UI thread has run before the alert is
        // read.
        Thread worker = new Thread(() -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("offline")));
        worker.start();
        worker.join();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(message(alert()).endsWith(main.getString(R.string.alert_network_connection)));
    }

    @Test
    public void snapDumpScreenShowsTheMessageAndClosesWhenDismissed() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SnapDumpActivity.class).putExtra("MESSAGE", "It broke.");
        SnapDumpActivity screen = org.robolectric.Robolectric.buildActivity(SnapDumpActivity.class, intent).setup().get();
        assertEquals("It broke.", message(alert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void developerMenuSwitchesTargetsShowsVersionAndStartsTools() {
        MainActivity main = loggedIn();
        main.getCommonParams().setDebugOpts(new String[] {"DEBUG"});
        // The menu is rebuilt after the DEBUG option is set so that developer items such as the
        // version check are present.
        main.invalidateOptionsMenu();
        assertNotNull(menuItem(main, R.id.action_version_check));

        main.onOptionsItemSelected(menuItem(main, R.id.action_target_alt));
        assertEquals(main.getString(R.string.target_url_alt), main.getGlobals().getTargetUrl());
        main.onOptionsItemSelected(menuItem(main, R.id.action_target));
        assertEquals(main.getString(R.string.target_url), main.getGlobals().getTargetUrl());

        main.onOptionsItemSelected(menuItem(main, R.id.action_version_check));
        assertEquals("VERSION_CODE=2 VERSION_NAME=2.11.0.2 VERSION_SDK=35 TARGET_SDK=23", message(alert()));

        main.onOptionsItemSelected(menuItem(main, R.id.action_scan));
        assertEquals(CaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(menuItem(main, R.id.action_signature));
        assertEquals(SignatureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
