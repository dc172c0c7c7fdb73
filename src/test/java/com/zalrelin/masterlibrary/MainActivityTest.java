/*
 * Starts MainActivity as the launcher would and checks the first screen: the toolbar, the shown
 * action bar whose custom view carries the app title, and the two WebViewFragments, menu and
 * content, each holding a WebView.
 */
package com.zalrelin.masterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void launcherStartShowsToolbarTitleAndBothPanes() {
        MainActivity activity = launch().get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar);
        assertTrue(activity.getSupportActionBar().isShowing());
        // The title is read from the TextView inside the action bar's custom view.
        TextView title = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.activity_title);
        assertEquals(activity.getString(R.string.app_title), title.getText().toString());
        WebViewFragment menu = (WebViewFragment) activity.getFragmentManager().findFragmentById(R.id.WebViewFragment1);
        WebViewFragment content = (WebViewFragment) activity.getFragmentManager().findFragmentById(R.id.WebViewFragment2);
        assertNotNull(menu.getWebView());
        assertNotNull(content.getWebView());
    }
}
