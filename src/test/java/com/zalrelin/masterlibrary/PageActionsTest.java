/*
 * Robolectric tests check how MainActivity reacts to links and script calls from its two WebView
 * panes, the menu and the content. Links with the spruce scheme, clicked in a pane, turn into page
 * loads, JavaScript calls in a named pane, title and up-arrow changes, alerts, view intents or a
 * ModalDetailActivity. Plain tel, mailto and outside web links also leave as view intents.
 * DocumentTest also uses the script helper here, which calls the page's JavaScript interface; the
 * other helpers read the action bar's state.
 */
package com.zalrelin.masterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

public class PageActionsTest extends AppTest {

    // a call of the page's script on the WebView's JavaScript interface
    static void script(WebView view, String method, Object... args) throws Exception {
        // The bridge is the object added to the WebView under the JavaScript name android.
        Object bridge = shadowOf(view).getJavascriptInterface("android");
        // Every public method with the given name is called with the same arguments; no match
        // silently calls nothing, and an overload whose parameters don't fit makes invoke throw.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // setAccessible lets the call through when the bridge's class itself is not
                // public.
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        // Draining the main looper runs any UI work the callback posted, so the caller can check
        // its effect right away.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String title(MainActivity main) {
        return ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.activity_title)).getText().toString();
    }

    static boolean upShown(MainActivity main) {
        // The up arrow is read as the DISPLAY_HOME_AS_UP bit of the display-option mask.
        return (main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void navigateLoadsContentAndClearsItsHistoryOnLoad() {
        MainActivity main = loggedIn();
        WebView content = content(main).getWebView();
        // Two history entries are pushed so the test can show that a navigate action's load wipes
        // them.
        shadowOf(content).pushEntryToHistory("older");
        shadowOf(content).pushEntryToHistory("old");
        // click reports true for links the app takes over; the server's own page at the end of the
        // link test reports false.
        assertTrue(click(menu(main).getWebView(), "spruce://navigate?path=/pages/content"));
        assertEquals(server.url() + "pages/content", url(content(main)));
        finishLoad(content);
        // Once the page finishes loading, the content pane can no longer go back.
        assertFalse(content.canGoBack());
    }

    @Test
    public void menuAndViewActionsRunTheFunctionInTheNamedPanes() {
        MainActivity main = loggedIn();
        click(content(main).getWebView(), "spruce://menu?jsfunction=showSection&jsargs='home'");
        // The menu action runs the function in the menu pane, with jsargs pasted into the call as
        // written, quotes included.
        assertEquals("javascript:showSection('home')", url(menu(main)));

        click(menu(main).getWebView(), "spruce://view?type=content&jsfunction=showSection&jsargs='orders'");
        assertEquals("javascript:showSection('orders')", url(content(main)));
        // Each view action is checked against the other pane too: types content and menu touch
        // only their own pane, while all touches both.
        assertEquals("javascript:showSection('home')", url(menu(main)));

        click(content(main).getWebView(), "spruce://view?type=menu&jsfunction=showSection&jsargs='menu'");
        assertEquals("javascript:showSection('menu')", url(menu(main)));
        assertEquals("javascript:showSection('orders')", url(content(main)));

        click(content(main).getWebView(), "spruce://view?type=all&jsfunction=showSection&jsargs='all'");
        assertEquals("javascript:showSection('all')", url(menu(main)));
        assertEquals("javascript:showSection('all')", url(content(main)));
    }

    @Test
    public void pageBackAndForwardSetTitleAndUpArrow() {
        MainActivity main = loggedIn();
        shadowOf(content(main).getWebView()).setCanGoBack(true);
        click(content(main).getWebView(), "spruce://pageback?title=Orders");
        assertEquals("Orders", title(main));
        // With content history available, pageback sets the title and shows the up arrow; without
        // it, the arrow is hidden.
        assertTrue(upShown(main));

        shadowOf(content(main).getWebView()).setCanGoBack(false);
        click(menu(main).getWebView(), "spruce://pageback?title=Home");
        assertFalse(upShown(main));
        click(menu(main).getWebView(), "spruce://pageforward?title=Forward");
        assertEquals("Forward", title(main));
    }

    @Test
    public void alertShowsTheLinksButtonsAndCallsBackWithTheOneChosen() {
        MainActivity main = loggedIn();
        click(content(main).getWebView(), "spruce://alert?title=Question&message=Continue%3F&buttons=No,Yes&jsfunction=alertClosed");
        AlertDialog alert = alert();
        assertEquals("Continue?", message(alert));
        // With buttons listed as No,Yes, the first becomes the negative button; pressing the
        // positive one, the second name, reports 1 to alertClosed, and the message arrives
        // URL-decoded.
        assertEquals("No", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:alertClosed(1)", url(content(main)));
    }

    @Test
    public void mapTelMailtoAndWebLinksOpenViewIntents() {
        MainActivity main = loggedIn();
        WebView content = content(main).getWebView();
        // Spaces in the map address come out as %20 in the geo query, and the tel action's intent
        // carries the spruce link itself rather than a tel URI.
        String[][] links = {
                {"spruce://map?address=1 Main St %232", "geo:0,0?q=1%20Main%20St%20%232"},
                {"spruce://web?url=https://example.com/", "https://example.com/"},
                {"spruce://tel?number=5551234", "spruce://tel?number=5551234"},
                {"tel:5551234", "tel:5551234"},
                {"mailto:help@example.com", "mailto:help@example.com"},
                {"https://example.com/page", "https://example.com/page"}};
        for (String[] link : links) {
            assertTrue(click(content, link[0]));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link[1], intent.getData().toString());
        }
        // A link to the test server's own page is not taken over and starts nothing.
        assertFalse(click(content, server.url() + "pages/detail"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void detailLinksOpenAModalWhoseViewReturnsToThePanes() {
        MainActivity main = loggedIn();
        // Both detail actions open the same modal, which loads the path against the server URL.
        for (String action : new String[] {"itemdetail", "modaldetail"}) {
            click(content(main).getWebView(), "spruce://" + action + "?path=pages/detail");
            ModalDetailActivity modal = next(main, ModalDetailActivity.class).get();
            assertEquals(server.url() + "pages/detail", shadowOf(modal.webView).getLastLoadedUrl());
            finishLoad(modal.webView);
            click(modal.webView, "spruce://view?type=content&jsfunction=showSection&jsargs='" + action + "'");
            click(modal.webView, "spruce://response?success=true");
            // The view action clicked in the modal reaches the main content pane once the modal
            // has returned to it.
            returnTo(main, modal);
            assertEquals("javascript:showSection('" + action + "')", url(content(main)));
        }
    }

    @Test
    public void pageTitleAndNavigateBackFromThePagesScript() throws Exception {
        MainActivity main = loggedIn();
        WebView content = content(main).getWebView();
        script(content, "pageTitle", "Orders");
        assertEquals("Orders", title(main));
        script(content, "pageTitle", " ");
        assertEquals(main.getString(R.string.app_title), title(main));

        // navigateBack(false) from the page shows the close alert.
        script(content, "navigateBack", false);
        assertEquals(main.getString(R.string.alert_close), message(alert()));
    }

    @Test
    public void backKeyGoesBackInTheContentOrAsksToClose() {
        MainActivity main = loggedIn();
        shadowOf(content(main).getWebView()).setCanGoBack(true);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // When the content can go back, the back key hands the step to the page's navigateBack
        // script and shows no alert.
        assertEquals("javascript:navigateBack()", url(content(main)));
        assertNull(alert());

        shadowOf(content(main).getWebView()).setCanGoBack(false);
        // With no history, the home item and the back key both raise the close alert; its negative
        // button keeps the activity and only the positive one finishes it.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        press(alert(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void mainMenuTogglesThePaneAndAContentPageClosesIt() {
        MainActivity main = loggedIn();
        SlidingPaneLayout pane = (SlidingPaneLayout) main.findViewById(R.id.sliding_layout);
        main.onOptionsItemSelected(menuItem(main, R.id.action_mainmenu));
        // Each state is read through settled, so the slide has ended first.
        assertTrue(settled(pane).isOpen());
        main.onOptionsItemSelected(menuItem(main, R.id.action_mainmenu));
        assertFalse(settled(pane).isOpen());

        main.onOptionsItemSelected(menuItem(main, R.id.action_mainmenu));
        settled(pane);
        WebView content = content(main).getWebView();
        // A content page that starts loading closes the open menu pane.
        shadowOf(content).getWebViewClient().onPageStarted(content, server.url() + "pages/content", null);
        assertFalse(settled(pane).isOpen());
    }

    @Test
    public void modalPageErrorShowsTheAlertAndClosesOnOk() {
        MainActivity main = loggedIn();
        for (boolean online : new boolean[] {true, false}) {
            click(content(main).getWebView(), "spruce://modaldetail?path=pages/missing");
            ModalDetailActivity modal = next(main, ModalDetailActivity.class).get();
            // On the second pass the modal's connectivity shadow reports no network, which turns
            // the same 404 into the network alert instead of the page-error alert.
            if (!online) shadowOf(modal.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
            shadowOf(modal.webView).getWebViewClient().onReceivedError(modal.webView, 404, "Not found", server.url() + "pages/missing");
            assertEquals(modal.getString(online ? R.string.alert_webpage_errored : R.string.alert_network_connection), message(alert()));
            press(alert(), DialogInterface.BUTTON_POSITIVE);
            assertTrue(modal.isFinishing());
            // onNetwork runs at the end of each pass, so the offline setting is made only inside
            // the second pass.
            onNetwork();
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void modalFillsTheLandscapeScreenAndTheHomeButtonClosesIt() {
        MainActivity main = loggedIn();
        click(content(main).getWebView(), "spruce://modaldetail?path=pages/detail");
        ModalDetailActivity modal = next(main, ModalDetailActivity.class).get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(modal.getResources().getDisplayMetrics().widthPixels, modal.getWindow().getDecorView().getLayoutParams().width);
        modal.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(modal.isFinishing());
    }

    @Test
    public void backOnTheModalsProgressDialogCancelsIt() {
        MainActivity main = loggedIn();
        click(content(main).getWebView(), "spruce://modaldetail?path=pages/detail");
        ModalDetailActivity modal = next(main, ModalDetailActivity.class).get();
        shadowOf(modal.webView).getWebViewClient().onPageStarted(modal.webView, server.url() + "pages/detail", null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(modal.isFinishing());
        // Back on the progress dialog, which shows once the modal's page starts loading, finishes
        // the modal with RESULT_CANCELED.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(modal).getResultCode());
    }
}
