/*
 * Tests the login screen and the way to it against a fresh OwlyServer. With AsyncTasks inline, one
 * click runs the whole login, onPostExecute included.
 */
package com.miteren.owly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

    private static LoginActivity logIn(String login, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click runs the empty check, saves the preferences and runs the LogIn task to
        // completion before it returns.
        click(activity, R.id.logInButton);
        return activity;
    }

    @Test
    public void noOnFirstGreetingOpensLogin() {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        click(chat, R.id.imageNo);

        assertEquals(LoginActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newLoginOpensNewChat() {
        LoginActivity login = logIn("ann", "secret");

        Intent chat = shadowOf(login).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue((chat.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsServersError() {
        // The first login registers this login with its password in OwlyServer. The second, with
        // another password, gets an error reply, whose message startAuth stores and the toast
        // shows.
        logIn("ann", "secret");
        LoginActivity again = logIn("ann", "guess");

        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
    }

    @Test
    public void emptyFieldIsRefused() {
        LoginActivity login = logIn("ann", "");

        assertEquals("Please enter both your login and password", ShadowToast.getTextOfLatestToast());
        // The refusal comes before any request, so there is no session; the base class cleared the
        // map before this test.
        assertNull(AuthActivity.currentUserMap.get("session_id"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
