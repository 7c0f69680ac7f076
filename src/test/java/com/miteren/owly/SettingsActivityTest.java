/*
 * Checks that a background chosen in SettingsActivity shows behind the ChatActivity it opens, and
 * that the chat keeps its messages.
 */
package com.miteren.owly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTestBase {

    //picks a background on the settings screen and returns the chat that it opens
    private static ChatActivity pick(Intent settingsIntent, int position) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ((ListView) settings.findViewById(R.id.backgroundsList)).performItemClick(null, position, position);
        Intent chatIntent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();
    }

    @Test
    public void chosenBackgroundShowsBehindChat() {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        click(chat, R.id.imageYes);
        click(chat, R.id.menuButton);
        Intent settingsIntent = shadowOf(chat).getNextStartedActivity();

        ChatActivity withThird = pick(settingsIntent, 2);
        ImageView background = (ImageView) withThird.findViewById(R.id.bckgrndImage);
        assertTrue(background.isShown());
        assertEquals(R.drawable.bckg_3, shadowOf(background.getDrawable()).getCreatedFromResId());
        // The new chat starts with the old chat's rows, so the history survives the restart.
        assertEquals(messages(chat), messages(withThird).subList(0, messages(chat).size()));

        // Position 15 is the last row and is stored as "", so the chat shows no background image.
        ChatActivity withNone = pick(settingsIntent, 15);
        assertFalse(withNone.findViewById(R.id.bckgrndImage).isShown());
    }
}
