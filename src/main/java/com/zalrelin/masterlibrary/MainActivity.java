/*
 * Hosts two web-view fragments, a menu pane inside a sliding layout and a content pane, and drives
 * the app's startup and login sequence. After activation, a background task prepares the local
 * database, uploads stored crash logs and checks the terms version; the flow then shows the EULA
 * activity, the login activity, or logs in straight away with stored credentials. A successful
 * login loads the menu and content URLs. The overlay is hidden once both pages report loaded,
 * tracked by m_doingLogin, m_menuLoaded and m_contentLoaded. Parsed custom-URL actions from either
 * page are routed to the fragment they target, and credentials and settings move between
 * SharedPreferences and CommonParams.
 */
package com.zalrelin.masterlibrary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalrelin.masterlibrary.commonclasses.Common;
import com.zalrelin.masterlibrary.commonclasses.CommonParams;
import com.zalrelin.masterlibrary.commonclasses.CookieManagerEX;
import com.zalrelin.masterlibrary.commonclasses.Globals;
import com.zalrelin.masterlibrary.commonclasses.LocalDatabase;
import com.zalrelin.masterlibrary.commonclasses.SnapDump;
import com.zalrelin.masterlibrary.commonclasses.SpruceUrlHelper;
import com.zalrelin.masterlibrary.dataobjects.DTJsonBuilder;
import com.zalrelin.masterlibrary.dataobjects.DTLogin;
import com.zalrelin.masterlibrary.dataobjects.DTMetricsDtl;
import com.zalrelin.masterlibrary.dataobjects.DTMetricsHdr;
import com.zalrelin.masterlibrary.interfaces.OnJSNavigateBack;
import com.zalrelin.masterlibrary.interfaces.OnJSPageTitle;
import com.zalrelin.masterlibrary.interfaces.OnSpruceUrlParsed;
import com.zalrelin.masterlibrary.interfaces.OnWebPageLoaded;
import com.zalrelin.masterlibrary.interfaces.OnWebPageStarted;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Pane that receives MENU actions and views typed "menu"; mContent receives NAVIGATE, page
     * back/forward and views typed "content".
     */
    private WebViewFragment mFragment = null;
    private WebViewFragment mContent = null;

    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;

    /**
     * Set after login() opens the login activity, so a later login() call goes straight to
     * doLogin; loginSuccess clears it.
     */
    private boolean isShowing = false;
    private LinearLayout layout_overlay = null;
    /**
     * Third path returned by a successful login; when non-null, the change-password menu item is
     * shown and can be used.
     */
    private String mChangePasswordPath = null;
    private boolean m_menuLoaded = false;
    private boolean m_contentLoaded = false;
    /**
     * True while the freshly loaded menu and content pages are still pending; the overlay is
     * hidden once both have loaded.
     */
    private boolean m_doingLogin = true;
    /**
     * Copied from the stored first-use flag at login, so the sliding pane opens once after the
     * first login's pages load.
     */
    private boolean m_firstUse = false;
    /**
     * Set by Stop; Resume uses it to re-check credentials only when coming back from a stop.
     */
    private boolean m_Stopped = false;
    /**
     * Stops Resume from starting a second credential check while one is failing; cleared on a
     * successful check or a successful login result.
     */
    private boolean m_checkLogin = false;
    private SpruceUrlHelper urlHelper = null;
    private SlidingPaneLayout sliding_layout = null;
    /**
     * Main-menu action item, kept so configurationChanged can show it on tablets only in portrait.
     */
    private MenuItem mMenu = null;


    /* Event Listeners */

    //region SpruceUrlParsed

    OnSpruceUrlParsed mFragment_SpruceUrlParsed = new OnSpruceUrlParsed() {

        // NAVIGATE always goes to the content pane. VIEW is routed by the "type" of the first JSON
        // item: "menu" goes to this pane, "content" goes to the content pane, and any other value
        // goes to both. Page back/forward refreshes the title, and for back also the up indicator,
        // from the content pane. Any other action stays with the menu pane.
        @Override
        public void onSpruceUrlParse(SpruceUrlHelper.UrlActions action, JSONObject json, String page) {


            if(action == SpruceUrlHelper.UrlActions.NAVIGATE) {
                urlHelper.handleSpruceUrl(mContent, action, json, page);
            }
            else if(action == SpruceUrlHelper.UrlActions.VIEW) {
                DTJsonBuilder dt = new DTJsonBuilder(mFragment.getActivity(), json);
                String type = dt.itemSet(0).getStr("type");

                if (type.equals("menu")) {
                    urlHelper.handleSpruceUrl(mFragment, action, json, page);
                } else if (type.equals("content")) {
                    urlHelper.handleSpruceUrl(mContent, action, json, page);
                } else {
                    urlHelper.handleSpruceUrl(mFragment, action, json, page);
                    urlHelper.handleSpruceUrl(mContent, action, json, page);
                }
            }
            else if(action == SpruceUrlHelper.UrlActions.PAGEBACK || action == SpruceUrlHelper.UrlActions.PAGEFORWARD) {

                if (action == SpruceUrlHelper.UrlActions.PAGEBACK)
                    toggleUpIndicator(mContent.canGoBack());

                DTJsonBuilder dt = new DTJsonBuilder(mContent.getActivity(), json);
                setActivityTitle(dt.itemSet(0).getStr("title"));
            }
            else {
                urlHelper.handleSpruceUrl(mFragment, action, json, page);
            }
        }

    };

    OnSpruceUrlParsed mContent_SpruceUrlParsed = new OnSpruceUrlParsed() {
        // Mirror of the menu-pane router, except that MENU actions are sent to the menu pane and
        // unmatched actions stay with the content pane.
        @Override
        public void onSpruceUrlParse(SpruceUrlHelper.UrlActions action, JSONObject json, String page) {
            if(action == SpruceUrlHelper.UrlActions.MENU) {
                urlHelper.handleSpruceUrl(mFragment, action, json, page);
            }
            else if(action == SpruceUrlHelper.UrlActions.VIEW) {
                DTJsonBuilder dt = new DTJsonBuilder(mContent.getActivity(), json);
                String type = dt.itemSet(0).getStr("type");

                if (type.equals("menu")) {
                    urlHelper.handleSpruceUrl(mFragment, action, json, page);
                } else if (type.equals("content")) {
                    urlHelper.handleSpruceUrl(mContent, action, json, page);
                } else {
                    urlHelper.handleSpruceUrl(mFragment, action, json, page);
                    urlHelper.handleSpruceUrl(mContent, action, json, page);
                }
            }
            else if(action == SpruceUrlHelper.UrlActions.PAGEBACK || action == SpruceUrlHelper.UrlActions.PAGEFORWARD) {

                if (action == SpruceUrlHelper.UrlActions.PAGEBACK)
                    toggleUpIndicator(mContent.canGoBack());

                DTJsonBuilder dt = new DTJsonBuilder(mContent.getActivity(), json);
                setActivityTitle(dt.itemSet(0).getStr("title"));
            }
            else {
                urlHelper.handleSpruceUrl(mContent, action, json, page);
            }
        }
    };

    //endregion


    //region WebViewFragment Events

    OnWebPageLoaded mFragment_OnWebPageLoaded = new OnWebPageLoaded() {

        // Marks the menu page as loaded during login; the overlay is hidden only when the content
        // page has also finished, whichever of the two finishes last.
        @Override
        public void onWebPageLoaded(String url) {

            if(m_doingLogin) {
                m_menuLoaded = true;

                if(m_doingLogin) {
                    if(m_contentLoaded) {
                        m_doingLogin = false;
                        toggleOverlayVisible(true);
                    }
                }
            }
        }
    };

    OnWebPageStarted mContent_OnWebPageStarted = new OnWebPageStarted() {

        // Any new content page closes an open sliding pane so the page is not hidden behind the
        // menu.
        @Override
        public void onWebPageStarted(String url) {
            if(sliding_layout.isOpen())
                toggleSlidingPane();
        }
    };
    OnWebPageLoaded mContent_OnWebPageLoaded = new OnWebPageLoaded() {

        // Counterpart of the menu-pane load handler. After every content load, the up indicator is
        // also refreshed from the content pane's history.
        @Override
        public void onWebPageLoaded(String url) {

            if(m_doingLogin) {

                m_contentLoaded = true;

                if(m_menuLoaded) {
                    m_doingLogin = false;
                    toggleOverlayVisible(true);
                }
            }
            toggleUpIndicator(mContent.canGoBack());
        }

    };

    WebViewFragment.OnProgressCancelListener webView_OnProgressCanceled = new WebViewFragment.OnProgressCancelListener() {
        // Cancelling a page's progress behaves exactly like pressing the back key.
        @Override
        public void onProgressCancel() {
            onBackButtonPress(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    };


    //endregion


    //region Javascript API Page Callbacks


    OnJSNavigateBack mFragment_OnJSNavigateBack = new OnJSNavigateBack() {
        // The page's navigateBack() reports false when it could not go back; the user is then
        // asked whether to close the app.
        @Override
        public void onJSNavigateBack(boolean value) {
            if(!value) {
                promptForClose();
            }
        }
    };

    OnJSNavigateBack mContent_OnJSNavigateBack = new OnJSNavigateBack() {
        @Override
        public void onJSNavigateBack(boolean value) {
            if(!value) {
                promptForClose();
            }
        }
    };

    OnJSPageTitle mContent_OnJSPageTitle = new OnJSPageTitle() {
        // A non-blank title turns the logo on and a blank one turns it off. An exception, such as
        // one from a null value, is printed and the title is left unchanged.
        @Override
        public void onJSPageTitle(String value) {
            try {

                if(!value.trim().equals(""))
                    toggleLogo(true);
                else
                    toggleLogo(false);

                setActivityTitle(value);
            }
            catch(Exception e) {
                System.out.print(e.getMessage());
            }
        }
    };

    //endregion


    //region Sliding Pane Event Listeners

    SlidingPaneLayout.PanelSlideListener sliding_layout_PanelSlideListener = new SlidingPaneLayout.PanelSlideListener() {

        // The slide callbacks are all empty; pane state is read on demand through isOpen().
        @Override
        public void onPanelClosed(View panel) {
        }

        @Override
        public void onPanelOpened(View panel) {
        }

        @Override
        public void onPanelSlide(View panel, float slideOffset) {

        }
    };

    //endregion



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity's onCreate variant takes the layout resource, so the view lookups below
        // need it to run first.
        super.onCreate(savedInstanceState, R.layout.activity_main_slide);

        sliding_layout = (SlidingPaneLayout)findViewById(R.id.sliding_layout);
        mFragment = (WebViewFragment) getFragmentManager().findFragmentById(R.id.WebViewFragment1);
        mFragment.setOnSpruceUrlParsed(mFragment_SpruceUrlParsed);
        mFragment.setOnWebPageLoaded(mFragment_OnWebPageLoaded);
        mFragment.setOnProgressCancelListener(webView_OnProgressCanceled);
        mFragment.setOnJSNavigateBack(mFragment_OnJSNavigateBack);

        // Both panes share the progress-cancel listener, but only the content pane reports page
        // starts and titles.
        mContent = (WebViewFragment) getFragmentManager().findFragmentById(R.id.WebViewFragment2);
        mContent.setOnSpruceUrlParsed(mContent_SpruceUrlParsed);
        mContent.setOnWebPageStarted(mContent_OnWebPageStarted);
        mContent.setOnWebPageLoaded(mContent_OnWebPageLoaded);
        mContent.setOnProgressCancelListener(webView_OnProgressCanceled);
        mContent.setOnJSNavigateBack(mContent_OnJSNavigateBack);
        mContent.setOnJSPageTitle(mContent_OnJSPageTitle);

        layout_overlay = (LinearLayout) findViewById(R.id.layout_overlay);

        // Order matters here. setGlobalParams reads the UUID from the loaded preferences and the
        // URLALT debug option, so both must be loaded first.
        loadPreferences();
        loadDebugOpts();
        setGlobalParams();

        // The later setDefault call replaces this handler, leaving CookieManagerEX with ACCEPT_ALL
        // as the process-wide java.net cookie handler; WebView cookies are enabled separately.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);

        CookieManagerEX coreCookieManager = new CookieManagerEX(null, CookiePolicy.ACCEPT_ALL, this);
        CookieHandler.setDefault(coreCookieManager);

        urlHelper = new SpruceUrlHelper(this);

        sliding_layout.setPanelSlideListener(sliding_layout_PanelSlideListener);
    }

    @Override
    protected void Activated() {
        super.Activated();
        onActivated();
    }

    @Override
    protected void Stop() {
        m_Stopped = true;
    }

    @Override
    protected void Resume() {

        if(m_Stopped && !m_checkLogin) {
            m_checkLogin = true;
            new SPTask(this, "") {

                String msg = null;

                @Override
                public boolean doBackgroundTask() {
                    DTLogin dt = new DTLogin(m_context);
                    msg = dt.doLogin(buildUserLogin());
                    return msg == null;
                }

                @Override
                public void doPostTask(int result) {

                    if(result != 1)
                        new MsgBox() {
                            @Override
                            public void onBtnClick(int which) {
                                showLoginDialog();
                            }
                        }.ShowAsync(m_context, "", msg, MsgBox.PositiveButton.OK);
                    else
                        m_checkLogin = false;
                }

            }.execute();
        }
        m_Stopped = false;
    }

    /**
     * On tablets the main-menu item is shown only in portrait; phones are left unchanged.
     */
    @Override
    protected void configurationChanged(Configuration newConfig) {

        if(!getIsPhone() && mMenu != null) {
            mMenu.setVisible(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        }

    }

    @Override
    protected int setOptionsMenu() {
        // The DEBUG debug option selects the developer menu resource.
        return getGlobals().getCommonParams().getDebugOpt("DEBUG") ? R.menu.devel : R.menu.base;
    }

    @Override
    protected Menu prepareOptionsMenu(Menu menu) {
        // Runs again after invalidateOptionsMenu in loginSuccess, so the change-password item
        // follows the current login.
        menu.findItem(R.id.action_changepassword).setVisible(mChangePasswordPath != null);
        mMenu = menu.findItem(R.id.action_mainmenu);
        return menu;
    }

    @Override
    protected boolean onBackButtonPress(KeyEvent e) {
        if(mContent.canGoBack())
            mContent.loadUrl("javascript:navigateBack()");
        else
            promptForClose();
        return true;
    }

    @Override
    protected void actionItemSelected(int value) {

        if (value == R.id.action_logout) {
            doLogout();
        }
        else if(value == R.id.action_mainmenu) {
            toggleSlidingPane();
        }
        else if (value == android.R.id.home) {
            onBackButtonPress(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        else if(value == R.id.action_changepassword ) {
            if(mChangePasswordPath != null) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("path", mChangePasswordPath);
                    // Routed through the content router's default branch, so the content pane
                    // handles UPDATEPASSWORD with {"path": mChangePasswordPath}.
                    mContent_SpruceUrlParsed.onSpruceUrlParse(SpruceUrlHelper.UrlActions.UPDATEPASSWORD, json, mChangePasswordPath);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Copies stored settings into CommonParams with these defaults: null UUID, account and
     * password, empty email and EULA version, Account auth type, and first use true. The stored
     * auth int is used as an index into values(), so each type's value() must equal its position,
     * or the lookup throws.
     */
    private void loadPreferences() {
        CommonParams cp = getGlobals().getCommonParams();
        Resources rs = getResources();

        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(this);

        cp.setUUID(prefs.getString(rs.getString(R.string.pref_uuid), null));
        cp.setUserAccount(prefs.getString(rs.getString(R.string.pref_useraccount), null));
        cp.setPassword(prefs.getString(rs.getString(R.string.pref_password), null));
        cp.setUserEmail(prefs.getString(rs.getString(R.string.pref_email), ""));
        cp.setAuthLogin(DTLogin.authLoginTypes.values()[prefs.getInt(rs.getString(R.string.pref_authlogin), DTLogin.authLoginTypes.Account.value())]);
        cp.setFirstUse(prefs.getBoolean(rs.getString(R.string.pref_firstuse), true));
        cp.setEulaVersion(prefs.getString(rs.getString(R.string.pref_eula), ""));
    }

    /**
     * Needs prefs to have been set by loadPreferences in onCreate. apply() writes to disk
     * asynchronously.
     */
    private void savePreferences() {
        CommonParams cp = getGlobals().getCommonParams();
        Resources rs = getResources();

        editor = prefs.edit();
        editor.putString(rs.getString(R.string.pref_uuid), cp.getUUID());
        editor.putString(rs.getString(R.string.pref_useraccount), cp.getUserAccount());
        editor.putString(rs.getString(R.string.pref_password), cp.getPassword());
        editor.putString(rs.getString(R.string.pref_email), cp.getUserEmail());
        editor.putInt(rs.getString(R.string.pref_authlogin), cp.getAuthLogin().value());
        editor.putBoolean(rs.getString(R.string.pref_firstuse), cp.getFirstUse());
        editor.putString(rs.getString(R.string.pref_eula), cp.getEulaVersion());

        editor.apply();
    }

    private void setGlobalParams() {
        try {

            CommonParams cp = getCommonParams();

            // The UUID is generated only when none is stored, and it is persisted at the next
            // savePreferences, so it stays stable across launches.
            if (cp.getUUID() == null) {
                cp.setUUID(UUID.randomUUID().toString());
            }

            if (!cp.getDebugOpt("URLALT"))
                getGlobals().setTargetUrl(getResources().getString(R.string.target_url));
            else
                getGlobals().setTargetUrl(getResources().getString(R.string.target_url_alt));

            cp.setIsPhone(getResources().getBoolean(R.bool.isPhone));

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void initLocalDatabase() {

        try {
            LocalDatabase db = new LocalDatabase(this);

            // Force creation of the database on initial install
            db.openDB();
            db.closeDB();
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Splits the resource on commas, so "DEBUG,URLALT" enables the DEBUG and URLALT options.
     */
    private void loadDebugOpts() {
        Resources r = getResources();
        String DebugOption = r.getString(R.string.debug_option);

        getCommonParams().setDebugOpts(DebugOption.split("\\,"));
    }

    /**
     * LoginActivity receives the full login URL; its result arrives in onActivityResultReturned as
     * LOGIN_RESULT with a PATHS array.
     */
    private void showLoginDialog() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("URL", buildLoginRequest());
        startActivityForResult(intent, Common.ActivityResults.LOGIN_RESULT.value());
    }


    /* BEGIN Login / Logout Methods, Callbacks and Helpers */

    private String buildLoginRequest() {
        // Credentials are added only when an account is stored; otherwise user, password and email
        // are all passed as null.
        DTLogin dt = new DTLogin(this);

        String user = null;
        String pass = null;
        String email = null;

        CommonParams cp = getCommonParams();
        if (cp.getUserAccount() != null) {
            user = cp.getUserAccount();
            pass = cp.getPassword();
            email = cp.getUserEmail();
        }

        return getGlobals().getTargetUrl() + dt.buildLoginUrl(user, pass, email);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // Backslashes are escaped first so the escapes added afterwards are not doubled; for
        // example, a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    protected void onActivityResultReturned(int code, boolean ok, Intent data) {

        // A successful login with data passes PATHS (menu, content and change-password paths) to
        // loginSuccess; a cancelled login or a missing result closes the activity.
        if (code == Common.ActivityResults.LOGIN_RESULT.value()) {
            if(ok) {
                m_checkLogin = false;

                if(data != null) {
                    String[] urls = data.getStringArrayExtra("PATHS");
                    loginSuccess(urls);
                }
                else
                    finish();
            }
            else
                finish();

        }
        else if(code == Common.ActivityResults.EULA_RESULT.value()) {
            // Declining the EULA closes the app; accepting it stores the version and continues to
            // login.
            if (ok)
                eulaAccepted(data.getStringExtra("VERSION"));
            else
                finish();
        }
        else if(code == Common.ActivityResults.ITEMDETAIL_RESULT.value() && ok) {
            // Item and modal detail results both return a URL-style JSON string that is routed to
            // the panes by its type.
            String url = data.getStringExtra("JSON");
            parseModalDetailResult(url);
        }
        else if(code == Common.ActivityResults.MODALDETAIL_RESULT.value() && ok) {
            String url = data.getStringExtra("JSON");
            parseModalDetailResult(url);
        }
        else if(code == Common.ActivityResults.UPDATEPASSWORD_RESULT.value() && ok) {
            String password = data.getStringExtra("UPDATEPASSWORD");
            String message = data.getStringExtra("MESSAGE");

            // The new password goes into CommonParams and preferences, so later automatic logins
            // use it.
            getCommonParams().setPassword(password);
            savePreferences();

            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        else if(code == Common.ActivityResults.SCAN_RESULT.value()) {

            if(data != null) {

                String jsfunction = data.getStringExtra("JSFUNCTION");
                String barcode = data.getStringExtra("BARCODE");

                // A missing barcode becomes an empty string. For example, function onScan with
                // barcode A'1 loads javascript:onScan('A\'1').
                if(barcode == null)
                    barcode = "";

                if(jsfunction != null)
                    mContent.loadUrl("javascript:" + jsfunction + "('" + escapeJsString(barcode) + "')");
            }
        }
        else if(code == Common.ActivityResults.SIGNATURE_RESULT.value()) {

            if(data != null) {
                String jsfunction = data.getStringExtra("JSFUNCTION");
                String signature = data.getStringExtra("SIGNATURE");

                // Without a signature, the page function is called with no arguments.
                if(signature != null)
                    mContent.loadUrl("javascript:" + jsfunction + "('" + escapeJsString(signature) + "')");
                else
                    mContent.loadUrl("javascript:" + jsfunction + "()");
            }
        }
    }

    private void parseModalDetailResult(String url) {

        DTJsonBuilder dt = new DTJsonBuilder(this);
        dt.injectUrl(url);
        String type = dt.itemSet(0).getStr("type");

        if (type.equals("menu")) {
            mFragment_SpruceUrlParsed.onSpruceUrlParse
                    (SpruceUrlHelper.UrlActions.VIEW, dt.getJson(), url);
        } else if (type.equals("content")) {
            mContent_SpruceUrlParsed.onSpruceUrlParse
                    (SpruceUrlHelper.UrlActions.VIEW, dt.getJson(), url);
        } else {

            mFragment_SpruceUrlParsed.onSpruceUrlParse
                    (SpruceUrlHelper.UrlActions.VIEW, dt.getJson(), url);

            mContent_SpruceUrlParsed.onSpruceUrlParse
                    (SpruceUrlHelper.UrlActions.VIEW, dt.getJson(), url);
        }
    }

    /**
     * Expects at least three entries: menu URL, content URL and change-password path. The
     * first-use flag is read before it is cleared and saved. Setting m_doingLogin makes both load
     * handlers wait for these two pages before hiding the overlay. Saving here also persists an
     * EULA version that was just accepted.
     */
    private void loginSuccess(String[] urls) {
        m_firstUse = getCommonParams().getFirstUse();
        isShowing = false;
        m_doingLogin = true;
        getCommonParams().setFirstUse(false);

        savePreferences();
        // Clearing history makes the new pages the root, so back goes to the close prompt instead
        // of the previous session.
        mFragment.clearHistoryOnLoad();
        mContent.clearHistoryOnLoad();
        mFragment.loadUrl(urls[0]);
        mContent.loadUrl(urls[1]);

        mChangePasswordPath = urls[2];
        invalidateOptionsMenu();
    }

    private void doFirstUse() {
        toggleSlidingPane();
    }

    private boolean haveLoginInfo() {
        return getCommonParams().getUserAccount() != null && getCommonParams().getPassword() != null;
    }

    private void promptForClose() {
        // Only the YES button finishes the activity; any other button leaves it open.
        new MsgBox() {
            @Override
            public void onBtnClick(int which) {
                if (which == PositiveButton.YES.value())
                    MainActivity.this.finish();
            }
        }.ShowYesNo(this, "", getResources().getString(R.string.alert_close));
    }

    private void onActivated() {

        // The Globals instance is passed to execute and read back through getParams. The
        // background step asks for the terms version of this platform and app version. An empty
        // response is fatal; a response whose success flag is false yields a message, which is
        // shown before the login activity.
        new SPTask(this, true) {

            String url = "";
            String msg = "";
            DTJsonBuilder dt = null;
            Globals gbls = null;
            String version = "";

            @Override
            public boolean doBackgroundTask() {
                gbls = (Globals)this.getParams();

                initLocalDatabase();
                sendCrashLogs();

                // show eula

                dt = new DTJsonBuilder(m_context);
                url = "/terms/version?platform=" + DTMetricsHdr.Platforms.Android.value() + "&appversion=" + gbls.getPackageInfo().versionName;

                dt.get(url);

                if(dt.count() > 0) {

                    if(dt.itemSet(0).getBool("success")) {
                        version = dt.itemSet(0).getStr("version");
                        return true;
                    }
                    else
                        msg = dt.itemSet(0).getStr("message");
                }
                else {
                    throwFatalException(new Exception("Error retrieving EULA"));
                }

                return false;
            }

            @Override
            public void doTaskCanceled() {
                MainActivity.this.finish();
            }

            @Override
            public void doPostTask(int result) {

                if(result == 1) {
                    // A terms version equal to the accepted one skips the EULA; any other value
                    // shows the EULA page from the returned path.
                    if(version.equals(getCommonParams().getEulaVersion()))
                        login();
                    else
                        showEulaAgreement(dt.itemSet(0).getStr("path"), version);
                }
                else {
                    new MsgBox() {
                        @Override
                        public void onBtnClick(int which) {
                            showLoginDialog();
                        }
                    }.ShowAsync(m_context, "", msg, MsgBox.PositiveButton.OK);
                }
            }
        }.execute(getGlobals());
    }

    /**
     * Each stored crash is sent as a report, and then every row is deleted. An exception before
     * the delete leaves the rows for the next start, and the database is always closed.
     */
    private void sendCrashLogs() {
        LocalDatabase db = new LocalDatabase(this);
        try {
            db.openDB();

            LocalDatabase.DataSource ds = db.getDataSource();
            List<LocalDatabase.CrashLogTable.CrashItem> list =
                    ds.getCrashLogTable().SelectAll();

            for(LocalDatabase.CrashLogTable.CrashItem c : list) {
                SnapDump snap = new SnapDump(this, c.SPStackTrace(), c.SPDate());
                snap.sendReport();
            }

            ds.getCrashLogTable()
                    .Delete(LocalDatabase.CrashLogTable.fields.DetailID.name() + " > -1");
        }
        catch (Exception e) {
            Log.d("SendCrashLogs", String.valueOf(e.getMessage()));
        }
        finally {
            db.closeDB();
        }
    }

    /**
     * The version is kept only in CommonParams until loginSuccess saves preferences.
     */
    private void eulaAccepted(String version) {
        getCommonParams().setEulaVersion(version);
        login();
    }

    private void showEulaAgreement(String url, String version) {

        Intent intent = new Intent(this, EulaActivity.class);
        intent.putExtra("TITLE", getResources().getString(R.string.title_terms_and_conditions));
        // The leading slash is removed from the returned path before it is appended to the target
        // URL.
        intent.putExtra("URL", getGlobals().getTargetUrl() + getCommon().removeLeadingSlash(url));
        intent.putExtra("VERSION", version);
        startActivityForResult(intent, Common.ActivityResults.EULA_RESULT.value());
    }

    private void login() {

        // The first call without credentials opens the login activity. A call with stored
        // credentials, or one made after the dialog has already been shown, logs in directly.
        if(!isShowing && !haveLoginInfo()) {
            showLoginDialog();
            isShowing = true;
        }
        else
            doLogin();
    }

    private void doLogin() {


        // A null message from doLogin means success, which also records login metrics. The menu
        // and content paths are prefixed with the target URL, while the change-password path is
        // passed on unprefixed.
        new SPTask(this, true) {

            String msg = "";
            DTLogin dt = null;

            @Override
            public boolean doBackgroundTask() {
                dt = new DTLogin(m_context);
                msg = dt.doLogin(buildUserLogin());

                if(msg == null) {
                    getCommon().doLoginMetrics();
                    return true;
                }
                else
                    return false;
            }

            @Override
            public void doTaskCanceled() {
                MainActivity.this.finish();
            }

            @Override
            public void doPostTask(int result) {

                if (result == 1) {
                    loginSuccess(new String[] { getGlobals().getTargetUrl() + dt.itemSet(0).MenuPath,
                            getGlobals().getTargetUrl() + dt.itemSet(0).DetailPath,
                            dt.itemSet(0).ChangePasswordPath
                    });
                }
                else {
                    new MsgBox() {
                        @Override
                        public void onBtnClick(int which) {
                            showLoginDialog();
                        }
                    }.ShowAsync(m_context, "", msg, MsgBox.PositiveButton.OK);
                }

            }

        }.execute();
    }

    private JSONObject buildUserLogin() {
        // Keys come from the enum names. With org.json, putting a null value removes the key, so a
        // missing account or password is left out.
        JSONObject json = new JSONObject();

        try {
            json.put(DTLogin.JSONfieldEnum.username.name(), getCommonParams().getUserAccount());
            json.put(DTLogin.JSONfieldEnum.password.name(), getCommonParams().getPassword());
            json.put(DTLogin.JSONfieldEnum.email.name(), getCommonParams().getUserEmail());

            return json;
        }
        catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void doLogout() {
        // Only YES starts the logout.
        new MsgBox() {

            @Override
            public void onBtnClick(int which) {
                if(which == MsgBox.PositiveButton.YES.value())
                    onLogout();
            }
        }.ShowYesNo(this, "", getResources().getString(R.string.alert_logout));
    }

    private void onLogout() {

        // The background step posts a Logout metric with the UUID, account number and user name.
        // It always returns true, so the post step always clears the session.
        new SPTask(this) {

            CommonParams params = MainActivity.this.getCommonParams();

            @Override
            public boolean doBackgroundTask() {
                DTMetricsDtl metricsDtl = new DTMetricsDtl(m_context);

                DTMetricsDtl.Item item = metricsDtl.new Item();
                item.Guid = params.getUUID();
                item.UserAccount = params.getAccountNumber();
                item.MetricKey = params.getUserName();
                item.MetricType = DTMetricsDtl.MetricTypes.Logout;
                item.MetricValue = "";

                DTMetricsDtl.DTInsert insertDtl = metricsDtl.new DTInsert(item);
                metricsDtl.post(insertDtl);

                return true;
            }

            @Override
            public void doTaskCanceled() {
                MainActivity.this.finish();
            }

            @Override
            public void doPostTask(int result) {
                // Clears the stored credentials, resets the auth type and persists the change. It
                // then blanks both panes, resets the load flags, shows the overlay, disables up
                // navigation and reopens login.
                params.setUserAccount(null);
                params.setPassword(null);
                params.setAuthLogin(DTLogin.authLoginTypes.Account);

                MainActivity.this.savePreferences();
                mFragment.clearHistoryOnLoad();
                mContent.clearHistoryOnLoad();
                mFragment.loadUrl("about:blank");
                mContent.loadUrl("about:blank");

                m_menuLoaded = false;
                m_contentLoaded = false;

                MainActivity.this.toggleOverlayVisible(false);

                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
                showLoginDialog();
            }
        }.execute();

    }

    private void toggleSlidingPane() {

        if(sliding_layout.isOpen())
            sliding_layout.closePane();
        else
            sliding_layout.openPane();
    }

    /**
     * true means the pages are ready, so the overlay is removed. On the first ready state after a
     * first-use login, the sliding pane is toggled once.
     */
    private void toggleOverlayVisible(boolean value) {
        if(value) {
            layout_overlay.setVisibility(View.GONE);

            if(m_firstUse) {
                doFirstUse();
                m_firstUse = false;
            }
        }
        else
            layout_overlay.setVisibility(View.VISIBLE);
    }
}
