/*
 * Holds one HTTP request that callers fill in through the nested Builder and that an HTTP client
 * later reads back through the getters. Builder collects a url, a method code, headers and an
 * optional Body. create() or build() copies those fields into a new MLRequest without checking
 * them, so a missing url or an unknown method code only shows up when a client reads it. Body
 * turns a JSON object, a JSON array or a string map into UTF-8 bytes and a content type once, when
 * it is built. getBodyStream and getBodyAsString then read those same bytes whenever they are
 * asked.
 */
package com.dalvomex;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A REST request as the command creators build it: url, method (0 GET, 1 POST, 2 PUT, 3 DELETE),
 * headers and an optional body. MLClient implementations turn it into their own request.
 */
public class MLRequest {

    /**
     * The four method codes are plain ints, not an enum, so Builder.method accepts any value; only
     * getMethodAsString rejects codes outside 0 to 3.
     */
    public static final int GET = 0;
    public static final int POST = 1;
    public static final int PUT = 2;
    public static final int DELETE = 3;

    private final String url;
    private final int method;
    private final Map<String, String> headers;
    private final Body body;

    private MLRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        // The request keeps a reference to the Builder's own HashMap, not a copy. Headers added to
        // the Builder after create() therefore also appear in requests already built from it.
        this.headers = builder.headers;
        this.body = builder.body;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public String getMethodAsString() {
        switch (method) {
            case GET:
                return "GET";
            case POST:
                return "POST";
            case PUT:
                return "PUT";
            case DELETE:
                return "DELETE";
        }
        // Reached only when method holds a code outside the four constants, for example 7 set
        // through Builder.method(7).
        throw new IllegalArgumentException("Method is not allowed.");
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Body getBody() {
        return body;
    }

    /**
     * The body bytes as a stream, or null when the request has no body.
     */
    public InputStream getBodyStream() {
        if (body == null) {
            return null;
        }
        // Each call wraps the same byte array in a fresh stream, so the body can be read again
        // with a second call.
        return new ByteArrayInputStream(body.getContent());
    }

    /**
     * The body as text, or null when the request has no body.
     */
    public String getBodyAsString() {
        if (body == null) {
            return null;
        }
        return body.asString();
    }

    /**
     * A request body: its bytes (UTF-8) and its content type.
     */
    public static class Body {
        private static final String CHARSET = "UTF-8";

        private final byte[] content;
        private final String contentType;

        private Body(String text, String contentType) {
            // The text is encoded once here. getContent then returns this array itself, so writing
            // into that array changes the request body.
            this.content = toBytes(text);
            this.contentType = contentType;
        }

        public static Body from(JSONObject json) {
            return new Body(json.toString(), "application/json");
        }

        public static Body from(JSONArray json) {
            return new Body(json.toString(), "application/json");
        }

        /**
         * A form body: the pairs url-encoded as application/x-www-form-urlencoded.
         */
        public static Body from(Map<String, String> form) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : form.entrySet()) {
                // The separator goes before every pair except the first, so a map iterated as a=1,
                // b=x y becomes "a=1&b=x+y". Pair order follows the map's iteration order.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
            return new Body(sb.toString(), "application/x-www-form-urlencoded; charset=" + CHARSET);
        }

        public byte[] getContent() {
            return content;
        }

        public String getContentType() {
            return contentType;
        }

        String asString() {
            try {
                return new String(content, CHARSET);
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this fallback to the platform charset is not
                // expected to run.
                return new String(content);
            }
        }

        private static String encode(String value) {
            if (value == null) {
                // A null key or value becomes an empty string, so a null value yields "key="
                // rather than "key=null".
                return "";
            }
            try {
                return URLEncoder.encode(value, CHARSET);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        private static byte[] toBytes(String text) {
            try {
                return text.getBytes(CHARSET);
            } catch (UnsupportedEncodingException e) {
                return text.getBytes();
            }
        }
    }

    /**
     * Builds an MLRequest. The method is GET unless one is set. create() and build() are the same.
     */
    public static class Builder {
        private String url;
        private int method = GET;
        /**
         * Starts empty, and headers(Map) merges into it with putAll. Repeated calls add up, a
         * later call overrides an earlier value for the same name, and a null map is ignored.
         */
        private Map<String, String> headers = new HashMap<String, String>();
        private Body body;

        public Builder() {
        }

        public Builder(String url) {
            this.url = url;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(int method) {
            this.method = method;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            if (headers != null) {
                this.headers.putAll(headers);
            }
            return this;
        }

        public Builder body(Body body) {
            this.body = body;
            return this;
        }

        public MLRequest create() {
            return new MLRequest(this);
        }

        public MLRequest build() {
            return create();
        }
    }
}
