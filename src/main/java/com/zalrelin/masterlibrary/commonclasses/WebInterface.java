/*
 * Runs blocking HTTP GET and POST requests on paths relative to the CommonParams target URL, and
 * returns raw text, DTJsonBuilder wrappers, JSONObjects or a file written to disk. Every doHttp
 * method opens its connection through openConnection. That method can reject main-thread calls in
 * debug mode, returns null when no network is active, sets the method and timeouts, then connects
 * through connect, which retries refused or timed-out attempts. Each doHttp method reads the
 * response and disconnects in a finally block. Construction requires a BaseActivity context, which
 * supplies CommonParams and Common.
 */
package com.zalrelin.masterlibrary.commonclasses;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.zalrelin.masterlibrary.BaseActivity;
import com.zalrelin.masterlibrary.dataobjects.DTJsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides utility methods to manage http(s) connection, request and response objects.
 */
public class WebInterface {

    // region Enum Methods ---

    public enum mimeTypes {
        /**
         * getMimeType matches an uppercased file extension to these names, so only an extension of
         * "pdf" yields PDF; every other type yields NONE.
         */
        NONE(0),
        PDF(1);

        private int val;

        int value() {
            return this.val;
        }

        mimeTypes(int value) {
            this.val = value;
        }
    }

    /**
     * name() is passed to setRequestMethod, so each constant name must be a literal HTTP verb.
     */
    public enum RequestMethods {
        GET(0),
        POST(1);

        private int val;

        int value() {
            return this.val;
        }

        RequestMethods(int value) {
            this.val = value;
        }
    }

    // endregion

    private Context ctx;
    /**
     * Timeouts are in milliseconds: 10 s to connect and 20 s to read.
     */
    private int m_connectiontimeout = 10000;
    private int m_readtimeout = 20000;
    private CommonParams mParams = null;
    private Common CMN = null;
    /**
     * Sleep between connection attempts, applied only after a failure that will be retried.
     */
    private int RETRY_DELAY_MS = 3000;

    public WebInterface(Context ctx) {
        this.ctx = ctx;
        // Construction throws ClassCastException unless the context is a BaseActivity.
        BaseActivity act = (BaseActivity)this.ctx;
        this.mParams = act.getCommonParams();
        this.CMN = act.getCommon();
    }

    // region Public Methods ---

