/*
 * Logs in against the server with the credentials kept in default shared preferences and records
 * the outcome in a static map that every screen reads. Subclasses call startAuth from a background
 * task and then check currentUserMap: a session_id means logged in, and its absence means message
 * explains why not. SERVER is read once, when the class initializes, so owly.server must be set
 * before then.
 */
package com.miteren.owly;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;

//Base of the screens that talk to the server: logs the saved user in and keeps the session

public class AuthActivity extends AppCompatActivity {

    //the server's address, from the owly.server setting
    static final String SERVER = System.getProperty("owly.server", "http://203.0.113.10");

    /**
     * Preference keys that LoginActivity writes and startAuth reads; both sides must use these
     * same strings.
     */
    final String SAVED_LOGIN = "saved_login";
    final String SAVED_PASSWORD = "saved_password";

    private static String urlAuth = SERVER + "/users/auth";

    //the app's current session: "session_id" while there is one, and the server's last "message"
    public static HashMap<String, String> currentUserMap = new HashMap<>();

    //logs in with the saved login and password (empty for a guest); runs off the main thread
    protected void startAuth() {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        HttpPostHandler authRequest = new HttpPostHandler();
        String answer = authRequest.sendAnswerServiceCall(urlAuth, "login", sPref.getString(SAVED_LOGIN, ""),
                "password", sPref.getString(SAVED_PASSWORD, ""));

        // Dropping the old session first means a failed call never leaves a stale session_id to be
        // taken for success. Example: a wrong password answers {"status":"error","message":"Wrong
        // login or password"}, so message takes the server's text, getJSONObject("data") then
        // throws and session_id stays absent; a null or unparsable answer keeps the fallback
        // message.
        currentUserMap.remove("session_id");
        currentUserMap.put("message", "Couldn't get json from server.");
        try {
            JSONObject json = new JSONObject(answer);
            currentUserMap.put("message", json.getString("message"));
            currentUserMap.put("session_id", json.getJSONObject("data").getString("session_id"));
        } catch (Exception ex) {
            Log.e("Auth", String.valueOf(ex));
        }
    }
}
