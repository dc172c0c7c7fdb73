/*
 * End-to-end Robolectric tests of the account flow, driven against a local HTTP server through
 * AppTest's helpers. They cover a first start through terms and login to both panes, closing the
 * terms, a refused version check and saved credentials logging in alone. They also cover a wrong
 * password, rechecks on return, logout, password change and state restore. They check the saved
 * preferences, the metrics the server logged and the session cookie.
 */
package com.zalrelin.masterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.MenuItem;
import android.view.View;

import com.zalrelin.masterlibrary.commonclasses.CommonParams;
import com.zalrelin.masterlibrary.commonclasses.Globals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

public class AccountTest extends AppTest {

    /**
     * The default preferences, where login stores credentials and settings under pref_* keys.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The server appends posted metrics to this file across tests, and an absent file reads as "".
     * Tests note its length first and look only at the text after it.
     */
    private static String metrics() throws Exception {
        java.io.File f = new java.io.File(OUT, "metrics.txt");
        return f.exists() ? Files.readString(f.toPath()) : "";
    }

    @Test
    public void firstStartAcceptsTermsLogsInAndLoadsBothPanes() throws Exception {
        int metricsBefore = metrics().length();
        MainActivity main = launch().get();

        EulaActivity eula = next(main, EulaActivity.class).get();
        assertEquals(server.url() + "terms/current", shadowOf(eula.webView).getLastLoadedUrl());
        MenuItem accept = menuItem(eula, R.id.action_accept);
        // Accept stays hidden until the terms page has finished loading.
        assertFalse(accept.isVisible());
        finishLoad(eula.webView);
        assertTrue(accept.isVisible());
        eula.onOptionsItemSelected(accept);
        returnTo(main, eula);

        LoginActivity login = next(main, LoginActivity.class).get();
        assertEquals(server.url() + "auth/login?device=1&json=1", shadowOf(login.webView).getLastLoadedUrl());
        finishLoad(login.webView);
        click(login.webView, "spruce://login?username=demo&password=secret&email=dana%40example.com&authType=1");
        waitFor(login::isFinishing);
        returnTo(main, login);

        assertEquals(server.url() + "pages/menu", url(menu(main)));
        assertEquals(server.url() + "pages/content", url(content(main)));
        View overlay = main.findViewById(R.id.layout_overlay);
        // The overlay stays until both panes finish loading.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        finishLoad(menu(main));
        finishLoad(content(main));
        assertEquals(View.GONE, overlay.getVisibility());
        // After a first login the sliding pane ends open; with saved credentials it ends closed,
        // as the next tests show.
        assertTrue(settled((SlidingPaneLayout) main.findViewById(R.id.sliding_layout)).isOpen());

        assertEquals("demo", prefs().getString("pref_useraccount", null));
        assertEquals("secret", prefs().getString("pref_password", null));
        assertEquals("dana@example.com", prefs().getString("pref_email", null));
        assertEquals("3", prefs().getString("pref_eula", null));
        // authType=1 from the login link is stored as an int.
        assertEquals(1, prefs().getInt("pref_authlogin", 0));
        assertFalse(prefs().getBoolean("pref_firstuse", true));
        assertEquals(main.getCommonParams().getUUID(), prefs().getString("pref_uuid", null));

        String sent = metrics().substring(metricsBefore);
        // MetricType=0 marks the login entry, and logout posts MetricType=1; the text sent is the
        // failure message.
        assertTrue(sent, sent.contains("metrics/device") && sent.contains("metrics/entry") && sent.contains("MetricType=0"));
        // The session cookie reached the WebView store.
        assertTrue(session().contains("SPSESSION="));
    }

    @Test
    public void closingTheTermsEndsTheApp() {
        MainActivity main = launch().get();
        EulaActivity eula = next(main, EulaActivity.class).get();
        eula.onOptionsItemSelected(menuItem(eula, R.id.action_close));
        returnTo(main, eula);
        assertTrue(main.isFinishing());
    }

