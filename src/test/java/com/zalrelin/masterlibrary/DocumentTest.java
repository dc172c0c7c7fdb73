/*
 * Robolectric tests open DocumentActivity the way a content page does, by clicking a document link
 * in a logged-in MainActivity and building the activity from the intent it started. The permission
 * grant and the external-storage state set before the open decide the outcome. The PDF is either
 * downloaded into the public Downloads folder and shown, or the permission is asked for, or an
 * alert is raised. The viewer's page-handler callbacks, paging buttons, share item and back key
 * are then driven in turn.
 */
package com.zalrelin.masterlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DocumentTest extends AppTest {

    // the content page's document link opens DocumentActivity
    private ActivityController<DocumentActivity> open(String path, boolean permitted) {
        // The write permission is granted only when asked for, so the unpermitted case reaches the
        // activity's own permission request.
        if (permitted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = loggedIn();
        click(content(main).getWebView(), "spruce://document?docid=sample&path=" + path);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume before the test gets it.
        return Robolectric.buildActivity(DocumentActivity.class, intent).setup();
    }

    private static WebView viewer(DocumentActivity activity) {
        return ((WebViewFragment) activity.getFragmentManager().findFragmentById(R.id.WebViewFragment1)).getWebView();
    }

    private static File downloaded() {
        // The file name is fixed to sample.pdf, so this helper only fits the sample document.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sample.pdf");
    }

    @Test
    public void documentIsDownloadedShownPagedSharedAndDeletedOnClose() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DocumentActivity doc = open("documents/sample.pdf", true).get();
        WebView viewer = viewer(doc);
        // The viewer first loads the bundled HTML page; the PDF reaches it only after that page
        // finishes loading, as a loadPDFDoc call with the downloaded file's path.
        assertEquals("file:///android_asset/html/indexphone.html", shadowOf(viewer).getLastLoadedUrl());
        finishLoad(viewer);
        waitFor(() -> shadowOf(viewer).getLastLoadedUrl().startsWith("javascript:loadPDFDoc"));
        assertEquals("javascript:loadPDFDoc('" + downloaded().getPath() + "')", shadowOf(viewer).getLastLoadedUrl());
        // The downloaded copy must equal the stub file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/documents/sample.pdf").toPath()), Files.readAllBytes(downloaded().toPath()));

        // pageHandler takes the page and the page count: on page 1 of 2 Previous is disabled, Next
        // enabled and a toast names the position; on page 2 of 2 the two states swap.
        PageActionsTest.script(viewer, "pageHandler", 1, 2);
        ImageButton previous = (ImageButton) doc.findViewById(R.id.btnPrevious), next = (ImageButton) doc.findViewById(R.id.btnNext);
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());
        assertEquals("Page 1 of 2", ShadowToast.getTextOfLatestToast());
        next.performClick();
        assertEquals("javascript:goNext()", shadowOf(viewer).getLastLoadedUrl());
        PageActionsTest.script(viewer, "pageHandler", 2, 2);
        assertTrue(previous.isEnabled());
        assertFalse(next.isEnabled());
        previous.performClick();
        assertEquals("javascript:goPrevious()", shadowOf(viewer).getLastLoadedUrl());

        doc.onOptionsItemSelected(menuItem(doc, R.id.action_share));
        Intent chooser = shadowOf(doc).getNextStartedActivity();
        // The share item starts a chooser, and the wrapped send intent is read from its
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());

        doc.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(doc.isFinishing());
        // Closing with the back key also deletes the downloaded copy.
        assertFalse(downloaded().exists());
    }

    @Test
    public void permissionIsAskedAndADenialCloses() {
        DocumentActivity doc = open("documents/sample.pdf", false).get();
        String[] asked = shadowOf(doc).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // The denial is delivered with request code 1 and the same permission array the activity
        // asked for.
        doc.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(doc.isFinishing());
    }

    @Test
    public void missingDocumentShowsTheServersMessageAndCloses() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DocumentActivity doc = open("documents/missing.pdf", true).get();
        finishLoad(viewer(doc));
        // The alert shows the text the server returned for the missing path, and confirming it
        // closes the activity.
        assertEquals("The document was not found.", message(waitForAlert()));
        press(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(doc.isFinishing());
    }

    @Test
    public void unwritableStorageShowsDownloadNotPermitted() {
        // Storage reported as removed makes the download fail even though the permission is
        // granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        DocumentActivity doc = open("documents/sample.pdf", true).get();
        finishLoad(viewer(doc));
        assertEquals(doc.getString(R.string.download_not_permitted), message(alert()));
    }
}
