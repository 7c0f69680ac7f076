/*
 * Fixes call to exactly one or two key/value pairs, so each of these is a POST; makeServiceCall
 * with only a URL still reaches the parent's GET.
 */
package com.miteren.owly;

//POSTs URL-encoded form fields to the app's server; each call returns the response body, or null when it fails

public class HttpPostHandler extends HttpHandler {

    public String makeServiceCall(String reqUrl, String key, String value) {
        return call(reqUrl, key, value);
    }

    public String sendAnswerServiceCall(String reqUrl, String key1, String value1, String key2, String value2) {
        return call(reqUrl, key1, value1, key2, value2);
    }
}
