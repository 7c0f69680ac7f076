/*
 * Runs the chat screen where a bot greets the user, asks yes/no questions fetched from the server,
 * offers topics, shows a prediction for the chosen topic and asks whether the user liked it. Each
 * bot or user message is appended to chatHistory, the list is redrawn through a new ChatAdapter,
 * and the whole history is saved as JSON in the default SharedPreferences. The background tasks
 * chain themselves: GetQuestionsId feeds GetQuestionsList, which calls askQuestion. Each
 * AnswerQuestionById calls askQuestion again until the queue is empty, and then the topic buttons
 * appear. The three static answer flags decide what the shared Yes and No buttons mean at any
 * moment.
 */
package com.miteren.owly;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.miteren.owly.adapters.ChatAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

//Chat screen - the user communicates with the bot and can open the settings from here



public class ChatActivity extends AuthActivity  implements View.OnClickListener {

    public static String LOG_TAG = "my_log_chat_activity";

    /**
     * Keys in the default SharedPreferences for the chosen background name, the JSON chat history
     * and the first-run marker.
     */
    final String SAVED_USERS_BCKG = "saved_users_background";
    final String SAVED_CHAT_HISTORY = "saved_chat_history";
    final String FIRST_RUN_CHECKED = "first_run_cheked";

    private ListView messagesContainer;
    private LinearLayout container;
    private FrameLayout backgrndCont;
    private ImageButton imageLove, imageFamily, imageMoney, imageRandom, imageYes, imageNo;
    private ImageView bckgrndImage;

    private ProgressDialog progressDialog;
    private LinearLayout buttonsPackLayout, sendButtonLayout;
    private RelativeLayout topicsLayout, answersLayout;

    SharedPreferences sPref;
    SharedPreferences.Editor ed;

    /**
     * Static, so the value read in onCreate stays in place for setBackground and across instances
     * of this activity.
     */
    private static String savedBackgr = "";
    private ImageButton menuButton;

    /**
     * Filled by GetQuestionsId and read by GetQuestionsList. The second task must only start after
     * the first task's doInBackground has finished.
     */
    private static String[] arrayChatQuestionId;

    /**
     * Cleared in ChoseTopic.onPreExecute and filled in its doInBackground. The presence of the
     * "prediction" key is what tells onPostExecute whether a prediction arrived.
     */
    private HashMap<String, String> currentPrediction = new HashMap<>();
    /**
     * The question now on screen, always entry 0 of questionsChatByIdList when askQuestion set it.
     * onClick reads its "id" so the Yes or No answer is posted for that question.
     */
    private HashMap<String, String> currentQuestionMap = new HashMap<>();

    private String messageText;
    private ChatMessage chatMessage;
    private ArrayList<ChatMessage> chatHistory;

    /**
     * Queue of questions still to ask, each a map with id, question, message and status.
     * askQuestion reads index 0 and AnswerQuestionById removes index 0 after posting, so questions
     * are asked in server order.
     */
    private static ArrayList<HashMap<String, String>> questionsChatByIdList;
    private static HashMap<String, String> questionByIdChatMap;
    private ChatAdapter adapter;

    private static String chatHistorySharedPreferences = "";

    /**
     * Endpoints built on the SERVER base. Questions and predictions go through POST handlers,
     * while the id list is fetched through HttpHandler.
     */
    private static String urlAnswerQuestionsById = SERVER + "/questions/sendanswer";
    private static String urlChoseTopic = SERVER + "/topic/choice";
    private static String urlPostSatisfaction = SERVER + "/result/satisfaction";
    private static String urlQuestionsList = SERVER + "/users/questionslist";
    private static String urlGetQuestionsById = SERVER + "/questions/getquestions";

    /**
     * Static state for the shared Yes/No buttons. answerQuestionFlag is set by askQuestion,
     * answerDoLikePredictionFlag by postPrediction and answerFirstSessionGreetingFlag by
     * firstTimeSession. onClick acts on each one that is set and then clears it.
     */
    private static boolean answerQuestionFlag = false;
    private static boolean answerDoLikePredictionFlag = false;
    private static boolean answerFirstSessionGreetingFlag = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        //toolbar initialisation
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The same default preferences are reopened in every save method, so all keys live in one
        // store.
        sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A failed read of the background name falls back to "", which setBackground treats as no
        // image.
        try {
            savedBackgr = sPref.getString(SAVED_USERS_BCKG, "");
        } catch (Exception ex){
            savedBackgr = "";
        }

