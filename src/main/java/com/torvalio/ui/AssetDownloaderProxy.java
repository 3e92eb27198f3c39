/*
 * Downloads a URL into a file on a background thread and reports back to script through its
 * onerror, ondatastream and onload properties. open normalizes the URL, records the method and
 * adds the default headers. setFile picks the target path, and setTimeout or the timeout creation
 * option sets the connect and read timeouts. send then moves to the loading state, which blocks
 * further headers, and starts a thread. That thread connects, checks the status and free space,
 * streams the body with progress events and finishes with disposehandle. abort stops a download in
 * progress by setting a flag the copy loop checks and by disconnecting the shared connection.
 */
package com.torvalio.ui;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiPlatformHelper;

@Kroll.proxy(creatableInModule = AbannanuiModule.class)
public class AssetDownloaderProxy extends KrollProxy {

    private static final String TAG = "AssetDownloaderProxy";
    private String _url;
    private String _fileName;

    /**
     * Sent as User-Agent by open; built once when the class loads, from the Titanium build, device
     * model, API level and locale.
     */
    private static final String TITANIUM_USER_AGENT = "Appcelerator Titanium/"
            + TiApplication.getInstance().getTiBuildVersion() + " (" + Build.MODEL + "; Android API Level: "
            + Integer.toString(Build.VERSION.SDK_INT) + "; " + TiPlatformHelper.getInstance().getLocale() + ";)";

    /**
     * Carries the application GUID on every request that send makes.
     */
    private static final String TITANIUM_ID_HEADER = "X-Titanium-Id";

    @Override
    public void handleCreationDict(KrollDict options) {
        super.handleCreationDict(options);

        // A timeout in the creation dictionary goes through setTimeout, in milliseconds as
        // HttpURLConnection expects.
        if (options.containsKey("timeout")) {
            setTimeout(options.getInt("timeout"));
        }
    }

    @Override
    public String getApiName() {
        return "Torvalio.UI.AssetDownloader";
    }

    /**
     * Ready states in request order; send sets LOADING directly after OPENED, and the worker
     * thread sets DONE.
     */
    public static final int READY_STATE_UNSENT = 0;
    public static final int READY_STATE_OPENED = 1;
    public static final int READY_STATE_HEADERS_RECEIVED = 2;
    public static final int READY_STATE_LOADING = 3;
    public static final int READY_STATE_DONE = 4;
    private static final int DEFAULT_BUFFER_SIZE = 4096;

    /**
     * Shared between the worker thread and abort; each of them copies it into a local before
     * disconnecting.
     */
    HttpURLConnection _client = null;
    private boolean _aborted = false;
    private int _status = -1;
    private String _statusText = "";
    private URI _uri;
    private String _method = "";
    private int _readyState = READY_STATE_UNSENT;
    /**
     * The default 0 is passed to both timeouts, which HttpURLConnection treats as no limit; only
     * -1 leaves them unset.
     */
    private int _timeout = 0;
    private String _contentEncoding;
    /**
     * Applied in send after the built-in headers, so a script value replaces the built-in
     * Content-Type or Accept-Encoding.
     */
    protected HashMap<String, String> _requestHeaders = new HashMap<String, String>();

    private int _defaultBufferSize = DEFAULT_BUFFER_SIZE;

    @Kroll.method
    public void open(String method, String url) {
        String urlString = url.toLowerCase();
        if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
            urlString = "http://" + url;
        } else {
            urlString = url;
        }

        this._method = method;
        this._url = urlString;
        // URI.create throws on a malformed URL, which leaves the ready state as it was.
        this._uri = URI.create(_url);
        this._readyState = READY_STATE_OPENED;
        // Reopening clears an earlier abort so the next send copies data again.
        this._aborted = false;

