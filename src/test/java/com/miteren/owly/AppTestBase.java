/*
 * Gives each test a fresh OwlyServer on a free local port and resets the app's static state, so
 * tests don't see each other's users, sessions or chat flags. AsyncTasks run inline on the calling
 * thread, and click then idles the main looper. A click therefore returns only after its network
 * call and its onPostExecute have finished.
 */
package com.miteren.owly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubs.OwlyServer;

//Runs each test against a fresh server stand-in on this machine, with the app's tasks run in turn
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Port 0 lets the system pick a free port; the socket is closed at once and the number is
     * reused for every test's server.
     */
    private static final int PORT = freePort();

    static {
        // Set in a static block so it comes before AuthActivity initializes, which is when
        // owly.server is read into SERVER; a later change would not be seen.
        System.setProperty("owly.server", "http://127.0.0.1:" + PORT);
    }

    HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = OwlyServer.start(PORT);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AuthActivity.currentUserMap.clear();
        //the chat's flags and question ids live as long as the app's process: a new test is a new process
        for (String flag : new String[]{"answerQuestionFlag", "answerDoLikePredictionFlag", "answerFirstSessionGreetingFlag"}) {
            // These names must match ChatActivity's static fields exactly, or getDeclaredField
            // throws and every test fails in setup.
            Field field = ChatActivity.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        Field questionIds = ChatActivity.class.getDeclaredField("arrayChatQuestionId");
        questionIds.setAccessible(true);
        questionIds.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    static List<String> messages(Activity chat) {
        // Each item is cast to ChatMessage, so messagesContainer must hold ChatMessage items.
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.messagesContainer)).getAdapter();
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            messages.add(((ChatMessage) adapter.getItem(i)).getMessage());
        }
        return messages;
    }

    static String last(Activity chat) {
        List<String> messages = messages(chat);
        return messages.get(messages.size() - 1);
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
