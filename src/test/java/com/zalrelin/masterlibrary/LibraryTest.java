/*
 * Robolectric tests exercise the library's helper classes against a logged-in MainActivity. They
 * cover address lookup through a shadowed Geocoder, typed reads of server records from XML and
 * JSON, HTTP calls, and MsgBox dialogs. XML records come from a throwaway local HttpServer, and
 * the target URL points at it for one read. The shadow's static result list is shared state, so
 * the test that looks up places sets it before each lookup.
 */
package com.zalrelin.masterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.zalrelin.masterlibrary.commonclasses.GeoLocation;
import com.zalrelin.masterlibrary.commonclasses.WebInterface;
import com.zalrelin.masterlibrary.dataobjects.DTBuilder;
import com.zalrelin.masterlibrary.dataobjects.DTJsonBuilder;
import com.zalrelin.masterlibrary.dataobjects.DTMetricsHdr;
import com.zalrelin.masterlibrary.dataobjects.JsonDocument;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

@Config(shadows = LibraryTest.GeocodingService.class)
public class LibraryTest extends AppTest {

    // the device's geocoding service, which Robolectric doesn't give to Geocoder's blocking call
    @Implements(Geocoder.class)
    public static class GeocodingService {
        /**
         * Static, so it lasts across tests in the same JVM; the geolocation test sets it before
         * each lookup and leaves it empty.
         */
        static List<Address> places = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // The requested name and result limit are ignored, so every lookup gets this same
            // list.
            return places;
        }
    }

    @Test
    public void geoLocationOpensTheMapOnlyForAPlaceFound() {
        MainActivity main = loggedIn();
        GeoLocation geo = new GeoLocation(main);
        Address place = new Address(Locale.US);
        place.setLatitude(44.46);
        place.setLongitude(-93.16);
        GeocodingService.places = Collections.singletonList(place);
        // The test waits for the map intent, so the lookup may finish after this call returns.
        geo.getGeoLocation("1 Main St, Northfield");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The view intent's geo URI queries the looked-up text in parentheses with 0,0
        // coordinates, not the found latitude and longitude.
        assertEquals("geo:0,0?q=(1 Main St, Northfield)", map.getData().toString());

        GeocodingService.places = Collections.emptyList();
        geo.getGeoLocation("Nowhere");
        // The wait ends once no progress dialog is showing, so the check that nothing was started
        // comes after the failed lookup is done.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        assertEquals("1 Main St,Northfield,MN,55057", geo.formatGeoLocationAddress("1 Main St", "Northfield", "MN", "55057"));
        // Blank and empty parts are dropped before the comma join: " ", "Northfield", "", "55057"
        // gives Northfield,55057.
        assertEquals("Northfield,55057", geo.formatGeoLocationAddress(" ", "Northfield", "", "55057"));
    }

    // an XML answer of the server, as DTBuilder.get reads it
    private static DTBuilder read(MainActivity main, String record) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the target URL.
        HttpServer xml = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The root context answers every path with status 200 and the record wrapped in an
        // SPAuthResponse element.
        xml.createContext("/", ex -> {
            byte[] body = ("<?xml version=\"1.0\"?>\n<SPAuthResponse>\n" + record + "\n</SPAuthResponse>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        xml.start();
        try {
            main.getGlobals().setTargetUrl("http://localhost:" + xml.getAddress().getPort() + "/");
            DTBuilder dt = new DTBuilder(main);
            dt.get("account");
            return dt;
        } finally {
            // stop(0) closes the server at once in the finally, even when get throws.
            xml.stop(0);
        }
    }

    @Test
    public void dtBuilderReadsTypedFieldsAndRefusesDuplicateOrMissingOnes() throws Exception {
        MainActivity main = loggedIn();
        DTBuilder dt = read(main, "<Name>Dana Demo</Name> <Orders>3</Orders> <Balance>12.5</Balance> <Active>true</Active>");
        assertEquals(1, dt.count());
        assertEquals("Dana Demo", dt.itemSet(0).getStr("Name"));
        assertEquals(3, dt.itemSet(0).getInt("Orders"));
        assertEquals(12.5, dt.itemSet(0).getDbl("Balance"), 0);
        assertTrue(dt.itemSet(0).getBool("Active"));
        // getBool gives false for text that isn't a boolean rather than throwing, unlike getInt
        // below.
        assertFalse(dt.itemSet(0).getBool("Name"));
        // A missing field asked for with the _N suffix yields null, while the same name without it
        // throws.
        assertNull(dt.itemSet(0).getStr("Phone_N"));
        try {
            dt.itemSet(0).getStr("Phone");
            fail("missing field read");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Field Phone does not exist"));
        }
        try {
            dt.itemSet(0).getInt("Name");
            fail("text read as a number");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("not numeric"));
        }
        try {
            // Two tags of the same name in one record make the read itself throw.
            read(main, "<Name>Dana</Name><Name>Demo</Name>");
            fail("duplicate field read");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("Duplicate field name found: Name"));
        }
    }

    @Test
    public void jsonDocumentPutEntrySetsThePath() {
        JsonDocument doc = new JsonDocument(loggedIn());
        doc.putEntry("path", "documents/sample.pdf");
        doc.putEntry("docid", "sample");
        // Two entries still make one item: the path entry fills its path, and the docid entry adds
        // no item.
        assertEquals(1, doc.count());
        assertEquals("documents/sample.pdf", doc.itemSet(0).path);
    }

    @Test
    public void jsonRecordsReadANullAsNoValueAndTheDeviceBrand() throws Exception {
        MainActivity main = loggedIn();
        DTJsonBuilder dt = new DTJsonBuilder(main, new JSONObject("{\"type\": null}"));
        assertNull(dt.itemSet(0).getStr("type"));
        // A JSON null reads as null text, and as 0 when read as an integer.
        assertEquals(0, dt.itemSet(0).getInt("type"));
        DTMetricsHdr hdr = new DTMetricsHdr(main);
        hdr.readEntry(new JSONObject("{\"DeviceBrand\": \"Zalrelin\"}"));
        assertEquals("Zalrelin", hdr.itemSet(0).DeviceBrand);
    }

    @Test
    public void webInterfacePostsAnEmptyFormAndGivesNoAnswerOffline() throws Exception {
        MainActivity main = loggedIn();
        WebInterface web = new WebInterface(main);
        // An empty form still gets an answer object, whose success flag is false here.
        assertFalse(web.doHttpPost("snapdump", new JSONObject()).getBoolean("success"));
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Without an active network the GET returns null instead of a JSON object.
        assertNull(web.doHttpGetJSON("terms/version?platform=0&appversion=2"));
    }

    @Test
    public void messagesFromABackgroundThreadWaitInTheQueue() throws Exception {
        MainActivity main = loggedIn();
        // get() blocks until the task ends and rethrows its failure, so the queue is read only
        // after both calls ran on the worker thread.
        Executors.newSingleThreadExecutor().submit(() -> {
            new MsgBox().Show(main, "", "Saved.", MsgBox.PositiveButton.OK);
            new MsgBox().showAlert(main, new JSONObject("{\"title\": \"\", \"message\": \"Sent.\"}"));
            return null;
        }).get();
        // Called off the UI thread, both calls leave an entry in the activity's message queue, in
        // call order.
        assertEquals(2, main.getMessageQueue().size());
        assertEquals("Sent.", main.getMessageQueue().get(1).Message);
    }

    @Test
    public void inputShowAsksForTextWithTheMessage() {
        MainActivity main = loggedIn();
        new MsgBox().InputShow(main, "Title", "Your name?", MsgBox.PositiveButton.OK);
        AlertDialog input = alert();
        assertEquals("Your name?", message(input));
        assertTrue(((android.view.ViewGroup) input.findViewById(android.R.id.custom)).getChildAt(0) instanceof EditText);
    }
}
