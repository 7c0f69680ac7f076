/*
 * Stand-in for Owly's server, which can't be had here: a small working replacement written from the app's calls.
 * It serves one app at a time and keeps its state in memory; the user is the one of the latest login.
 * Start it with `java stubs/OwlyServer.java PORT`, and point the app at it with -Dowly.server=http://127.0.0.1:PORT.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OwlyServer implements HttpHandler {

    static final String[] QUESTIONS = {
            "Do you usually follow your heart rather than your head?",
            "Do you like to plan your days in advance?",
            "Is your family the most important thing in your life?",
            "Would you take a risk for a bigger reward?",
            "Do you believe in love at first sight?",
            "Do you trust your first impression of people?"};

    //three predictions for each topic: 1 love, 2 family, 3 money
    static final String[][] PREDICTIONS = {
            {"Open your heart: someone close is waiting for your first step.",
                    "Give your feelings time, the right person is worth waiting for.",
                    "An old friend will bring new love into your life."},
            {"Call your parents tonight, it will mean more than you think.",
                    "A family dinner will settle what words could not.",
                    "Share your plans with your family, they will help you."},
            {"Save a little now and you will spend a lot less worry later.",
                    "An idea you have ignored could earn you money.",
                    "Don't lend money this month, invest in yourself instead."}};

    static class User {
        String password;
        List<Integer> questions = new ArrayList<>(); //ids of the questions not answered yet
        Map<Integer, String> answers = new HashMap<>();
        int given; //how many questions of the pool the user has been given
        String satisfaction;
    }

    private final Map<String, User> users = new HashMap<>();
    private User user = register("", "");
    private String sessionId;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Owly server stand-in on http://127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new OwlyServer());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), form);
        } catch (RuntimeException e) { //an id or a topic that isn't known
            answer = reply("error", "Bad request", null);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.isEmpty() ? 404 : 200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String answer(String path, Map<String, String> form) {
        switch (path) {
            case "/users/auth":
                String login = form.getOrDefault("login", "");
                String password = form.getOrDefault("password", "");
                User known = users.get(login);
                if (known != null && !login.isEmpty() && !known.password.equals(password)) {
                    return reply("error", "Wrong login or password", null);
                }
                user = known != null ? known : register(login, password);
                sessionId = UUID.randomUUID().toString();
                return reply("success", "Logged in", "{\"session_id\":\"" + sessionId + "\"}");
            case "/users/questionslist":
                return user.questions.toString().replace(" ", "");
            case "/questions/getquestions":
                int id = Integer.parseInt(form.get("id"));
                return reply("success", "Question", "{\"id\":" + id + ",\"question\":\"" + QUESTIONS[id - 1] + "\"}");
            case "/questions/sendanswer":
                Integer questionId = Integer.valueOf(form.get("question_id"));
                user.answers.put(questionId, form.get("answer"));
                user.questions.remove(questionId);
                return reply("success", "Answer saved", null);
            case "/topic/choice":
                if (sessionId == null || !sessionId.equals(form.get("session_id"))) {
                    return reply("error", "Unknown session", null);
                }
                int topic = Integer.parseInt(form.get("topic"));
                List<String> predictions = new ArrayList<>();
                for (int i = 0; i < PREDICTIONS.length; i++) {
                    if (topic == 4 || topic == i + 1) {
                        predictions.addAll(List.of(PREDICTIONS[i]));
                    }
                }
                int yes = 0;
                for (String questionAnswer : user.answers.values()) {
                    yes += "yes".equals(questionAnswer) ? 1 : 0;
                }
                String prediction = predictions.get(yes % predictions.size());
                sessionId = null;
                giveQuestions(user);
                return reply("success", "Prediction", "{\"prediction\":\"" + prediction + "\"}");
            case "/result/satisfaction":
                user.satisfaction = form.get("level_of_satisfaction");
                return reply("success", "Thank you", null);
            default:
                return "";
        }
    }

    private User register(String login, String password) {
        User newUser = new User();
        newUser.password = password;
        giveQuestions(newUser);
        users.put(login, newUser);
        return newUser;
    }

    //the next three questions of the pool, going round it
    private static void giveQuestions(User user) {
        for (int i = 0; i < 3; i++) {
            user.questions.add(user.given++ % QUESTIONS.length + 1);
        }
    }

    private static String reply(String status, String message, String data) {
        return "{\"status\":\"" + status + "\",\"message\":\"" + message + "\"" + (data == null ? "" : ",\"data\":" + data) + "}";
    }
}