        setRequestHeader("User-Agent", TITANIUM_USER_AGENT);
        setRequestHeader("X-Requested-With", "XMLHttpRequest");
    }

    @Kroll.method
    public void send() {

        // Set before the thread starts, so setRequestHeader is refused from here on and abort
        // treats the request as in progress.
        _readyState = READY_STATE_LOADING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream input = null;
                OutputStream output = null;
                long total = 0;
                long fileLength = 0;
                boolean outofspace = false;
                boolean loaded = false;

                try {

                    URL myUrl = new URL(_url);

                    _client = (HttpURLConnection)myUrl.openConnection();
                    _client.setUseCaches(false);

                    if (_timeout != -1) {
                        _client.setReadTimeout(_timeout);
                        _client.setConnectTimeout(_timeout);
                    }

                    _client.setRequestMethod(_method);
                    // Prevent the GZIP of compressing the downloading stream
                    _client.setRequestProperty("Accept-Encoding", "identity");
                    _client.setRequestProperty(TITANIUM_ID_HEADER, TiApplication.getInstance().getAppGUID());
                    _client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    for (String header : _requestHeaders.keySet()) {
                        String value = _requestHeaders.get(header);
                        _client.setRequestProperty(header, value);
                    }

                    // getContentLength is -1 when the server sends no length; -1 then passes the
                    // free-space check, and progress is reported as -1.
                    fileLength = _client.getContentLength();

                    _status = _client.getResponseCode();
                    _statusText = _client.getResponseMessage();
                    _contentEncoding = _client.getContentEncoding();

                    // Only statuses below 400 are downloaded; any other status becomes an
                    // IOException whose message is "status : text" and whose code in onerror is
                    // that status.
                    if (_status < 400) {

                        // reject HTTP error statuses, so we don't mistakenly save an error report
                        // instead of the file
                        if (fileLength <= Common.getFreeStorageSpace()) {

                            // this will be useful to display download percentage
                            // might be -1: server did not report the length

                            // download the file
                            InputStream in = _client.getInputStream();

                            // Although identity encoding was requested, a gzip response is
                            // unpacked here so the file holds the decoded bytes.
                            if ("gzip".equalsIgnoreCase(_contentEncoding)) {
                                Log.d(TAG, "Server Response is using GZIP");
                                in = new GZIPInputStream(in);
                            }

                            input = new BufferedInputStream(in);

                            // Without a prior setFile, new File(null) throws a
                            // NullPointerException, which is reported through onerror with code
                            // -1. FileOutputStream truncates an existing file.
                            File queryFile = new File(_fileName);
                            if (!queryFile.exists()) {
                                queryFile.createNewFile();
                            }

                            output = new FileOutputStream(queryFile);

                            byte data[] = new byte[2048];
                            int count;
                            // Each read of up to 2048 bytes fires ondatastream with totalCount
                            // (the declared length), totalSize (bytes so far), size (this chunk)
                            // and progress.
                            while ((count = input.read(data)) != -1) {
                                // allow canceling
                                if (_aborted) {
                                    // An abort stops before this chunk is written, and the partial
                                    // file is left in place.
                                    break;
                                } else {
                                    total += count;
                                    output.write(data, 0, count);

                                    // Example: 1024 bytes received of 4096 gives 0.25; -1 when
                                    // the server sent no length.
                                    double progress = fileLength > 0 ? (double) total / fileLength : -1;

                                    KrollDict progressData = new KrollDict();

                                    progressData.put("totalCount", fileLength);
                                    progressData.put("totalSize", total);
                                    progressData.put("size", count);
                                    progressData.put("progress", progress);

                                    dispatchCallback("ondatastream", progressData);
                                }

                            }
                            // onload is due only when the loop ended at end of stream rather than
                            // through abort.
                            loaded = !_aborted;

                        } else {
                            // Flagged so the error carries code -999 instead of an HTTP status.
                            outofspace = true;
                            throw new IOException("There is not enough storage space to continue.");
                        }
                    } else {
                        throw new IOException(_status + " : " + _statusText);
                    }

                } catch (Throwable t) {
                    // The message falls back to the cause's message and then to the exception
                    // class name, so onerror always carries some text.
                    KrollDict data = new KrollDict();
                    String errMsg = t.getMessage();
                    if(errMsg == null && t.getCause() != null){
                        errMsg = t.getCause().getMessage();
                    }
                    if(errMsg == null){
                        errMsg = t.getClass().getName();
                    }

                    if (outofspace) {
                        data.putCodeAndMessage(-999, errMsg);
                    } else {
                        // A 404 reports code 404, while a failure with a status below 400, such as
                        // a timeout, reports -1.
                        data.putCodeAndMessage(_status >= 400 ? _status : -1, errMsg);
                    }
                    dispatchCallback("onerror", data);

                } finally {
                    // Each close is wrapped on its own, so a failing close neither hides the
                    // reported error nor skips the other cleanup.
                    try {
                        if (input != null) {
                            input.close();
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        if (output != null) {
                            output.flush();
                            output.close();
                        }
                    } catch (Throwable ignored) {
                    }
                    // Read once, as abort() may clear it meanwhile.
                    HttpURLConnection client = _client;
                    if (client != null) {
                        client.disconnect();
                    }
                }
                // Reached after both a finished copy and a reported error, so every send ends in
                // DONE.
                _client = null;
                _readyState = READY_STATE_DONE;

                // onload only for a whole download: not after onerror or abort().
                if (loaded) {
                    KrollDict e = new KrollDict();
                    e.putCodeAndMessage(0, null);
                    dispatchCallback("onload", e);
                }
                // Fired at the end of every send; abort fires it as well.
                fireEvent("disposehandle", null);
            }
        }).start();
    }

    @Kroll.method
    public void abort() {

        // Check to see if the HTTPURLConnection has started already
        if (_readyState > READY_STATE_UNSENT && _readyState < READY_STATE_DONE) {
            _aborted = true;
            HttpURLConnection client = _client;
            if (client != null) {
                // Disconnecting can end a read that is blocked in the worker, while _aborted stops
                // the loop at the next chunk.
                client.disconnect();
                _client = null;
            }
            fireEvent("disposehandle", null);
        }
    }

    @Kroll.method
    public void setRequestHeader(String header, String value) {
        // Allowed only until send starts; open resets the state so headers can be added again.
        if (_readyState > READY_STATE_OPENED) {
            throw new IllegalStateException("setRequestHeader can only be called before invoking send.");
        }

        // A null value removes the header, and a repeated header is joined, Cookie with "; " and
        // others with ", ", so Accept "a" then "b" gives "a, b".
        if (value == null) {
            _requestHeaders.remove(header);
        } else {

            if (_requestHeaders.containsKey(header)) {
                // Add-join the header, if it's already set
                String separator = "Cookie".equalsIgnoreCase(header) ? "; " : ", ";
                StringBuffer val = new StringBuffer(_requestHeaders.get(header));
                val.append(separator + value);
                _requestHeaders.put(header, val.toString());
            } else {
                _requestHeaders.put(header, value);
            }
        }
    }

    @Kroll.method
    public void setTimeout(int timeout) {
        _timeout = timeout;
    }

    @Kroll.method
    public void setFile(String fileName) {
        // Resolves the name through Common.getFileName; send writes to the resulting path.
        _fileName = Common.getFileName(fileName);
    }

    /**
     * Adds this proxy as source and calls the named script property asynchronously, so the
     * download thread does not wait for the handler.
     */
    private void dispatchCallback(String name, KrollDict data) {
        if (data == null) {
            data = new KrollDict();
        }
        data.put("source", this);
        callPropertyAsync(name, new Object[]{data});
    }
}
