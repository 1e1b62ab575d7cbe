/*
 * makeHttpRequest turns the parameters into a URL-encoded string with encode. It sends that string
 * in the query or as a POST body over HttpURLConnection, and read turns the reply into a
 * JSONObject. I/O and parsing failures are logged under the tag JSONParser and give null. Any
 * connection that was opened is disconnected in finally.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Requests a URL and reads the reply as one JSON object. Call it off the main thread.
 */
public class JSONParser {
    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 30000;

    /**
     * "GET" puts the parameters in the query string, "POST" sends them as a form. Returns the reply's
     * object, or null when the request fails (also on an HTTP error status) or the reply is not a JSON object.
     */
    public JSONObject makeHttpRequest(String url, String method, List<? extends NameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            String query = encode(params);
            boolean post = "POST".equalsIgnoreCase(method);
            // A URL that already has a query gets "&", so "a/b?x=1" with "y=2" becomes
            // "a/b?x=1&y=2". Any method other than POST, with case ignored, is sent as a GET this
            // way.
            if (!post && !query.isEmpty()) url += (url.contains("?") ? "&" : "?") + query;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (post) {
                byte[] body = query.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body length is known in advance, so the body is streamed with a fixed
                // Content-Length instead of being buffered or chunked.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // A status of 400 or above returns null without reading the error body; the finally
            // block still disconnects.
            if (connection.getResponseCode() >= 400) return null;
            return new JSONObject(read(connection.getInputStream()));
        } catch (IOException | JSONException e) {
            Log.e("JSONParser", url + ": " + e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String encode(List<? extends NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder s = new StringBuilder();
        // Null params give "", so nothing is appended to the URL or sent as a body.
        if (params == null) return "";
        for (NameValuePair pair : params) {
            if (s.length() > 0) s.append('&');
            s.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
            // A null value still writes the name with "=", as in "a=&b=2".
            if (pair.getValue() != null) s.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return s.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
            // The reply is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        }
    }
}