        messagesContainer = (ListView) findViewById(R.id.messagesContainer);
        imageLove = (ImageButton) findViewById(R.id.imageLove);
        imageFamily = (ImageButton) findViewById(R.id.imageFamily);
        imageMoney = (ImageButton) findViewById(R.id.imageMoney);
        imageRandom = (ImageButton) findViewById(R.id.imageRandom);
        imageYes = (ImageButton) findViewById(R.id.imageYes);
        imageNo = (ImageButton) findViewById(R.id.imageNo);

        menuButton = (ImageButton) findViewById(R.id.menuButton);

        container = (LinearLayout) findViewById(R.id.container);
        backgrndCont = (FrameLayout) findViewById(R.id.backgroundContainer);

        bckgrndImage = (ImageView) findViewById(R.id.bckgrndImage);

        buttonsPackLayout = (LinearLayout) findViewById(R.id.buttonsPack);
        topicsLayout = (RelativeLayout) findViewById(R.id.topics);
        answersLayout = (RelativeLayout) findViewById(R.id.answers);
        sendButtonLayout = (LinearLayout) findViewById(R.id.sendButtonLayout);


        // The answer and topic panels start hidden, and the greeting methods below decide which
        // one appears.
        topicsLayout.setVisibility(View.INVISIBLE);
        answersLayout.setVisibility(View.INVISIBLE);
        buttonsPackLayout.setVisibility(View.INVISIBLE);


        imageYes.setOnClickListener(this);
        imageNo.setOnClickListener(this);
        imageLove.setOnClickListener(this);
        imageFamily.setOnClickListener(this);
        imageMoney.setOnClickListener(this);
        imageRandom.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        sendButtonLayout.setOnClickListener(this);

        // Must run after bckgrndImage is found and savedBackgr is read, because the switch uses
        // both.
        setBackground();

        //if the first run was already done get saved chat history
        if (sPref.getString(FIRST_RUN_CHECKED, "").equals("First time is always a strange")){

            Log.e("SP first run",sPref.getString(FIRST_RUN_CHECKED, ""));

            try {
                chatHistorySharedPreferences = sPref.getString(SAVED_CHAT_HISTORY, "");

                // Gson rebuilds the list of ChatMessage from the stored JSON. Any failure here or
                // in displaying it leads to the catch, which starts an empty history but still
                // greets the user.
                chatHistory = new Gson().fromJson(chatHistorySharedPreferences,
                        new TypeToken<ArrayList<ChatMessage>>() {
                        }.getType());

                loadHistory();
                hideAnswers(); //hide answers layout
                // Appends a random id-2 greeting and redraws. The answer panel stays hidden, so
                // the next step comes from the talk button.
                nextSessionGreeting();

            } catch (Exception error) {
                Log.e("ChathistoryEmpty: ", error.toString());
                chatHistory = new ArrayList<ChatMessage>();

                hideAnswers(); //hide answers layout
                nextSessionGreeting();

            }
        } else {

            try {
                chatHistory = new ArrayList<ChatMessage>();
                // Builds the three greeting messages and sets answerFirstSessionGreetingFlag, so
                // the first Yes or No press answers "Should we proceed?".
                firstTimeSession();
                showAnswers();
            }catch (Exception ex){
                Log.e("first time run err",ex.toString());
            }
        }

