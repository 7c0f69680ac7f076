/*
 * Lists fifteen numbered backgrounds and a final no-background row; a tap stores the choice in
 * default shared preferences and reopens ChatActivity, which shows the stored background.
 */
package com.miteren.owly;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

//Settings screen - the user picks the chat's background, then goes back to the chat

public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    final String SAVED_USERS_BCKG = "saved_users_background";
    final int BACKGROUNDS_COUNT = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ArrayList<String> backgrounds = new ArrayList<>();
        // Rows 0 to 14 are the numbered backgrounds and row 15 is "No background"; onItemClick
        // relies on this order when it maps a position back to a value.
        for (int i = 1; i <= BACKGROUNDS_COUNT; i++) {
            backgrounds.add("Background " + i);
        }
        backgrounds.add("No background");

        ListView backgroundsList = (ListView) findViewById(R.id.backgroundsList);
        backgroundsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, backgrounds));
        backgroundsList.setOnItemClickListener(this);
    }

    //save the chosen background (bckg_N, or none) and open the chat anew to show it
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 2 gives "bckg_3", and position 15 gives "", the value for no background.
        String background = position < BACKGROUNDS_COUNT ? "bckg_" + (position + 1) : "";
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putString(SAVED_USERS_BCKG, background)
                .commit();

        // CLEAR_TOP finishes any activities above an existing ChatActivity in the task, and finish
        // closes this screen, so back doesn't return to settings.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
