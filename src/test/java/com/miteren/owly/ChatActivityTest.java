/*
 * Walks ChatActivity through the greeting, the server's questions, topic choice, prediction,
 * rating and a restart against a fresh OwlyServer; some tests replace one server path to make it
 * fail. The expected texts come from OwlyServer's tables: a new user is given questions 1, 2 and
 * 3, and after each prediction the next three.
 */
package com.miteren.owly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ChatActivityTest extends AppTestBase {

    private static ChatActivity startChat() {
        // setup() runs create, start and resume and makes the activity visible, so the first
        // greeting and its buttons are already on screen.
        return Robolectric.buildActivity(ChatActivity.class).setup().get();
    }

    //YES on the first greeting, then on each of the stand-in's three questions
    private static ChatActivity chatAtTopics() {
        ChatActivity chat = startChat();
        for (int i = 0; i < 4; i++) {
            click(chat, R.id.imageYes);
        }
        return chat;
    }

    @Test
    public void firstStartGreetsAndSavesHistory() throws Exception {
        ChatActivity chat = startChat();

        assertEquals(3, messages(chat).size());
        assertEquals("Hello my name is OWLY :)!", messages(chat).get(0));
        assertTrue(shown(chat, R.id.imageYes) && shown(chat, R.id.imageNo));
        assertFalse(shown(chat, R.id.sendButtonLayout));
        String saved = PreferenceManager.getDefaultSharedPreferences(chat).getString("saved_chat_history", "");
        assertEquals(3, new JSONArray(saved).length());
    }

    @Test
    public void chatOpensWithSession() {
        startChat();

        assertNotNull(AuthActivity.currentUserMap.get("session_id"));
    }

    @Test
    public void yesOnGreetingAsksServersFirstQuestion() {
        ChatActivity chat = startChat();
        click(chat, R.id.imageYes);

        // Question id 1 is QUESTIONS[0] in OwlyServer, the first question a new user is given.
        assertEquals("Do you usually follow your heart rather than your head?", last(chat));
        assertTrue(shown(chat, R.id.imageYes));
    }

    @Test
    public void answeringEveryQuestionOffersTopics() {
        ChatActivity chat = chatAtTopics();

        assertEquals("I can help you make desigion, just select the topic", last(chat));
        assertTrue(shown(chat, R.id.imageLove) && shown(chat, R.id.imageRandom));
        assertFalse(shown(chat, R.id.imageYes));
    }

    @Test
    public void topicShowsServersPredictionAndAsksForRating() {
        ChatActivity chat = chatAtTopics();
        click(chat, R.id.imageLove);

        // The last three rows are the topic label, the prediction and the rating question. With
        // three yes answers, the server picks index 3 % 3 = 0 of the three love predictions.
        List<String> messages = messages(chat);
        assertEquals("LOVE", messages.get(messages.size() - 3));
        //three YES answers pick the first of the stand-in's love predictions
        assertEquals("Open your heart: someone close is waiting for your first step.", messages.get(messages.size() - 2));
        assertEquals("Do you like my prediction?", last(chat));
        assertTrue(shown(chat, R.id.imageYes));
        assertFalse(shown(chat, R.id.imageLove));
    }

    @Test
    public void ratingRepliesAndOpensNewSession() {
        ChatActivity chat = chatAtTopics();
        click(chat, R.id.imageLove);
        // OwlyServer drops its session after a prediction, so the chat must log in again;
        // comparing against this value proves that a new session was fetched.
        String spentSession = AuthActivity.currentUserMap.get("session_id");
        click(chat, R.id.imageYes);

        assertEquals("I have also enjoyed our conversation! Should we discuss another topic?", last(chat));
        assertTrue(shown(chat, R.id.sendButtonLayout));
        assertFalse(shown(chat, R.id.imageYes));
        assertNotNull(AuthActivity.currentUserMap.get("session_id"));
        assertNotEquals(spentSession, AuthActivity.currentUserMap.get("session_id"));
    }

    @Test
    public void talkButtonAsksNextQuestions() {
        ChatActivity chat = chatAtTopics();
        click(chat, R.id.imageMoney);
        click(chat, R.id.imageNo);
        // The prediction made OwlyServer give questions 4, 5 and 6, so the talk button starts with
        // id 4, QUESTIONS[3].
        click(chat, R.id.sendButtonLayout);

        assertEquals("Would you take a risk for a bigger reward?", last(chat));
        assertTrue(shown(chat, R.id.imageYes));
        assertFalse(shown(chat, R.id.sendButtonLayout));
    }

    @Test
    public void questionServerCantGiveShowsErrorAndOthersAreAsked() {
        // A context on this exact path takes precedence over OwlyServer's root handler. Id 7 lies
        // past OwlyServer's six questions, so fetching it throws there and comes back as a Bad
        // request error; the chat shows the error toast and still asks id 2.
        server.createContext("/users/questionslist", exchange -> {
            byte[] ids = "[7,2]".getBytes();
            exchange.sendResponseHeaders(200, ids.length);
            exchange.getResponseBody().write(ids);
            exchange.close();
        });
        ChatActivity chat = startChat();
        click(chat, R.id.imageYes);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("QuestionLists error"));
        assertEquals("Do you like to plan your days in advance?", last(chat));
    }

    private void serverFails(String path) {
        server.createContext(path, exchange -> {
            // Status 500 with length -1 sends no body; getInputStream then throws in
            // HttpHandler.call, which returns null.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
    }

    @Test
    public void questionListServerCantGiveOffersTopics() {
        serverFails("/users/questionslist");
        ChatActivity chat = startChat();
        click(chat, R.id.imageYes);

        assertEquals("I can help you make desigion, just select the topic", last(chat));
        assertTrue(shown(chat, R.id.imageLove));
    }

    @Test
    public void topicServerCantAnswerShowsNoOldPredictionAndOffersTopicsAgain() {
        ChatActivity chat = chatAtTopics();
        click(chat, R.id.imageLove);
        click(chat, R.id.imageNo);
        click(chat, R.id.sendButtonLayout);
        // These three yes answers cover questions 4, 5 and 6, given after the love prediction,
        // which brings the topics back.
        for (int i = 0; i < 3; i++) {
            click(chat, R.id.imageYes);
        }
        serverFails("/topic/choice");
        click(chat, R.id.imageMoney);

        // With /topic/choice failing, only the MONEY label is added and no earlier prediction is
        // repeated; the topic buttons stay for another try.
        assertEquals("MONEY", last(chat));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't get json from server"));
        assertTrue(shown(chat, R.id.imageMoney));
    }

    @Test
    public void comingBackShowsHistoryAndDropsTrailingGreetingOnClose() throws Exception {
        ActivityController<ChatActivity> first = Robolectric.buildActivity(ChatActivity.class).setup();
        click(first.get(), R.id.imageYes);
        List<String> history = messages(first.get());
        // Destroying the first chat saves its history for the next start.
        first.pause().stop().destroy();

        ActivityController<ChatActivity> again = Robolectric.buildActivity(ChatActivity.class).setup();
        List<String> shown = messages(again.get());
        assertEquals(history, shown.subList(0, history.size()));
        // The restarted chat shows the saved rows plus one new greeting row, answered with the
        // talk button rather than yes or no; closing it saves only the original rows again.
        assertEquals(history.size() + 1, shown.size());
        assertTrue(shown(again.get(), R.id.sendButtonLayout));
        assertFalse(shown(again.get(), R.id.imageYes));

        again.pause().stop().destroy();
        String saved = PreferenceManager.getDefaultSharedPreferences(again.get()).getString("saved_chat_history", "");
        assertEquals(history.size(), new JSONArray(saved).length());
    }
}
