/*
 * Collects a login and password, stores them in shared preferences and runs AuthActivity.startAuth
 * in an AsyncTask while a spinner covers the screen. If a session results, it returns to
 * ChatActivity, clearing the activities above it, and closes itself. Otherwise it shows the
 * server's message or the fallback message and stays open for another try.
 */
package com.miteren.owly;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

//Login screen - the user logs in with a login and a password, then goes back to a new chat

public class LoginActivity extends AuthActivity implements View.OnClickListener {

    private EditText loginField, passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginField = (EditText) findViewById(R.id.login);
        passwordField = (EditText) findViewById(R.id.password);
        findViewById(R.id.logInButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String login = loginField.getText().toString();
        String password = passwordField.getText().toString();

        // Refusing here leaves the preferences and the session untouched, so an empty field never
        // reaches the server.
        if (login.isEmpty() || password.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please enter both your login and password", Toast.LENGTH_LONG).show();
            return;
        }

        // startAuth reads the credentials from preferences, not from these fields, so they must be
        // written before the task starts. They stay saved even if the server then refuses them.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putString(SAVED_LOGIN, login)
                .putString(SAVED_PASSWORD, password)
                .commit();
        new LogIn().execute();
    }

    private class LogIn extends AsyncTask<Void, Void, Void> {

        /**
         * Built when onClick creates the task, on the main thread, with this activity as context;
         * it can't be cancelled, so only onPostExecute takes it down.
         */
        private final ProgressDialog progressDialog = MyCustomProgressDialog.ctor(LoginActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            startAuth();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // startAuth removed any earlier session_id before its request, so a non-null value
            // here can only come from this login.
            if (currentUserMap.get("session_id") != null) {
                Intent intent = new Intent(LoginActivity.this, ChatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), currentUserMap.get("message"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
