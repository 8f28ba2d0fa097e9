// Stand-in for FeedCat's leaderboard server (a game's server, not rebuilt here): a small HTTP
// server on loopback that answers the four actions that UrlBuilder sends, keeping the players in
// memory. Point the app at it with -Dfeedcat.base_url=http://127.0.0.1:PORT/FTC/cloud/?a=
package leaderboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardServer {
    private final HttpServer server;
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, Integer> scores = new HashMap<>();

    public LeaderboardServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        LeaderboardServer server = new LeaderboardServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Leaderboard stand-in: http://127.0.0.1:" + server.server.getAddress().getPort() + "/FTC/cloud/?a=");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            // Base64 holds '+' and '/', so the raw query is read as it came.
            String query = exchange.getRequestURI().getRawQuery();
            byte[] request = Base64.getDecoder().decode(query.substring(query.indexOf("a=") + 2));
            answer = answer(new JSONObject(new String(request, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            answer = error("Unreadable request");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Answers one request: {"action", "uid", and for addUID "uName" and "score", for updateScore "score"}.
     */
    public synchronized JSONObject answer(JSONObject request) throws JSONException {
        if (!request.has("uid")) {
            return error("No uid given");
        }
        String uid = request.getString("uid");
        switch (request.optString("action")) {
            case "getStatus":
                return ok().put("uid", names.containsKey(uid));
            case "addUID":
                String name = request.getString("uName");
                if (names.containsValue(name) && !name.equals(names.get(uid))) {
                    return error("Nickname " + name + " is taken");
                }
                names.put(uid, name);
                keepBest(uid, request.getInt("score"));
                return ok().put("uid", true).put("ratings", ratings());
            case "updateScore":
                if (!names.containsKey(uid)) {
                    return error("Not registered");
                }
                keepBest(uid, request.getInt("score"));
                return ok().put("ratings", ratings());
            case "getView":
                return ok().put("ratings", ratings());
            default:
                return error("Unknown action");
        }
    }

    private void keepBest(String uid, int score) {
        scores.merge(uid, score, Math::max);
    }

    private JSONArray ratings() throws JSONException {
        List<String> uids = new ArrayList<>(scores.keySet());
        uids.sort((a, b) -> scores.get(b) - scores.get(a));
        JSONArray ratings = new JSONArray();
        for (String uid : uids) {
            ratings.put(new JSONObject().put("uid", uid).put("name", names.get(uid)).put("score", scores.get(uid)));
        }
        return ratings;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(String description) {
        try {
            return new JSONObject().put("status", "error").put("ErrorDescription", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
