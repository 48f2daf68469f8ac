// Stand-in for the PlayerDB web service, not the real service: a loopback HTTP server that
// answers player look-ups from a data file (stubs/playerdb/players.json).
package playerdb;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** GET /api/player/hytale/NAME: 200 with the player (any case of the name), else 404. */
public final class PlayerDbServer {
    static final String PREFIX = "/api/player/hytale/";

    private PlayerDbServer() {}

    /** Usage: PlayerDbServer PORT DATA_FILE */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("PlayerDB stand-in at http://127.0.0.1:" + server.getAddress().getPort() + PREFIX);
    }

    public static HttpServer start(int port, Path dataFile) throws IOException {
        Map<String, JsonObject> players = new TreeMap<>();
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        for (String name : data.keySet()) {
            JsonObject player = data.getAsJsonObject(name).deepCopy();
            player.addProperty("username", name);
            players.put(name.toLowerCase(Locale.ROOT), player);
        }
        // Unlike the public PlayerDB web service, this stub binds only the loopback address, so it
        // answers callers on the same machine only, and it knows only the players listed in the
        // data file.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, exchange -> answer(exchange, players));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Map<String, JsonObject> players) throws IOException {
        String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(PREFIX.length()), StandardCharsets.UTF_8);
        JsonObject player = "GET".equals(exchange.getRequestMethod()) ? players.get(name.toLowerCase(Locale.ROOT)) : null;
        JsonObject body = new JsonObject();
        body.addProperty("success", player != null);
        body.addProperty("code", player != null ? "player.found" : "player.not_found");
        if (player != null) {
            JsonObject wrapped = new JsonObject();
            wrapped.add("player", player);
            body.add("data", wrapped);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(player != null ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
