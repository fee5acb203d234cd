/*
 * Describes one HTTP request through a fluent builder of path, query params, headers, method and
 * timeouts, and runs it on HttpURLConnection, buffering or streaming the response. buildConnection
 * assembles a fresh connection from the current fields on each request, so builder changes apply
 * to the next call; connect then reads the status and turns an error body into an
 * MLServerException. The read and transfer methods wrap their loop in a StreamCallback that
 * doRequest feeds with the response stream and Content-Length, while doRequest(InputStream) and
 * upload write a request body first. Progress goes out as a percentage through
 * broadcastProgressIfNeeded, and a false result stops the loop.
 */
package com.dalvomex.utils;

import com.dalvomex.MLLog;
import com.dalvomex.exception.MLException;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HttpHandle extends SourceHandle {

    private static final String TAG = "HttpHandle";

    /**
     * 15 seconds, in the milliseconds HttpURLConnection expects; used for both connect and read
     * unless overridden.
     */
    private static final int DEFAULT_TIMEOUT = 15 * 1000;
    private static final int DEFAULT_BUFFER_SIZE = 4098;

    /**
     * Chunk size for every request-body and response loop here; each loop allocates its own buffer
     * of this size.
     */
    private int bufferSize = DEFAULT_BUFFER_SIZE;

    private String path;
    private String method;
    private int connectTimeout;
    private int readTimeout;
    /**
     * Set only by the URL constructor; when non-null it takes precedence, and path and params are
     * ignored by buildConnection.
     */
    private URL url;
    /**
     * May be null, meaning no extra request properties are set.
     */
    private Map<String, String> headers;
    /**
     * Appended to path as a query string by getRealPath; may be null.
     */
    private Map<String, String> params;

    /**
     * Null headers are allowed; timeouts are stored as given here, unlike the connectTimeout and
     * readTimeout setters, which ignore values of zero or less.
     */
    public HttpHandle(String path, String method, int connectTimeout, int readTimeout, Map<String, String> headers) {
        this.path = path;
        this.method = method;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.headers = headers;
    }

    public HttpHandle(String path, String method) {
        this(path, method, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, null);
    }

    public HttpHandle(String path) {
        this(path, METHOD_GET, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, null);
    }

    /**
     * Leaves path null, so getPath returns null for this handle and getRealPath is never
     * consulted.
     */
    public HttpHandle(URL url) {
        this.url = url;
        this.method = METHOD_GET;
        this.connectTimeout = DEFAULT_TIMEOUT;
        this.readTimeout = DEFAULT_TIMEOUT;
        this.headers = null;
    }

    /**
     * Shared driver for the streaming reads: opens the connection, lets connect throw on an error
     * status, then hands the body and its Content-Length to the callback and returns whatever it
     * produces. Content-Length becomes 0 when the header is missing or not a number. The response
     * stream is closed here as well as inside each callback.
     */
    private Object doRequest(StreamCallback callback) throws MLException, IOException {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = buildConnection();
            inputStream = connect(connection);
            int totalLen = connection.getHeaderFieldInt("Content-Length", 0);
            return callback.handleStream(totalLen, inputStream);
        } catch (SocketTimeoutException e) {
            throw MLExceptionHandler.timeoutError();
        } catch (IOException e) {
            throw e;
        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Sends inputStream as the body only when method equals METHOD_POST or METHOD_PUT, then
     * returns the entire response held in memory. The given stream is closed in the finally block
     * whether or not it was sent.
     */
    public byte[] doRequest(InputStream inputStream) throws MLException, IOException {
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        InputStream responseStream = null;
        try {
            connection = buildConnection();

            if (inputStream != null && (METHOD_POST.equals(method) || METHOD_PUT.equals(method))) {
                outputStream = connection.getOutputStream();
                byte[] buffer = new byte[bufferSize];
                int len = -1;
                while ( (len = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                }

                // Flushing and closing completes the body before connect asks for the status;
                // setting the field to null keeps the finally block from closing it a second time.
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
            responseStream = connect(connection);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // copyTo also closes responseStream, so the close in the finally block acts on an
            // already closed stream.
            FileUtils.copyTo(responseStream, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } catch (SocketTimeoutException e) {
            throw MLExceptionHandler.timeoutError();
        } catch (IOException e) {
            throw e;
        } finally {

            if (outputStream != null) {
                outputStream.close();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }

            if (responseStream != null) {
                responseStream.close();
            }
        }

    }

    /**
     * Sends inputStream as the request body while reporting progress. A false answer from the
     * callback stops the send early: the connection is dropped unanswered and null is returned. An
     * error response is thrown as an MLServerException.
     */
    public byte[] upload(final InputStream inputStream, final ProgressCallback progressCallback) throws MLException, IOException {
        HttpURLConnection connection = null;
        InputStream responseStream = null;
        try {
            connection = buildConnection();
            // The request body stream is obtained up front and captured by the callback below,
            // which writes to it and closes it.
            final OutputStream outputStream = connection.getOutputStream();
            // Unlike the read paths, this callback pushes inputStream into the request body, and
            // it returns a Boolean that is true only when the loop ran to the end.
            StreamCallback streamCallback = new StreamCallback() {
                @Override
                public Object handleStream(int totalLen, InputStream inputStream) throws MLException, IOException {
                    byte[] buffer = new byte[bufferSize];
                    int len = -1;
                    try {
                        int totalSent = 0;
                        boolean finished = true;
                        while ( (len = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, len);
                            totalSent += len;
                            // Percentage of totalLen, the available() figure taken below,
                            // truncated by the int cast: e.g. 4098 of 8196 bytes gives 50.
                            boolean continueFlg = broadcastProgressIfNeeded(progressCallback, (int) (totalSent * 100f / totalLen));
                            if(!continueFlg) {
                                finished = false;
                                break;
                            }
                        }

                        // The closing 100 is sent only when the loop ran to the end, so a
                        // cancelled upload never reports completion.
                        if (finished) {
                            broadcastProgressIfNeeded(progressCallback, 100);
                        }

                        return finished;
                    } finally {

                        // Both streams are closed whatever the outcome, so the caller's input
                        // cannot be reused afterwards.
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {}
                        }

                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {}
                        }
                    }
                }
            };

            // available() is taken as the total size for progress; it matches the real length for
            // sources such as ByteArrayInputStream that know their remaining byte count.
            int totalLen = inputStream.available();
            // The body is buffered until the answer is asked for, so a cancelled one is never sent.
            if (Boolean.FALSE.equals(streamCallback.handleStream(totalLen, inputStream))) {
                connection.disconnect();
                return null;
            }
            // Reading the status completes the exchange; the error stream is checked first because
            // it is non-null only when the server answered with an error.
            connection.getResponseCode();
            responseStream = connection.getErrorStream();
            boolean isError;
            if(responseStream != null) {
                isError = true;
            } else {
                isError = false;
                responseStream = connection.getInputStream();
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            FileUtils.copyTo(responseStream, byteArrayOutputStream);

            if(isError) {
                // The error body text goes to apiError and the status code is attached, so callers
                // can tell, say, 401 from 500.
                MLServerException exception = MLExceptionHandler.apiError(new String(byteArrayOutputStream.toByteArray()));
                exception.setHttpStatusCode(connection.getResponseCode());
                throw exception;
            }

            return byteArrayOutputStream.toByteArray();

        } catch (SocketTimeoutException e) {
            throw MLExceptionHandler.timeoutError();
        } catch (IOException e) {
            throw e;
        } finally {

            if (responseStream != null) {
                responseStream.close();
            }
        }
    }

    /**
     * Streams the response into outputStream and closes it afterwards; a cancel stops reading,
     * skips the final 100 and leaves only the bytes received so far. Nothing is returned, so the
     * caller learns of a cancel only through its own callback.
     */
    public void transferTo(final OutputStream outputStream, final ProgressCallback progressCallback) throws MLException, IOException {
        StreamCallback streamCallback = new StreamCallback() {
            @Override
            public Object handleStream(int totalLen, InputStream inputStream) throws MLException, IOException {
                byte[] buffer = new byte[bufferSize];
                int len = -1;
                try {
                    int totalSent = 0;
                    boolean finished = true;
                    while ( (len = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                        totalSent += len;
                        boolean continueFlg = broadcastProgressIfNeeded(progressCallback, (int) (totalSent * 100f / totalLen));
                        if(!continueFlg) {
                            finished = false;
                            break;
                        }
                    }

                    if (finished) {
                        broadcastProgressIfNeeded(progressCallback, 100);
                    }

                    return null;
                } finally {

                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {}
                    }

                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {}
                    }

                }
            }
        };
        doRequest(streamCallback);
    }
    /**
     * Like the single-stream transferTo, but each chunk is written to every stream in list order
     * before progress is counted once, so all targets receive identical bytes.
     */
    public void transferTo(final List<OutputStream> outputStreams, final ProgressCallback progressCallback) throws MLException, IOException {
        StreamCallback streamCallback = new StreamCallback() {
            @Override
            public Object handleStream(int totalLen, InputStream inputStream) throws MLException, IOException {
                byte[] buffer = new byte[bufferSize];
                int len = -1;
                try {
                    int totalSent = 0;
                    boolean finished = true;
                    while ( (len = inputStream.read(buffer)) > 0) {
                        for (OutputStream out : outputStreams) {
                            out.write(buffer, 0, len);
                        }

                        totalSent += len;
                        boolean continueFlg = broadcastProgressIfNeeded(progressCallback, (int) (totalSent * 100f / totalLen));
                        if(!continueFlg) {
                            finished = false;
                            break;
                        }
                    }

                    if (finished) {
                        broadcastProgressIfNeeded(progressCallback, 100);
                    }

                    return null;
                } finally {

                    // Each close sits in its own try so one failing stream does not keep the
                    // others open.
                    for (OutputStream out : outputStreams) {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {}
                        }
                    }

                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {}
                    }

                }

            }
        };

        doRequest(streamCallback);

    }

    @Override
    public String readString() throws MLException, IOException {
        return readString(null);
    }

    /**
     * The body is decoded as a whole with the default charset. A cancelled read returns only the
     * text received so far.
     */
    public String readString(final ProgressCallback progressCallback) throws MLException, IOException {
        // The callback buffers the body and returns it decoded, so doRequest yields a String; an
        // error status throws in connect before the callback runs.
        StreamCallback streamCallback = new StreamCallback() {
            @Override
            public Object handleStream(int totalLen, InputStream inputStream) throws MLException, IOException {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buff = new byte[bufferSize];
                int len = -1;
                try {
                    int totalSent = 0;
                    boolean finished = true;
                    while ( (len = inputStream.read(buff)) > 0) {
                        data.write(buff, 0, len);
                        totalSent += len;
                        boolean continueFlg = broadcastProgressIfNeeded(progressCallback, (int) (totalSent * 100f / totalLen));
                        if(!continueFlg) {
                            finished = false;
                            break;
                        }
                    }

                    if (finished) {
                        broadcastProgressIfNeeded(progressCallback, 100);
                    }

                } finally {

                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {}
                    }
                }

                // Decoding happens after the finally block has closed the stream, over the whole
                // buffer at once.
                return data.toString();
            }

        };

        Object response = doRequest(streamCallback);

        return response == null ? null : (String) response;
    }

    /**
     * Collects the full body in memory; pos counts received bytes for progress, so with a
     * 12294-byte Content-Length and three reads of 4098 bytes the last loop step reports 100,
     * followed by the explicit final 100.
     */
    public byte[] readBytes(final ProgressCallback progressCallback) throws MLException, IOException {
        StreamCallback streamCallback = new StreamCallback() {
            @Override
            public Object handleStream(int totalLen, InputStream inputStream) throws MLException, IOException {
                int len = -1;
                int pos = 0;
                boolean finished = true;
                byte[] buffer = new byte[bufferSize];

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    while ((len = inputStream.read(buffer)) > 0) {
                        baos.write(buffer, 0, len);
                        pos += len;
                        boolean continueFlg = broadcastProgressIfNeeded(progressCallback, (int) (pos * 100f / totalLen));
                        if(!continueFlg) {
                            finished = false;
                            break;
                        }
                    }

                    if (finished) {
                        broadcastProgressIfNeeded(progressCallback, 100);
                    }
                } finally {

                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {}
                    }
                }

                return baos.toByteArray();
            }
        };

        Object response = doRequest(streamCallback);

        return response == null ? null : (byte[]) response;

    }

    @Override
    public byte[] readBytes() throws MLException, IOException {
        return readBytes(null);
    }

    /**
     * Catches every Exception, including the MLException from an error status or a timeout, and
     * returns null after logging.
     */
    @Override
    public byte[] tryReadBytes() {
        try {
            return readBytes();
        }catch (Exception e) {
            MLLog.e(TAG, e);
        }

        return null;
    }

    /**
     * Same catch-all as tryReadBytes: any failure is logged and turned into null.
     */
    @Override
    public String tryReadString() {
        try {
            return readString();
        }catch (Exception e) {
            MLLog.e(TAG, e);
        }

        return null;
    }

    /**
     * Creates the map on first use; a repeated name replaces its earlier value.
     */
    public HttpHandle param(String name, String value) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put(name, value);
        return this;
    }

    /**
     * Replaces anything added through param, and later param calls write into the given map
     * itself.
     */
    public HttpHandle params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    /**
     * Builds path?k1=v1&k2=v2 from params, dropping the trailing & with deleteCharAt; names and
     * values are appended as given, so they must already be URL-encoded. Pair order follows the
     * map's iteration, which for the HashMap created by param is not insertion order. Example:
     * path /a with {q=1} gives /a?q=1.
     */
    private String getRealPath() {
        String tempPath = path;

        if (params != null && !params.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            for (Map.Entry<String, String> e : entrySet) {
                sb.append(e.getKey()).append("=").append(e.getValue()).append("&");
            }
            sb.deleteCharAt(sb.length() - 1);

            tempPath = path + "?" + sb.toString();
        }

        return tempPath;
    }
    /**
     * Opens the connection without sending anything; the request goes out when a body stream or
     * the status is first requested.
     */
    private HttpURLConnection buildConnection() throws IOException {

        URL url = this.url == null ? new URL(getRealPath()) : this.url;

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        connection.setDoInput(true);

        // The method is compared upper-cased here, so post or put also enable a request body, and
        // caching is turned off for these.
        if(METHOD_POST.equals(method.toUpperCase(Locale.ENGLISH))
                || METHOD_PUT.equals(method.toUpperCase(Locale.ENGLISH))) {
            connection.setDoOutput(true);
            connection.setUseCaches(false);
        }

        connection.setRequestMethod(method);

        // Each header is applied with setRequestProperty, replacing any value already set under
        // the same name.
        if(headers != null) {
            Set<Map.Entry<String, String>> entrySet = headers.entrySet();
            for (Map.Entry<String, String> e : entrySet) {
                connection.setRequestProperty(e.getKey(), e.getValue());
            }
        }

        return connection;
    }

    /**
     * Returns the success body stream or throws; the whole error body is read into memory and
     * decoded with the default charset so apiError gets it as text together with the status code.
     */
    private InputStream connect(HttpURLConnection connection) throws IOException, MLException {
        // The status must be read first: until then getErrorStream is always null.
        connection.getResponseCode();
        InputStream inputStream = connection.getErrorStream();
        if (inputStream != null) {
            int len = -1;
            byte[] buff = new byte[1024];
            ByteArrayOutputStream errorBody = new ByteArrayOutputStream();
            while ( (len = inputStream.read(buff)) > 0) {
                errorBody.write(buff, 0, len);
            }
            MLServerException exception = MLExceptionHandler.apiError(errorBody.toString());
            exception.setHttpStatusCode(connection.getResponseCode());
            throw exception;
        } else {
            inputStream = connection.getInputStream();
        }
        return inputStream;
    }

    /**
     * Replaces the whole header map, including any Content-Type or Content-Length set earlier
     * through appendHeader, and later appendHeader calls write into the given map.
     */
    public HttpHandle headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * Creates the map on first use; a repeated name replaces its earlier value.
     */
    public HttpHandle appendHeader(String name, String value) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put(name, value);
        return this;
    }

    public HttpHandle contentType(String value) {
        appendHeader("Content-Type", value);
        return this;
    }

    /**
     * Stored as a decimal string, e.g. 1024 becomes "1024".
     */
    public HttpHandle contentLength(int value) {
        appendHeader("Content-Length", "" + value);
        return this;
    }

    public HttpHandle jsonContentType() {
        return contentType("application/json");
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Values of zero or less are ignored and the previous timeout stays, so zero cannot be used
     * through this setter to mean no timeout.
     */
    public HttpHandle connectTimeout(int connectTimeout) {
        if(connectTimeout > 0) {
            this.connectTimeout = connectTimeout;
        }
        return this;
    }

    /**
     * Same rule as connectTimeout: values of zero or less leave the current read timeout
     * unchanged.
     */
    public HttpHandle readTimeout(int readTimeout) {
        if (readTimeout > 0) {
            this.readTimeout = readTimeout;
        }
        return this;
    }

    /**
     * Stored as given; doRequest(InputStream) sends a body only when this equals METHOD_POST or
     * METHOD_PUT exactly, so the constants below are the values to pass.
     */
    public HttpHandle method(String method){
        this.method = method;
        return this;
    }

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";

    /**
     * Lets doRequest own connection setup, error handling and timeout mapping while each caller
     * supplies only the body loop; totalLen is the Content-Length, or 0 when it is absent.
     */
    private interface StreamCallback {

        Object handleStream(int totalLen, InputStream inputStream) throws MLException, IOException;
    }
}
