/*
 * Sends one HTTP request and returns the whole response body as a string; every failure becomes
 * null instead of an exception, so callers must check for null. The GET entry here and
 * HttpPostHandler's POST wrappers both go through call, which switches to a form POST only when
 * fields are given.
 */
package com.miteren.owly;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

//Calls the app's server: a GET here, the POSTs in HttpPostHandler

public class HttpHandler {

    private static final String TAG = HttpHandler.class.getSimpleName();

    //returns the response body, or null when the call fails
    public String makeServiceCall(String reqUrl) {
        return call(reqUrl);
    }

    //a GET, or a POST of the given form fields (key, value, key, value...) when there are any
    String call(String reqUrl, String... fields) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(reqUrl).openConnection();
            // Fields are read in pairs and each is URL-encoded as UTF-8: (login, "a b", password,
            // "x&y") becomes login=a+b&password=x%26y. An odd count makes fields[i + 1] throw, and
            // the catch turns that into null.
            if (fields.length > 0) {
                StringBuilder form = new StringBuilder();
                for (int i = 0; i < fields.length; i += 2) {
                    form.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8"))
                            .append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
                }
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            // The \A delimiter matches only at the start of input, so the first token is the whole
            // body; an empty body gives "" rather than null. A status of 400 or more makes
            // getInputStream throw, so error responses also come back as null.
            Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            return null;
        }
    }
}
