/*
 * Turns action URLs raised by a web page into native behaviour. parseSpruceUrl flattens a URL's
 * query parameters into a JSONObject, and getAction maps an action name to a UrlActions constant.
 * handleSpruceUrl then switches on that constant to run JavaScript in the WebViewEX, start an
 * activity, or report an error. The helper must be built from a BaseActivity whose application is
 * a Globals, which supply the target base URL and the Common object used to start activities. A
 * nested JavaScriptInterface, returned by getJavaScriptInterface, forwards calls from page script
 * to the listeners registered through the setters, so the navigate-back and PDF page listeners
 * must be set before the page calls them.
 */
package com.zalrelin.masterlibrary.commonclasses;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.zalrelin.bcscanner.CaptureActivity;
import com.zalrelin.masterlibrary.BaseActivity;
import com.zalrelin.masterlibrary.DocumentActivity;
import com.zalrelin.masterlibrary.ModalDetailActivity;
import com.zalrelin.masterlibrary.MsgBox;
import com.zalrelin.masterlibrary.R;
import com.zalrelin.masterlibrary.SignatureActivity;
import com.zalrelin.masterlibrary.WebViewFragment;
import com.zalrelin.masterlibrary.dataobjects.DTJsonBuilder;
import com.zalrelin.masterlibrary.extendedviews.WebViewEX;
import com.zalrelin.masterlibrary.interfaces.OnJSNavigateBack;
import com.zalrelin.masterlibrary.interfaces.OnJSPDFPageHandler;
import com.zalrelin.masterlibrary.interfaces.OnJSPageTitle;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SpruceUrlHelper implements OnJSNavigateBack, OnJSPageTitle, OnJSPDFPageHandler {

    /**
     * Public, static and non-final, so any code can reassign the scheme name at runtime.
     */
    public static String SCHEME_TRIGGER = "spruce";
    
    /**
     * getAction matches these constant names through valueOf, so a page must spell the name, not
     * the number. The int values are reachable only through the package-private value(). DEFAULT,
     * LOGIN, RESPONSE, CONTENT, ALL, PAGEBACK and PAGEFORWARD match no branch in handleSpruceUrl,
     * so those actions have no effect there.
     */
    public enum UrlActions {
        DEFAULT(0),
        LOGIN(1),
        ALERT(2),
        DOCUMENT(3),
        NAVIGATE(4),
        MENU(5),
        MAP(6),
        TEL(7),
        MAILTO(8),
        ERROR(9),
        ITEMDETAIL(10),
        RESPONSE(11),
        VIEW(12),
        CONTENT(13),
        ALL(14),
        SCAN(15),
        MODALDETAIL(16),
        PAGEBACK(17),
        PAGEFORWARD(18),
        SIGNATURE(19),
        WEB(20),
        UPDATEPASSWORD(21);

        private int val;

        int value() {
            return this.val;
        }

        UrlActions(int value) {
            this.val = value;
        }
    }

    private Context ctx = null;
    private Globals m_Globals = null;
    private Common CMN = null;

    private OnUrlActionError onUrlActionError = null;
    private OnJSNavigateBack onJSNavigateBack = null;
    private OnJSPDFPageHandler onJSPDFPageHandler = null;
    private OnJSPageTitle onJSPageTitle = null;
    private JavaScriptInterface javaInterface = null;
    private BaseActivity m_Activity = null;


    public SpruceUrlHelper(Context context) {
        initialize(context);
    }

    private void initialize(Context context) {
        this.ctx = context;
        // These casts throw ClassCastException at construction unless the context is a
        // BaseActivity and its application object is a Globals.
        this.m_Activity = (BaseActivity) this.ctx;
        this.m_Globals = (Globals) this.m_Activity.getApplication();
        this.CMN = this.m_Activity.getCommon();
        // Created once per helper, so every call to getJavaScriptInterface returns this same
        // bridge object.
        this.javaInterface = new JavaScriptInterface();

    }

    // region Public Methods

    // region Code Interface Event Delegates ---


    public void setOnUrlActionError(OnUrlActionError listener) {
        onUrlActionError = listener;
    }
    public void setOnJSNavigateBack(OnJSNavigateBack listener) {
        onJSNavigateBack = listener;
    }
    public void setOnJSPageTitle(OnJSPageTitle listener) {
        onJSPageTitle = listener;
    }
    public void setOnJSPDFPageHandler(OnJSPDFPageHandler listener) {
        onJSPDFPageHandler = listener;
    }
    /**
     * Receives the message of an ERROR action. When no listener is set, ERROR actions are dropped
     * without reading the JSON.
     */
    public interface OnUrlActionError {
        void onUrlActionError(String message);
    }
    /**
     * These three implementations are empty. The bridge calls the listener fields, not these
     * methods, so they run only if this helper is passed to its own setters.
     */
    @Override
    public void onJSNavigateBack(boolean hideKeyboard) {
    }
    @Override
    public void onJSPageTitle(String title) {
    }
    @Override
    public void onJSPDFPageHandler(int curPage, int numPages) {
    }

    // endregion Code Event Delegates


    // region Getters ---

    public JavaScriptInterface getJavaScriptInterface() {
        return javaInterface;
    }


    // endregion



    public void parseNonHttpUrl(String url) {
        // Lowercases the scheme so that, for example, "MailTo:x" still matches "mailto". Schemes
        // other than tel and mailto are ignored. A URL with no scheme makes getScheme return null,
        // and toLowerCase then throws NullPointerException.
        String scheme = Uri.parse(url).getScheme().toLowerCase(CMN.getLocale());
        if (scheme.equals("tel")) {
            CMN.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else if (scheme.equals("mailto")) {
            CMN.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Copies each query parameter into the result as a string. For a repeated name,
     * getQueryParameter yields only its first value. Example:
     * "?action=navigate&path=/home&__RequestVerificationToken=abc" gives
     * {"action":"navigate","path":"/home"}.
     */
    public JSONObject parseSpruceUrl(String url) {
        Set<String> paramNames = Uri.parse(url).getQueryParameterNames();
        JSONObject param = new JSONObject();
        for (String name : paramNames) {
            // The match is case-insensitive and by substring, so any name that includes the token
            // word is excluded, whatever its prefix.
            if (!name.toUpperCase(CMN.getLocale()).contains("REQUESTVERIFICATIONTOKEN")) {
                try {
                    param.put(name, Uri.parse(url).getQueryParameter(name));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return param;
    }
    // endregion Public Methods

    // region Action Handlers ----------------------------

    // region handleSpruceUrl

    public UrlActions getAction(String value){
        UrlActions actions;
        try {
            // A name that doesn't match, and a null value, both throw inside the try and fall back
            // to DEFAULT. For example, "navigate" gives NAVIGATE and "goto" gives DEFAULT.
            actions = UrlActions.valueOf(value.toUpperCase(CMN.getLocale()));
        }
        catch(Exception ex) {
            actions = UrlActions.DEFAULT;
        }
        return actions;
    }

    public void handleSpruceUrl(WebViewFragment fragment, UrlActions action, JSONObject json, String url){
        if (action == UrlActions.NAVIGATE) {
            // Runs before delegating, so the fragment is told to clear its history before the
            // NAVIGATE load is started.
            fragment.clearHistoryOnLoad();
        }
        handleSpruceUrl(fragment.getWebView(), action, json, url);
    }

    /**
     * Each action reads its own keys from json. A missing key read through getString raises
     * JSONException, which is rethrown as RuntimeException. Actions with no branch here return
     * without effect.
     */
    public void handleSpruceUrl(final WebViewEX webView, UrlActions action, JSONObject json, String url) {
        if (action == UrlActions.DOCUMENT) {
            try {
                // The path goes to DocumentActivity unchanged. It is not joined to the target URL,
                // unlike modal detail paths.
                showDoc(json.getString("docid"), json.getString("path"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (action == UrlActions.ALERT) {
            // The alert's content comes from json. When a click reports a JavaScript function
            // name, that function is called in the page with the button id; for example,
            // "onAnswer" with id 1 loads "javascript:onAnswer(1)".
            new MsgBox() {
                @Override public void onBtnClick(int BtnId, String jsfunction) {
                    if (jsfunction != null) {
                        webView.loadUrl("javascript:" + jsfunction + "(" + BtnId + ")");
                    }
                }
            }.showAlert(ctx, json);
        } else if (action == UrlActions.MENU) {
            try {
                // jsargs is pasted in verbatim, so it must already be valid argument text. For
                // example, jsfunction "openMenu" with jsargs "'a',2" runs openMenu('a',2).
                webView.loadUrl("javascript:" + json.getString("jsfunction") + "(" +
                        json.getString("jsargs") + ")");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (action == UrlActions.NAVIGATE) {
            try {
                // The path resolves against the Globals target URL, not against the current page.
                webView.loadUrl(m_Globals.getTargetUrl() + CMN.removeLeadingSlash(json.getString("path")));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (action == UrlActions.MAP) {
            try {
                mapAddress(json.getString("address"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (action == UrlActions.TEL || action == UrlActions.MAILTO) {
            // Uses the raw URL rather than the parsed JSON, so the intent carries the original
            // tel: or mailto: URI.
            CMN.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else if (action == UrlActions.ERROR) {
            try {
                if (onUrlActionError != null) {
                    // getString runs only when a listener exists, so a missing "message" key
                    // throws only in that case.
                    onUrlActionError.onUrlActionError(json.getString("message"));
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (action == UrlActions.VIEW) {
            try {
                // Same calling convention as MENU: jsargs must be literal JavaScript argument
                // text.
                webView.loadUrl("javascript:" + json.getString("jsfunction") + "(" +
                        json.getString("jsargs") + ")");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if (action == UrlActions.SCAN) {
            showBCScanner(json);
        } else if (action == UrlActions.ITEMDETAIL) {
            DTJsonBuilder jsonDT = new DTJsonBuilder(this.ctx, json);
            // Reads "path" from the first item set of the DTJsonBuilder. The ITEMDETAIL request
            // code lets the activity's result handling tell this result apart.
            this.showModalDetail(Common.ActivityResults.ITEMDETAIL_RESULT.value(), jsonDT.itemSet(0).getStr("path"));
        } else if (action == UrlActions.MODALDETAIL || action == UrlActions.UPDATEPASSWORD) {
            // Starts at 0, but the enclosing condition admits only MODALDETAIL and UPDATEPASSWORD,
            // so one of the two cases always replaces it.
            int result = 0;
            DTJsonBuilder jsonDT = new DTJsonBuilder(this.ctx, json);
            switch (action){
                case MODALDETAIL:
                    result = Common.ActivityResults.MODALDETAIL_RESULT.value();
                    break;
                case UPDATEPASSWORD:
                    result = Common.ActivityResults.UPDATEPASSWORD_RESULT.value();
                    break;
            }
            this.showModalDetail(result, jsonDT.itemSet(0).getStr("path"));
        } else if (action == UrlActions.SIGNATURE) {
            DTJsonBuilder jsonDT = new DTJsonBuilder(this.ctx, json);
            // The JavaScript function name travels to SignatureActivity as the JSFUNCTION extra
            // and is started under the SIGNATURE request code.
            this.showSignatureCapture(jsonDT.itemSet(0).getStr("jsfunction"));
        } else if (action == UrlActions.WEB) {
            DTJsonBuilder jsonDT = new DTJsonBuilder(this.ctx, json);
            // Opens the URL through an ACTION_VIEW intent handed to the system, not in this
            // WebViewEX.
            CMN.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jsonDT.itemSet(0).getStr("url"))));
        }
    }
    // endregion

    // region Activity Launchers

    private void showDoc(String docid, String path) {
        Intent i = new Intent(this.ctx, DocumentActivity.class);
        i.putExtra("DOCID", docid);
        i.putExtra("URL", path);
        CMN.startActivity(i);
    }

    private void showModalDetail(int result, String url){
        // Makes the path absolute against the Globals target URL before passing it as the URL
        // extra.
        url = this.m_Globals.getTargetUrl() + this.CMN.removeLeadingSlash(url);
        Intent intent = new Intent(this.ctx, ModalDetailActivity.class);
        intent.putExtra("TITLE", this.ctx.getResources().getString(R.string.app_title));
        intent.putExtra("URL", url);
        // The request code chosen by the caller is what routes this result back to the right
        // handler.
        CMN.startActivityForResult(intent, result);
    }

    private void showSignatureCapture(String jsfunction) {
        Intent intent = new Intent(this.ctx, SignatureActivity.class);
        intent.putExtra("JSFUNCTION", jsfunction);
        CMN.startActivityForResult(intent, Common.ActivityResults.SIGNATURE_RESULT.value());
    }

    private void showBCScanner(JSONObject json) {
        // Without a camera feature, the scanner is never started and a message box is shown
        // instead.
        if(m_Activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            DTJsonBuilder jsonDT = new DTJsonBuilder(this.ctx, json);
            Intent intent = new Intent(this.ctx, CaptureActivity.class);
            intent.putExtra("JSFUNCTION", jsonDT.itemSet(0).getStr("jsfunction"));
            CMN.startActivityForResult(intent, Common.ActivityResults.SCAN_RESULT.value());
        } else {
            new MsgBox().Show(this.m_Activity, R.string.alert_no_scan);
        }
    }
    private void mapAddress(String address) {
        // The 0,0 coordinates leave the query to locate the place. Uri.encode escapes the address,
        // so "1 Main St" becomes "geo:0,0?q=1%20Main%20St".
        String url = String.format(CMN.getLocale(), "geo:0,0?q=%s", Uri.encode(address));
        CMN.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // endregion
    // endregion Action Handlers -------------------------


    // region JavaScriptInterface Class ---

    private class JavaScriptInterface {

        // region Java Triggers From JS ---

        // region navigateBack
        /*
         * The JavaScriptInterface.navigateBack(hideKeyboard) interface will be called from the
         * Spruce WebPage javascript and forwards the request to the navigate-back listener.
         */
        @JavascriptInterface
        public void navigateBack(boolean hideKeyboard) {
            // JavascriptInterface methods run on a WebView background thread, not the UI thread.
            // If no listener is set, the NullPointerException is thrown back into that bridge
            // call.
            onJSNavigateBack.onJSNavigateBack(hideKeyboard);
        }
        // endregion

        // region navigateHome
        /*
         * The JavaScriptInterface.navigateHome(toast) interface can be called from the
         * Spruce WebPage javascript; it currently does nothing.
         */
        @JavascriptInterface
        public void navigateHome(String toast) {
            // TODO: Method rough-in
        }
        // endregion

        // region pageTitle
        /*
         * The JavaScriptInterface.pageTitle(value) interface will be called
         * from the Spruce WebPage javascript to pass the page title to the listener.
         * A blank title falls back to the app title, or to an empty title when a logo is used.
         */
        @JavascriptInterface
        public void pageTitle(String value) {
            // Relies on the same BaseActivity cast as initialize to read whether the activity uses
            // a logo.
            BaseActivity activity = (BaseActivity)ctx;

            try {
                // Whitespace-only titles count as blank. A null value or an unset listener throws
                // here, and the catch below only logs it.
                if (!value.trim().equals("")) {
                    onJSPageTitle.onJSPageTitle(value);
                } else {
                    if (!activity.getUsesLogo()) {
                        onJSPageTitle.onJSPageTitle(ctx.getResources().getString(R.string.app_title));
                    } else {
                        onJSPageTitle.onJSPageTitle("");
                    }
                }
            } catch (Exception ex) {
                // String.valueOf keeps the log call from failing when the exception has no
                // message.
                Log.d("pageTitle", String.valueOf(ex.getMessage()));
            }
        }
        // endregion

        // region pageHandler ---
        /*
         * The JavaScriptInterface.pageHandler(curPage, numPages) interface will be called
         * from the Spruce WebPage javascript to report the current PDF page and page count
         * to the PDF page listener.
         */

        @JavascriptInterface
        public void pageHandler(int curPage, int numPages) {
            // Passes the page position through unchanged. As with navigateBack, the PDF page
            // listener must be set first.
            onJSPDFPageHandler.onJSPDFPageHandler(curPage, numPages);
        }
        // endregion

        // region showSearch
        /*
         * The JavaScriptInterface.showSearch() interface can be called
         * from the Spruce WebPage javascript; it currently does nothing.
         */
        @JavascriptInterface
        public void showSearch() {
            // TODO: Method rough-in
        }
        // endregion

        // endregion

    }
    // endregion JavaScriptInterface Class
}