    public HttpURLConnection openConnection(String url, RequestMethods method) {
        // Runs before any network work, so a debug-mode main-thread call fails before a connection
        // is made.
        this.checkAsync();
        HttpURLConnection connection;
        if (!isNetworkAvailable()) {
            // doHttpGet, doHttpGetJSON and doHttpPost return null when this happens.
            connection = null;
        } else {
            URL request_url;
            try {
                request_url = new URL(mParams.getTargetUrl() + this.CMN.removeLeadingSlash(url));
            } catch (MalformedURLException mue) {
                throw new RuntimeException(mue);
            }
            try {
                connection = (HttpURLConnection) request_url.openConnection();
                connection.setRequestMethod(method.name());
                if (method == RequestMethods.GET) {
                    connection.setDoInput(true);
                    connection.setDoOutput(false);
                } else {
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    // A chunk length of 0 selects the default chunk size, so the POST body streams
                    // without a preset Content-Length.
                    connection.setChunkedStreamingMode(0);
                }
                connection.setConnectTimeout(this.m_connectiontimeout);
                connection.setReadTimeout(this.m_readtimeout);
                // Every setting must be applied before connect; HttpURLConnection rejects changes
                // to the method or output mode once connected.
                connection = connect(connection);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return connection;
    }

    public void closeConnection(HttpURLConnection connection) {
        if (connection != null) { connection.disconnect(); }
    }

    /**
     * The first attempt runs at once, and delay is set only after a retryable failure. Trace:
     * attempt 1 throws ConnectException, so it sleeps 3 s; attempt 2 fails, so it sleeps again;
     * attempt 3 fails, and retryHandler returns false since attempts is 3. That is at most three
     * attempts and 6 s of sleeping, plus the timeouts.
     */
    private HttpURLConnection connect(HttpURLConnection connection) {
        boolean status = true;
        boolean delay = false;
        int attempts = 0;
        while (status) {
            try {
                if (delay) { Thread.sleep(RETRY_DELAY_MS);}
                attempts++;
                connection.connect();
                status = false;
            } catch (IOException e) {
                status = retryHandler(e, attempts);
                delay = status;
                if (!status) {
                    throw new RuntimeException(e);
                }
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
        return connection;
    }

    /**
     * Only refused connections and timeouts are retried, and only while fewer than three attempts
     * have been made. Other IOExceptions fail at once.
     */
    private boolean retryHandler(IOException e, int attempts) {
        boolean retry = false;
        if (attempts<3) {
            if (e instanceof ConnectException) {
                retry = true;
            } else if (e instanceof SocketTimeoutException) {
                retry = true;
            }
        }
        return retry;
    }


    /**
     * Decodes the entire body as UTF-8 in 4096-character chunks and returns it as one string.
     */
    public String doHttpGet(String url) {
        InputStream in;
        HttpURLConnection connection = null;
        try {
            connection = this.openConnection(url, WebInterface.RequestMethods.GET);
            if (connection == null) return null;
            in = new BufferedInputStream(connection.getInputStream());
            String jsonStr = "";

            if (in != null) {
                final char[] buffer = new char[0x1000];
                InputStreamReader isToString = new InputStreamReader(in, "UTF-8");
                StringWriter sw = new StringWriter();
                int read;
                while (-1 != (read = isToString.read(buffer))) {
                    sw.write(buffer, 0, read);
                }
                jsonStr = sw.toString();
                System.out.print(jsonStr);
                return jsonStr;
            } else {
                return null;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            // Runs on every path, including the early null return and exceptions, so the
            // connection is always disconnected.
            this.closeConnection(connection);
        }
    }

    /**
     * Same flow as doHttpGet, but the body is turned into a DTJsonBuilder by parseInput.
     */
    public DTJsonBuilder doHttpGetJSON(String url) {
        InputStream in;
        HttpURLConnection connection = null;
        try {
            connection = this.openConnection(url, WebInterface.RequestMethods.GET);
            if (connection == null) return null;
            in = new BufferedInputStream(connection.getInputStream());

            if (in != null) {
                return parseInput(in);
            } else {
                return null;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            this.closeConnection(connection);
        }
    }

    public DTJsonBuilder doHttpGetFile(String url, File file) {
        InputStream in;
        mimeTypes mime = mimeTypes.NONE;
        HttpURLConnection connection = null;
        try {
            connection = this.openConnection(url, WebInterface.RequestMethods.GET);
            // A JSON response has no "pdf" extension, so it comes back as NONE and is parsed and
            // returned instead of being written to the file.
            mime = this.getMimeType(connection.getContentType());
            in = new BufferedInputStream(connection.getInputStream());
            if (in != null) {
                if (mime == mimeTypes.NONE) {
                    return parseInput(in);
                }
                // Only a PDF response reaches here. The file is overwritten and closed by
                // try-with-resources, and the method returns null, so null means the file was
                // written.
                try (FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                    output.flush();
                }
                return null;
            } else {
                return null;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            this.closeConnection(connection);
        }
    }

    /**
     * Writes the form-encoded parameters, then reads the response line by line and parses it as
     * one JSONObject. A non-JSON response throws, wrapped as RuntimeException.
     */
    public JSONObject doHttpPost(String url, JSONObject params) {
        HttpURLConnection connection = null;
        try {
            connection = this.openConnection(url, WebInterface.RequestMethods.POST);
            if (connection == null) return null;
            String stringVals = parsePostParams(params);
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(stringVals);
            writer.flush();
            writer.close();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            if (in != null) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    // Line breaks become '\r', which JSON parsing treats as whitespace.
                    response.append('\r');
                }
                rd.close();
                return new JSONObject(response.toString());
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            this.closeConnection(connection);
        }
        return null;
    }

    /**
     * Emits "&name=value" for each key, with only the value URL-encoded. For example, {"a":"x y"}
     * gives "&a=x+y". The leading '&' is kept, and an object with no names gives "".
     */
    private String parsePostParams(JSONObject params) {
        try {
            String result = "";
            JSONArray names = params.names();
            int len = names == null ? 0 : names.length();
            for (int i=0; i<=len-1; i++) {
                result += "&";
                result += names.getString(i) + "=" +
                        URLEncoder.encode(params.getString(names.getString(i)),"UTF-8");
            }
            return result;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Reads the stream as UTF-8 in 4096-character chunks, then builds the DTJsonBuilder from the
     * full text.
     */
    private DTJsonBuilder parseInput(InputStream in) throws Exception {
        final char[] buffer = new char[0x1000];
        InputStreamReader isToString = new InputStreamReader(in, "UTF-8");
        StringWriter sw = new StringWriter();
        int read;
        while (-1 != (read = isToString.read(buffer))) {
            sw.write(buffer, 0, read);
        }
        String jsonStr = sw.toString();
        System.out.print(jsonStr);
        return new DTJsonBuilder(this.ctx, jsonStr);
    }

    private mimeTypes getMimeType(String contentType) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // For example, "application/pdf" maps to "pdf" and so to PDF. A type mapping to "html"
        // makes valueOf throw, and the catch turns that into NONE.
        String extension = mime.getExtensionFromMimeType(contentType);
        mimeTypes result;
        try {
            result = (extension != null ?
                    mimeTypes.valueOf(extension.toUpperCase(CMN.getLocale())) :
                    mimeTypes.NONE);
        } catch (Exception ex) {
            result = mimeTypes.NONE;
        }
        return result;
    }
    // endregion Public Methods

    // region Private Methods ---

    /**
     * Used to detect whether the http(s) request is being executed on the Main
     * application thread by checking the name of the current looper's thread.
     */
    private void checkAsync() {
        // Checked only when the DEBUG option is on. The main thread is recognised by its looper
        // thread being named "main", and threads without a looper always pass.
        if (mParams.getDebugOpt("DEBUG")) {
            Looper looper = Looper.myLooper();
            if (looper != null && looper.getThread().getName().equals("main")) {
                Exception e = new Exception("Http request is running on Main thread");
                throw new RuntimeException(e);
            }
        }
    }

    // endregion Private Methods

    /**
     * Check to see if a network connection is available on the device
     *
     * @return Boolean where true indicates that network is available
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) this.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Uses form encoding, so spaces become '+': "a b&c" becomes "a+b%26c".
     */
    public String encodeUrlValue(String val) {
        try {
            return URLEncoder.encode(val, "UTF-8");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


}