        // Runs on both paths. Its onPostExecute makes sendButtonLayout clickable again, which
        // askQuestion turns off while questions are pending.
        new Authenticate().execute(); //the first topic needs a session


    }


    //on destroy drop the trailing bot message with id 2 and save chat history
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Greetings and "Do you like my prediction?" carry id 2, so a trailing one is dropped
            // before saving. On the next launch, nextSessionGreeting adds a fresh greeting instead
            // of stacking a stale prompt. An empty history makes get throw, and the catch skips
            // the removal.
            if (chatHistory.get(chatHistory.size() - 1).getId() == 2) {
                chatHistory.remove(chatHistory.size() - 1);
            }
        } catch (Exception ex){
            //do nothing
        }

        sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ed = sPref.edit();
        // Same serialization as saveChatHistory, repeated here so the trimmed list is what gets
        // stored.
        chatHistorySharedPreferences = new Gson().toJson(chatHistory);
        ed.putString(SAVED_CHAT_HISTORY, chatHistorySharedPreferences);
        ed.commit();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Requires adapter to be set already. Each redraw below first creates a new adapter and then
     * feeds every history entry through here.
     */
    public void displayMessage(ChatMessage message) {

        adapter.add(message);
        adapter.notifyDataSetChanged();
        scroll();
    }

    private void scroll() {
        // Selects the last row so the newest message is visible. With 0 rows this passes -1.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }


                            //PRIVATE METHODS

    private void saveChatHistory(){
        // Writes the whole history as one JSON string under SAVED_CHAT_HISTORY. commit writes
        // synchronously, so the data is stored before the next step runs.
        sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ed = sPref.edit();

        chatHistorySharedPreferences = new Gson().toJson(chatHistory);
        ed.putString(SAVED_CHAT_HISTORY, chatHistorySharedPreferences);
        ed.commit();
    }

    /**
     * Rebuilds the list view from chatHistory on a fresh empty adapter, so entries are not added
     * twice to an old adapter.
     */
    private void loadHistory() {

        //load all message from history array list
        adapter = new ChatAdapter(ChatActivity.this, new ArrayList<ChatMessage>());
        messagesContainer.setAdapter(adapter);

        for (int i = 0; i < chatHistory.size(); i++) {
            ChatMessage message = chatHistory.get(i);
            displayMessage(message);
        }
    }

    private void firstTimeSession() {
        String[] firstTimeSessionGreeting = {
                "I was made for helping people go the right route at life decisions. First, let me ask you a couple of questions to get to know you better!",
                "I am a virtual adviser for every situation. First, let me ask you a couple of questions to get to know you better!"};
        String[] firstRunNxtGreetingText = new String[]{
          "Should we proceed?"
        };
        // The first message starts a stack (isSecondInStack false), and the two after it are
        // marked as following it. All three are bot messages with id 1, so onDestroy never trims
        // them.
        ChatMessage msg = new ChatMessage();
        msg.setId(1);
        msg.setMe(false);
        msg.setIsSecondInStack(false);
        msg.setMessage("Hello my name is OWLY :)!");
        chatHistory.add(msg);

        ChatMessage msg1 = new ChatMessage();
        msg1.setId(1);
        msg1.setMe(false);
        msg1.setIsSecondInStack(true);
        Random rand = new Random();
        // nextInt(2) returns 0 or 1, which picks one of the two greeting texts.
        int iRand = rand.nextInt(firstTimeSessionGreeting.length);
        msg1.setMessage(firstTimeSessionGreeting[iRand]);
        Log.e("Random first", String.valueOf(iRand));
        chatHistory.add(msg1);

        ChatMessage msg2 = new ChatMessage();
        msg2.setId(1);
        msg2.setMe(false);
        msg2.setIsSecondInStack(true);
        msg2.setMessage(firstRunNxtGreetingText[0]);
        chatHistory.add(msg2);


        //show bot answers on messages
        adapter = new ChatAdapter(ChatActivity.this, new ArrayList<ChatMessage>());
        messagesContainer.setAdapter(adapter);

        for (int i = 0; i < chatHistory.size(); i++) {
            ChatMessage message = chatHistory.get(i);
            displayMessage(message);
        }
        // Saved before the flag is set, so the stored history already has the question the Yes/No
        // buttons will answer.
        saveChatHistory();
        answerFirstSessionGreetingFlag = true;
        showAnswers();
    }

    private void nextSessionGreeting() {
        String[] nextSessionGreetingText = {
                "Hello and welcome back! Let's talk",
                "I missed our conversations! Let's talk",
                "I want to help you! Let's talk",
                "I see you need advice! Let's talk",
                "Let's get QUESTIONS!"
        };
        ChatMessage msg1 = new ChatMessage();
        // Id 2 marks this greeting as removable by onDestroy and keeps askChoseTopic from showing
        // topics right after it.
        msg1.setId(2);
        msg1.setMe(false);
        msg1.setIsSecondInStack(false);
        Random rand = new Random();
        // nextInt(5) gives an index from 0 to 4, one per greeting text.
        int iRand = rand.nextInt(nextSessionGreetingText.length);
        msg1.setMessage(nextSessionGreetingText[iRand]);
        chatHistory.add(msg1);

        //show bot answers on messages
        adapter = new ChatAdapter(ChatActivity.this, new ArrayList<ChatMessage>());
        messagesContainer.setAdapter(adapter);

        for (int i = 0; i < chatHistory.size(); i++) {
            ChatMessage message = chatHistory.get(i);
            displayMessage(message);
        }

        saveChatHistory();
    }

    private void askQuestion() {
        //if there are loaded questions ask the first one, otherwise offer to choose a topic
        try {
            // Non-empty queue: ask its head. Empty queue: fall through to topic selection. If the
            // queue has never been filled, the outer catch logs the exception.
            if (questionsChatByIdList.size() != 0) {
                hideTalkButton();
                // Turned off while questions are asked. Authenticate.onPostExecute is the only
                // place shown that turns it back on.
                sendButtonLayout.setClickable(false);
                try {
                    currentQuestionMap = questionsChatByIdList.get(0);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Хрень таки случилась");
                }

                String questionText = currentQuestionMap.get("question");

                //show bot answers on messages
                    ChatMessage msg1 = new ChatMessage();
                    msg1.setMe(false);
                // A bot message right after another bot message is drawn as second in its stack.
                // For example, after the bot's "Should we proceed?" the question is stacked, and
                // after the user's "YES" it starts a new stack.
                if (chatHistory.get(chatHistory.size() - 1).getIsme() == false) {
                    msg1.setIsSecondInStack(true);
                } else {
                    msg1.setIsSecondInStack(false);
                }
                msg1.setMessage(questionText);
                chatHistory.add(msg1);

                adapter = new ChatAdapter(ChatActivity.this, new ArrayList<ChatMessage>());
                messagesContainer.setAdapter(adapter);

                for (int i = 0; i < chatHistory.size(); i++) {
                    ChatMessage message = chatHistory.get(i);
                    displayMessage(message);
                }
                saveChatHistory();
                // Set after the redraw so the next Yes or No press posts an answer for
                // currentQuestionMap's id.
                answerQuestionFlag = true;
                showAnswers();


            } else {

                askChoseTopic();

                Log.e("ChoseTopic", "chose topic and get 3 new questions");

            }
        } catch (Exception ex){
            Log.e("AskQuestions ", ex.toString());
        }
    }

    private void askChoseTopic() {

        ChatMessage msg = new ChatMessage();
            msg.setMe(false);
        // Same stacking rule as in askQuestion: stacked only when the previous message is the
        // bot's.
        if (chatHistory.get(chatHistory.size() - 1).getIsme() == false) {
            msg.setIsSecondInStack(true);
        } else {
            msg.setIsSecondInStack(false);
        }
            msg.setMessage("I can help you make desigion, just select the topic");
            chatHistory.add(msg);

        adapter = new ChatAdapter(ChatActivity.this, new ArrayList<ChatMessage>());
        messagesContainer.setAdapter(adapter);

        for (int i = 0; i < chatHistory.size(); i++) {
            ChatMessage message = chatHistory.get(i);
            displayMessage(message);
        }

            saveChatHistory();

        //topics are not shown right after a message with id 2
        if (chatHistory.get(chatHistory.size() - 2).getId() != 2) {
            showTopics();
        }
    }

    private void postPrediction() {

        ChatMessage msg = new ChatMessage();
        msg.setMe(false);
        if (chatHistory.get(chatHistory.size() - 1).getIsme() == false) {
        msg.setIsSecondInStack(true);
        } else {
        msg.setIsSecondInStack(false);
        }
        msg.setId(1);
        // Newlines in the server text are removed, so "a\nb" shows as "ab".
        msg.setMessage(currentPrediction.get("prediction").replace("\n",""));
        chatHistory.add(msg);

        adapter = new ChatAdapter(ChatActivity.this, new ArrayList<ChatMessage>());
        messagesContainer.setAdapter(adapter);

        for (int i = 0; i < chatHistory.size(); i++) {
            ChatMessage message = chatHistory.get(i);
            displayMessage(message);
        }
        // Set before askDoLikePrediction adds the question, so the Yes/No buttons shown by that
        // call answer the prediction.
        answerDoLikePredictionFlag = true;

        saveChatHistory();
        askDoLikePrediction();
        hideTopics();
        showAnswers();
    }

    private void askDoLikePrediction() {

        ChatMessage msg = new ChatMessage();
        msg.setMe(false);
        if (chatHistory.get(chatHistory.size() - 1).getIsme() == false) {
            msg.setIsSecondInStack(true);
        } else {
            msg.setIsSecondInStack(false);
        }
        msg.setMessage("Do you like my prediction?");
        // Id 2 lets onDestroy drop this question if the app closes before it is answered.
        msg.setId(2);
        chatHistory.add(msg);

        adapter = new ChatAdapter(ChatActivity.this, new ArrayList<ChatMessage>());
        messagesContainer.setAdapter(adapter);

        for (int i = 0; i < chatHistory.size(); i++) {
            ChatMessage message = chatHistory.get(i);
            displayMessage(message);
        }

        saveChatHistory();

        hideTopics();
        showAnswers();                              // Here show Yes and No buttons

    }

                    //handenling button clicks
    @Override
    public void onClick(View view) {

        // Read before the switch because the Yes/No branches below need the id of the question
        // being answered. If no question has been loaded, id stays "" or null.
        String id = "";
        try {
            id = currentQuestionMap.get("id");
        } catch (Exception ex){
            Log.e("Err.CHAT", "no questionsId " + ex.toString());
        }

        switch(view.getId()) {

            case R.id.menuButton:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            case R.id.imageLove:

                // Each topic button echoes its name as a user message and sends its own topic id:
                // LOVE "1", FAMILY "2", MONEY "3", RANDOM "4". Hiding the topics stops a second
                // choice while ChoseTopic runs.
                messageText = "LOVE";
                chatMessage = new ChatMessage();
                chatMessage.setMessage(messageText);
                chatMessage.setMe(true);
                chatHistory.add(chatMessage);
                displayMessage(chatMessage);
                saveChatHistory();
                new ChoseTopic("1").execute();
                hideTopics();
                break;

            case R.id.imageRandom:

                messageText = "RANDOM";
                chatMessage = new ChatMessage();
                chatMessage.setMessage(messageText);
                chatMessage.setMe(true);
                chatHistory.add(chatMessage);
                displayMessage(chatMessage);
                saveChatHistory();
                new ChoseTopic("4").execute();
                hideTopics();
                break;

            case R.id.imageMoney:

                messageText = "MONEY";
                chatMessage = new ChatMessage();
                chatMessage.setMessage(messageText);
                chatMessage.setMe(true);
                chatHistory.add(chatMessage);
                displayMessage(chatMessage);
                saveChatHistory();
                new ChoseTopic("3").execute();
                hideTopics();
                break;

            case R.id.imageFamily:

                messageText = "FAMILY";
                chatMessage = new ChatMessage();
                chatMessage.setMessage(messageText);
                chatMessage.setMe(true);
                chatHistory.add(chatMessage);
                displayMessage(chatMessage);
                saveChatHistory();
                new ChoseTopic("2").execute();
                hideTopics();
                break;

            case R.id.imageYes:

                messageText = "YES";
                chatMessage = new ChatMessage();
                chatMessage.setMessage(messageText);
                chatMessage.setMe(true);
                chatHistory.add(chatMessage);
                displayMessage(chatMessage);

                // The flags are checked one after another, so every set flag is handled in this
                // order: prediction feedback, then question answer, then first-run greeting.
                if (answerDoLikePredictionFlag) {

                    // Posts the satisfaction answer in the background while the bot reply is shown
                    // at once. The talk button then lets the user start another round.
                    new AnswerDoLikePrediction("yes") .execute();

                    messageText = "I have also enjoyed our conversation! Should we discuss another topic?";
                    chatMessage = new ChatMessage();
                    chatMessage.setMessage(messageText);
                    chatMessage.setMe(false);
                    chatHistory.add(chatMessage);
                    displayMessage(chatMessage);
                    showTalkButton();

                    answerDoLikePredictionFlag = false;
                }

                if (answerQuestionFlag) {
                    // AnswerQuestionById removes this question from the queue and then calls
                    // askQuestion for the next one.
                    new AnswerQuestionById("yes", id).execute();

                    answerQuestionFlag = false;
                }

                if (answerFirstSessionGreetingFlag) {

                    // Marks the first run as done, then starts the chain GetQuestionsId,
                    // GetQuestionsList and askQuestion.
                    firstTimeAppRunChecked();
                    //get questions ids for user
                    new GetQuestionsId().execute();//now run getQuest and then ask questions

                    answerFirstSessionGreetingFlag = false;
                }

                // Hidden here, and shown again by askQuestion or askDoLikePrediction when a new
                // question needs a yes or no.
                hideAnswers();
                saveChatHistory();
                break;

            case R.id.imageNo:

                messageText = "NO";
                chatMessage = new ChatMessage();
                chatMessage.setMessage(messageText);
                chatMessage.setMe(true);
                chatHistory.add(chatMessage);
                displayMessage(chatMessage);

                if (answerDoLikePredictionFlag) {

                    new AnswerDoLikePrediction("no") .execute();

                    messageText = "Oh, I am having a hard time reading people's minds today - must be something with the weather or magnetic fields. Would you give me another chance?";

                    chatMessage = new ChatMessage();
                    chatMessage.setMessage(messageText);
                    chatMessage.setMe(false);
                    chatHistory.add(chatMessage);
                    displayMessage(chatMessage);
                    showTalkButton();

                    answerDoLikePredictionFlag = false;
                }

                if (answerQuestionFlag) {
                    new AnswerQuestionById("no", id).execute();

                    answerQuestionFlag = false;
                }

                // Saying No to the first greeting still marks the first run as done, then opens
                // LoginActivity instead of loading questions.
                if (answerFirstSessionGreetingFlag){
                    firstTimeAppRunChecked();
                    intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    answerFirstSessionGreetingFlag = false;

                }

                hideAnswers();
                saveChatHistory();
                break;

            case R.id.sendButtonLayout:
                // Starts a new round: fetch the id list, load the questions, then ask them or
                // offer topics if none come back.
                new GetQuestionsId().execute();

                hideTalkButton();

                break;

            default:
                break;
        }
    }


                            //CHAT NETWORK N BACKEND

    private void firstTimeAppRunChecked(){
        sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ed = sPref.edit();

        // onCreate compares the stored value with this exact string, so the two must stay
        // identical.
        ed.putString(FIRST_RUN_CHECKED, "First time is always a strange");
        ed.commit();

    }

    /**
     * Fetches the user's question ids and splits them into arrayChatQuestionId. It shows the
     * shared progressDialog, which GetQuestionsList dismisses at the end of the chain.
     */
    private class  GetQuestionsId extends AsyncTask<Void, Void, Void> {


        GetQuestionsId() {
            // Created in the constructor, so it exists before onPreExecute shows it. This
            // overwrites the shared field that Authenticate also assigns.
            progressDialog = MyCustomProgressDialog.ctor(ChatActivity.this);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            HttpHandler userQuestions = new HttpHandler();
            // Reset first, so a null response leaves an empty array and GetQuestionsList makes no
            // requests.
            arrayChatQuestionId = new String[0]; //no question ids until the server gives them

            //requesting question ids from server
            String questionsList = userQuestions.makeServiceCall(urlQuestionsList);

            Log.e(LOG_TAG, "Response from url: " + questionsList);

            if (questionsList != null) {

                try {
                    // The brackets are stripped and the rest is split on commas. For example,
                    // "[3,7,12]" becomes "3,7,12" and then {"3","7","12"}. "[]" becomes "", which
                    // split turns into one empty id.
                    questionsList = questionsList.replace("]","");
                    questionsList = questionsList.replace("[","");
                    arrayChatQuestionId = questionsList.split(",");

                } catch (final Exception e) {
                    // Toast must run on the UI thread, while doInBackground does not.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "QuestionLists error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Started from onPostExecute, which runs on the UI thread after doInBackground, so
            // arrayChatQuestionId is complete.
            new GetQuestionsList().execute();
        }
    }

    private class GetQuestionsList extends AsyncTask<Void, Void, Void> {

        GetQuestionsList() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String keyId = "id";

            // A new list each run, so questions from an earlier round are dropped.
            questionsChatByIdList = new ArrayList<>();

            // One POST per id, made one after another. A null or malformed response skips that id,
            // so the list can be shorter than the id array.
            for (String questId : arrayChatQuestionId) {
                // Creating service handler class instance
                HttpPostHandler questionRequest = new HttpPostHandler();

                //requesting question by id from server
                String question = questionRequest.makeServiceCall(urlGetQuestionsById, keyId, questId);

                Log.e(LOG_TAG, "Response question : " + question);

                //in case there is no response
                if (question != null) {

                    try {
                        // The response has "data" as a JSON string holding id and question, next
                        // to top-level "message" and "status". That is why data is parsed a second
                        // time.
                        JSONObject json = new JSONObject(question);
                        String sData = json.getString("data");
                        JSONObject jsData = new JSONObject(sData);

                        String id = jsData.getString("id");
                        String questionText = jsData.getString("question");
                        String message = json.getString("message");
                        String status = json.getString("status");

                        questionByIdChatMap = new HashMap<>();
                        // adding each question to list
                        questionByIdChatMap.put("id", id);
                        questionByIdChatMap.put("question", questionText);
                        questionByIdChatMap.put("message", message);
                        questionByIdChatMap.put("status", status);

                        questionsChatByIdList.add(questionByIdChatMap);

                    } catch (final Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        "QuestionLists error: " + e.getMessage(),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismisses the dialog shown by GetQuestionsId, because this task has none of its own.
            progressDialog.dismiss();
            askQuestion(); //asking questions right away
        }
    }

    private class AnswerQuestionById extends AsyncTask<Void, Void, Void> {

        String answer;
        String id;

        AnswerQuestionById(String answer, String id) {
            this.answer = answer;
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            HttpPostHandler questionRequest = new HttpPostHandler();

            //sending the answer to the server
            String postAnswer = questionRequest.sendAnswerServiceCall(urlAnswerQuestionsById, "question_id", id, "answer", answer);
            // Pops the answered question so the next askQuestion reads the following one. It runs
            // whatever postAnswer holds.
            questionsChatByIdList.remove(0);

            Log.e(LOG_TAG, String.valueOf(postAnswer));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            askQuestion(); //asking questions right away
        }
    }

    private class AnswerDoLikePrediction extends AsyncTask<Void, Void, Void> {

        String answer;

        AnswerDoLikePrediction(String answer) {
            this.answer = answer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            HttpPostHandler questionRequest = new HttpPostHandler();

            //sending the satisfaction level to the server
            String postAnswer = questionRequest.makeServiceCall(urlPostSatisfaction,"level_of_satisfaction", answer);

            // Clears the flag again from the background thread, after onClick has already cleared
            // it.
            answerDoLikePredictionFlag = false;
            Log.e("DoLikePrediction", String.valueOf(postAnswer));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Re-authenticates after each prediction round. Its onPostExecute makes the talk
            // button clickable for the next round.
            new Authenticate().execute();
        }
    }

    private class  ChoseTopic extends AsyncTask<Void, Void, Void> {

        String topic;
        /**
         * A field initializer, so the session id is read when the task object is created on the UI
         * thread, not when the request runs.
         */
        String sessionId = currentUserMap.get("session_id");
        /**
         * Its own dialog, separate from the shared progressDialog, so it dismisses only what it
         * showed.
         */
        private final ProgressDialog progressDialog;

        ChoseTopic(String topicId){
            this.topic = topicId;
            this.progressDialog = MyCustomProgressDialog.ctor(ChatActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hideTalkButton();
            // Clearing before the request means a failed or unparsable reply leaves no
            // "prediction" key behind.
            currentPrediction.clear();
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Creating service handler class instance
            HttpPostHandler choseTopicRequest = new HttpPostHandler();

            //sending the chosen topic to the server
            String postAnswer = choseTopicRequest.sendAnswerServiceCall(urlChoseTopic,"session_id", sessionId,"topic", topic);

            Log.e("ChoseTopic answer", String.valueOf(postAnswer));

            if (postAnswer != null) {

                try {
                    JSONObject json = new JSONObject(postAnswer);

                    String status = json.getString("status");
                    String message = json.getString("message");
                    // Unlike GetQuestionsList, "data" here is a nested JSON object, so
                    // getJSONObject reads it directly.
                    JSONObject jsData = json.getJSONObject("data");
                    String prediction = jsData.getString("prediction");

                    currentPrediction.put("status", status);
                    currentPrediction.put("message", message);
                    currentPrediction.put("prediction", prediction);

                } catch (final JSONException e) {
                    Log.e("Prediction answer error", "Json parsing error: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    }
            } else {
                Log.e(LOG_TAG, "Couldn't get json from server.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Couldn't get json from server. Check LogCat for possible errors!",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On success the prediction is posted and its feedback question follows. Otherwise the
            // topic buttons come back so the user can choose again.
            if (currentPrediction.containsKey("prediction")) {
                postPrediction();
            } else {
                showTopics(); //no prediction came: the topic can be chosen again
            }
        }
    }

    private class Authenticate extends AsyncTask<Void, Void, Void> {

        Authenticate() {
            // Replaces the shared progressDialog. The try in onPreExecute stops a failed show from
            // breaking the task.
            progressDialog = MyCustomProgressDialog.ctor(ChatActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
            } catch (Exception ex){

            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Runs on the background thread. The session it produces is what ChoseTopic reads from
            // currentUserMap.
            startAuth();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The only place shown that makes sendButtonLayout clickable again after askQuestion
            // disabled it.
            sendButtonLayout.setClickable(true);
            progressDialog.dismiss();
        }
    }


                    //ANSWERS N TOPICS VISIBILITY

    private void showTopics(){
        // Topics and answers share buttonsPackLayout, so showing one panel hides the other and the
        // talk button.
        buttonsPackLayout.setVisibility(View.VISIBLE);
        topicsLayout.setVisibility(View.VISIBLE);
        answersLayout.setVisibility(View.GONE);
        hideTalkButton();
    }

    private void hideTopics(){
        topicsLayout.setVisibility(View.GONE);
        buttonsPackLayout.setVisibility(View.GONE);
        answersLayout.setVisibility(View.GONE);
    }

    private void showAnswers(){
        buttonsPackLayout.setVisibility(View.VISIBLE);
        answersLayout.setVisibility(View.VISIBLE);
        topicsLayout.setVisibility(View.GONE);
        hideTalkButton();
    }

    /**
     * Same three calls as hideTopics: both hide the whole button pack.
     */
    private void hideAnswers(){
        topicsLayout.setVisibility(View.GONE);
        buttonsPackLayout.setVisibility(View.GONE);
        answersLayout.setVisibility(View.GONE);
    }

    private void showTalkButton(){
        sendButtonLayout.setVisibility(View.VISIBLE);
    }

    private void hideTalkButton(){
        sendButtonLayout.setVisibility(View.GONE);
    }

                            //BACKGROUND SET

    private void setBackground(){

        // Keys "bckg_1" to "bckg_15" map to drawables of the same names. Any other value,
        // including the "" fallback, sets the plain colour and hides the image.
        switch (savedBackgr){
            case "bckg_1":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_1);
                break;
            case "bckg_2":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_2);
                break;
            case "bckg_3":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_3);
                break;
            case "bckg_4":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_4);
                break;
            case "bckg_5":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_5);
                break;
            case "bckg_6":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_6);
                break;
            case "bckg_7":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_7);
                break;
            case "bckg_8":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_8);
                break;
            case "bckg_9":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_9);
                break;
            case "bckg_10":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_10);
                break;
            case "bckg_11":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_11);
                break;
            case "bckg_12":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_12);
                break;
            case "bckg_13":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_13);
                break;
            case "bckg_14":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_14);
                break;
            case "bckg_15":
                bckgrndImage.setVisibility(View.VISIBLE);
                bckgrndImage.setImageResource(R.drawable.bckg_15);
                break;
            default:
                bckgrndImage.setImageResource(R.color.colorBckgrnd);
                bckgrndImage.setVisibility(View.GONE);
                break;
        }
    }


}