    @Test
    public void refusedTermsCheckShowsServerMessageThenLogin() {
        // Created before the target URL is set and started after it, so the empty versionName set
        // next reaches the server's version check.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        Globals.getInstance().setTargetUrl(server.url());
        Globals.getInstance().getPackageInfo().versionName = "";
        MainActivity main = controller.start().resume().visible().get();
        assertEquals("No app version given.", message(waitForAlert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        next(main, LoginActivity.class);
    }

    @Test
    public void savedCredentialsLogInByThemselves() {
        MainActivity main = loggedIn();
        assertEquals(server.url() + "pages/content", url(content(main)));
        assertEquals(View.GONE, main.findViewById(R.id.layout_overlay).getVisibility());
        assertFalse(settled((SlidingPaneLayout) main.findViewById(R.id.sliding_layout)).isOpen());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndLoginAgain() {
        // The server rejects these saved credentials, and the account is left null.
        savedLogin("wrong");
        MainActivity main = launch().get();
        assertEquals("The account or password is not correct.", message(waitForAlert()));
        assertNull(main.getCommonParams().getUserAccount());
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        next(main, LoginActivity.class);
    }

    private static String session() {
        return android.webkit.CookieManager.getInstance().getCookie(server.url());
    }

    @Test
    public void returningRechecksTheSavedCredentials() {
        MainActivity main = loggedIn();
        String session = session();
        // Coming back through restart logs in again, which yields a new session cookie, so the
        // wait ends once it changes.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> !session().equals(session));
        tasksDone();
        // No alert means the recheck succeeded.
        assertNull(alert());
        assertEquals("demo", main.getCommonParams().getUserAccount());

        // Changed in memory only, so the next recheck sends it and the server refuses.
        main.getCommonParams().setPassword("changed elsewhere");
        controller.pause().stop().restart().start().resume();
        assertEquals("The account or password is not correct.", message(waitForAlert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        next(main, LoginActivity.class);
    }

    @Test
    public void logoutAskedFirstThenClearsCredentialsAndShowsLogin() throws Exception {
        MainActivity main = loggedIn();
        RoboMenuItem logout = new RoboMenuItem(R.id.action_logout);

        main.onOptionsItemSelected(logout);
        // Declining the question keeps the credentials saved.
        press(alert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("demo", prefs().getString("pref_useraccount", null));

        int metricsBefore = metrics().length();
        main.onOptionsItemSelected(logout);
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        next(main, LoginActivity.class);
        assertTrue(metrics().substring(metricsBefore).contains("MetricType=1"));
        assertNull(prefs().getString("pref_useraccount", null));
        assertNull(prefs().getString("pref_password", null));
        // Logout blanks both panes and shows the overlay again.
        assertEquals("about:blank", url(menu(main)));
        assertEquals("about:blank", url(content(main)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_overlay).getVisibility());
    }

    @Test
    public void changePasswordSavesTheNewPasswordOrShowsWhyNot() {
        MainActivity main = loggedIn();
        MenuItem change = menuItem(main, R.id.action_changepassword);
        assertTrue(change.isVisible());
        main.onOptionsItemSelected(change);

        ModalDetailActivity modal = next(main, ModalDetailActivity.class).get();
        assertEquals(server.url() + "pages/changepassword", shadowOf(modal.webView).getLastLoadedUrl());
        finishLoad(modal.webView);
        // A failed response shows its message and keeps the modal open.
        click(modal.webView, "spruce://response?success=false&message=The%20current%20password%20is%20not%20correct.");
        assertEquals("The current password is not correct.", message(alert()));
        assertFalse(modal.isFinishing());

        // The new password and the toast text are applied only when the success response below
        // finishes the modal.
        click(modal.webView, "spruce://updatepassword?password=newer&message=Your%20password%20was%20changed.");
        click(modal.webView, "spruce://response?success=true");
        returnTo(main, modal);
        assertEquals("newer", prefs().getString("pref_password", null));
        assertEquals("Your password was changed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedStateBringsTheParametersBack() {
        loggedIn();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Fresh parameters, so the values checked next can come only from the saved bundle.
        Globals.getInstance().setCommonParams(new CommonParams());

        Robolectric.buildActivity(MainActivity.class).create(state);
        // These values were filled in by the login and must come back from the bundle.
        assertEquals("10001", Globals.getInstance().getCommonParams().getAccountNumber());
        assertEquals("Dana Demo", Globals.getInstance().getCommonParams().getUserName());
    }
}
