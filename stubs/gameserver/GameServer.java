// Stand-in for the game's own server behind api/GeoQuizAPI, which can't be had: a small HTTP server on this machine
// (the JDK's HttpServer and Gson). It keeps what it is sent (game starts, game results, panorama reports, feedback)
// and answers the reads from the reported games and from its data file gameserver-data.json (seed games, replayed
// at start as if reported, and Mapillary panoramas per area filter). State lives in memory only.
package gameserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {

    /** Elo of a player who has played no multiplayer match yet. */
    private static final int START_ELO = 1500;
    private static final String[] PLAYER_NUMBERS = {"games_played", "total_score", "best_score", "average_score",
            "score1_max", "score2_max", "score3_max", "score4_max", "score5_max", "multiplayer_played", "multiplayer_won",
            "multiplayer_draw", "multiplayer_lost", "games_played_rank", "total_score_rank", "best_score_rank",
            "average_score_rank", "multiplayer_elo_rank", "multiplayer_rank"};
    private static GameServer running;

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final JsonObject panoramas;
    private final List<JsonObject> games = new ArrayList<>();
    private final List<Map<String, String>> gameStarts = new ArrayList<>();
    private final List<Map<String, String>> panoReports = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();

    /** Starts the server on localhost, or returns the one already running in this JVM. */
    public static synchronized GameServer start(int port) throws IOException {
        if (running == null) {
            running = new GameServer(port);
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Game server stand-in listening on http://localhost:" + port + "/");
    }

    private GameServer(int port) throws IOException {
        JsonObject data;
        try (Reader reader = new InputStreamReader(GameServer.class.getResourceAsStream("/gameserver/gameserver-data.json"),
                StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        panoramas = data.getAsJsonObject("panoramas");
        for (JsonElement game : data.getAsJsonArray("games")) {
            games.add(game.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops the server; a later start() begins again from the data file. */
    public void stop() {
        synchronized (GameServer.class) {
            server.stop(0);
            if (running == this) {
                running = null;
            }
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String route = exchange.getRequestMethod() + " " + path;
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String type = "application/json";
        String answer;
        try {
            if (!route.equals("GET /en/locations/random.json") && (auth == null || !auth.startsWith("Basic "))) {
                status = 401;
                answer = "\"Unauthorized\"";
            } else if (route.equals("POST /en/games/report_start.json")) {
                gameStarts.add(decode(body));
                type = "text/plain";
                answer = "OK";
            } else if (route.equals("POST /en/games/report.json")) {
                JsonObject game = JsonParser.parseString(body).getAsJsonObject();
                game.addProperty("isProVersion", query.get("isProVersion"));
                game.addProperty("gamesPlayedInInstance", query.get("gamesPlayedInInstance"));
                games.add(game);
                answer = "\"OK\"";
            } else if (route.equals("POST /en/panos/report.json")) {
                panoReports.add(decode(body));
                answer = "\"OK\"";
            } else if (route.equals("POST /en/feedback/post.json")) {
                Map<String, String> form = decode(body);
                form.put("user_id", query.get("user_id"));
                feedback.add(form);
                answer = "\"OK\"";
            } else if (route.equals("GET /en/games/random_multiplayer_v2.json")) {
                answer = randomMultiplayerGame(Integer.parseInt(query.get("quality")), query.get("playerId"));
            } else if (route.equals("GET /en/players/ranking.json")) {
                answer = gson.toJson(ranking(query.get("player_id")));
            } else if (route.startsWith("GET /en/players2/") && path.endsWith(".json")) {
                String id = path.substring("/en/players2/".length(), path.length() - ".json".length());
                answer = gson.toJson(players().getOrDefault(id, newPlayer(id, null)));
            } else if (route.startsWith("GET /en/players/") && path.endsWith(".json")) {
                String name = path.substring("/en/players/".length(), path.length() - ".json".length());
                answer = gson.toJson(players().values().stream()
                        .filter(p -> name.equals(text(p, "player_name"))).findFirst().orElse(newPlayer(null, name)));
            } else if (route.equals("GET /en/panos/random_mapillary_v4.json")) {
                JsonArray area = area(Integer.parseInt(query.get("locationFilter")));
                answer = area.get(random.nextInt(area.size())).toString();
            } else if (route.equals("GET /en/locations/random.json")) {
                JsonArray all = area(0);
                JsonObject panorama = all.get(random.nextInt(all.size())).getAsJsonObject();
                JsonObject location = new JsonObject();
                location.add("lat", panorama.get("lat"));
                location.add("lng", panorama.get("lng"));
                answer = location.toString();
            } else {
                status = 404;
                answer = "\"Not found\"";
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = gson.toJson(String.valueOf(e));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A 5-round game that another player reported with the asked quality, as MultiplayerGame reads it. With none,
     * the answer is an empty body, which the app's Gson converter turns into onFailure (the app's "no game" path).
     */
    private String randomMultiplayerGame(int quality, String playerId) {
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < games.size(); i++) {
            JsonObject game = games.get(i);
            JsonObject rounds = game.getAsJsonObject("gameRoundResultHashMap");
            boolean fiveRounds = rounds != null;
            for (int round = 1; round <= 5 && fiveRounds; round++) {
                fiveRounds = rounds.has("" + round);
            }
            if (fiveRounds && !String.valueOf(text(game, "playerID")).equals(playerId)
                    && game.getAsJsonObject("gameSettings").get("quality").getAsInt() == quality) {
                candidates.add(i);
            }
        }
        if (candidates.isEmpty()) {
            return "";
        }
        int index = candidates.get(random.nextInt(candidates.size()));
        JsonObject game = games.get(index);
        JsonObject settings = game.getAsJsonObject("gameSettings");
        Map<String, JsonObject> players = players();
        JsonObject opponent = players.get(text(game, "playerID"));
        JsonObject own = players.getOrDefault(playerId, newPlayer(playerId, null));
        JsonObject answer = new JsonObject();
        answer.addProperty("id", index + 1);
        answer.addProperty("game_id", settings.has("gameId") ? text(settings, "gameId") : "" + (index + 1));
        answer.add("quality", settings.get("quality"));
        answer.add("location_type", settings.get("locationType"));
        answer.add("location_filter", settings.get("locationFilter"));
        answer.add("difficulty", settings.get("difficulty"));
        answer.add("time_limit", settings.get("timeLimit"));
        answer.addProperty("show_location_names",
                settings.has("showLocationNames") && settings.get("showLocationNames").getAsBoolean() ? 1 : 0);
        answer.add("player_id", opponent.get("player_id"));
        answer.add("player_name", opponent.get("player_name"));
        answer.add("multiplayer_elo", opponent.get("multiplayer_elo"));
        answer.add("multiplayer_own_elo", own.get("multiplayer_elo"));
        for (int i = 1; i <= 5; i++) {
            JsonObject round = game.getAsJsonObject("gameRoundResultHashMap").getAsJsonObject("" + i);
            answer.add("pano" + i, round.get("orgPanoId"));
            answer.add("lat" + i, round.get("actualLat"));
            answer.add("lng" + i, round.get("actualLng"));
            answer.add("guess_lat" + i, round.get("guessedLat"));
            answer.add("guess_lng" + i, round.get("guessedLng"));
            answer.add("distance" + i, round.get("distance"));
            answer.add("score" + i, round.get("score"));
        }
        return answer.toString();
    }

    /** The top 5 by Elo, then the asking player's own row when it is not among them. */
    private List<JsonObject> ranking(String playerId) {
        Map<String, JsonObject> players = players();
        List<JsonObject> ranking = new ArrayList<>(players.values());
        ranking.sort(Comparator.comparingInt(p -> p.get("multiplayer_rank").getAsInt()));
        ranking = new ArrayList<>(ranking.subList(0, Math.min(5, ranking.size())));
        JsonObject own = players.getOrDefault(playerId, newPlayer(playerId, null));
        if (!ranking.contains(own)) {
            ranking.add(own);
        }
        return ranking;
    }

    /**
     * PlayerInfo rows (by player id) computed from the reported games in order. A multiplayer report sets the
     * reporter's Elo to newElo and the opponent's to newOpponentElo; its totals give the reporter's win, draw or loss.
     */
    private Map<String, JsonObject> players() {
        Map<String, JsonObject> players = new LinkedHashMap<>();
        for (JsonObject game : games) {
            JsonObject player = player(players, text(game, "playerID"), text(game, "playerName"));
            player.addProperty("player_name", text(game, "playerName"));
            int total = 0;
            for (Map.Entry<String, JsonElement> round : game.getAsJsonObject("gameRoundResultHashMap").entrySet()) {
                int score = round.getValue().getAsJsonObject().get("score").getAsInt();
                total += score;
                if (player.has("score" + round.getKey() + "_max")) {
                    max(player, "score" + round.getKey() + "_max", score);
                }
            }
            add(player, "games_played", 1);
            add(player, "total_score", total);
            max(player, "best_score", total);
            player.addProperty("average_score",
                    player.get("total_score").getAsFloat() / player.get("games_played").getAsInt());
            JsonObject result = game.getAsJsonObject("multiplayerResult");
            if (result != null) {
                int own = result.get("totalScore").getAsInt();
                int other = result.get("opponentTotalScore").getAsInt();
                add(player, "multiplayer_played", 1);
                add(player, own > other ? "multiplayer_won" : own == other ? "multiplayer_draw" : "multiplayer_lost", 1);
                player.add("multiplayer_elo", result.get("newElo"));
                JsonObject settings = game.getAsJsonObject("gameSettings");
                if (settings.has("opponentID")) {
                    player(players, text(settings, "opponentID"), text(settings, "opponentName"))
                            .add("multiplayer_elo", result.get("newOpponentElo"));
                }
            }
        }
        rank(players, "games_played", "games_played_rank", 1);
        rank(players, "total_score", "total_score_rank", 1);
        rank(players, "best_score", "best_score_rank", 1);
        rank(players, "average_score", "average_score_rank", 1);
        rank(players, "multiplayer_elo", "multiplayer_elo_rank", 1);
        rank(players, "multiplayer_elo", "multiplayer_rank", 0);
        return players;
    }

    /** Ranks the players by a value, best first, starting at first; the score ranks leave out players with no game. */
    private static void rank(Map<String, JsonObject> players, String value, String rankKey, int first) {
        List<JsonObject> ranked = new ArrayList<>();
        for (JsonObject player : players.values()) {
            if (value.equals("multiplayer_elo") || player.get("games_played").getAsInt() > 0) {
                ranked.add(player);
            }
        }
        ranked.sort(Comparator.comparingDouble((JsonObject p) -> p.get(value).getAsDouble()).reversed());
        for (int i = 0; i < ranked.size(); i++) {
            ranked.get(i).addProperty(rankKey, i + first);
        }
    }

    private static JsonObject player(Map<String, JsonObject> players, String id, String name) {
        return players.computeIfAbsent(id, key -> newPlayer(key, name));
    }

    private static JsonObject newPlayer(String id, String name) {
        JsonObject player = new JsonObject();
        player.addProperty("player_id", id);
        player.addProperty("player_name", name);
        for (String key : PLAYER_NUMBERS) {
            player.addProperty(key, 0);
        }
        player.addProperty("multiplayer_elo", START_ELO);
        return player;
    }

    /** The panoramas of an area filter: all for 0 (world), the USA's too for 13 (North America), all when none match. */
    private JsonArray area(int filter) {
        JsonArray area = new JsonArray();
        JsonArray all = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : panoramas.entrySet()) {
            all.addAll(entry.getValue().getAsJsonArray());
            if (filter == 0 || entry.getKey().equals("" + filter) || (filter == 13 && entry.getKey().equals("2"))) {
                area.addAll(entry.getValue().getAsJsonArray());
            }
        }
        return area.size() > 0 ? area : all;
    }

    private static void add(JsonObject object, String key, int value) {
        object.addProperty(key, object.get(key).getAsInt() + value);
    }

    private static void max(JsonObject object, String key, int value) {
        object.addProperty(key, Math.max(object.get(key).getAsInt(), value));
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Decodes a query string or a form-encoded body. */
    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }
}
