/*
 * Looks up a player's character parts from a PlayerDB-style JSON web service and turns each answer
 * into a Lookup that holds either a part map or an error message. fetch checks a ten-minute cache
 * keyed by lowercase name, waits in pace so requests are spaced a second apart, sends the GET and
 * hands status and body to parse. Only successes and not-found answers are cached. async runs
 * fetch on one lazily created daemon worker and passes the result to a callback. shutdown stops
 * that worker and empties the cache, and a later async call starts a new worker.
 */
package de.fenmenex.armorstand;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Optional, read-only lookup of a Hytale player's look from playerdb.co.
 *
 * <ul>
 *   <li>GET https://playerdb.co/api/player/hytale/{name}</li>
 *   <li>the answer carries data.player.skin, a map of the character
 *       part item ids listed in {@link #PARTS}</li>
 * </ul>
 *
 * <p>Only the part map, the username and the id are taken from the answer.</p>
 *
 * <p>Being polite to a free service: one lookup per second, results
 * cached for 10 minutes, fixed User-Agent, 8 seconds connect timeout.
 * Asynchronous lookups run on a single daemon worker.</p>
 */
final class PlayerSkins {

    /** System property "fenmenex.playerdb.url" points the lookup at another PlayerDB server. */
    static final String SERVICE_URL = System.getProperty("fenmenex.playerdb.url", "https://playerdb.co/api/player/hytale/");
    /**
     * Sent as the User-Agent header on every request built in fetch.
     */
    static final String USER_AGENT = "FenmenexArmorStand/12.0.0 (Hytale server plugin; player look lookup)";

    /**
     * Each of these keys starts with an underscore, so none can collide with a name in PARTS.
     */
    static final String KEY_PLAYER = "_player";
    static final String KEY_UUID = "_uuid";
    static final String KEY_UPDATED = "_updated";

    private PlayerSkins() {}

    /** The 20 character parts read from the service - the whole look. */
    static final String[] PARTS = {
        "bodyCharacteristic", "underwear", "face", "eyes", "ears", "mouth",
        "facialHair", "haircut", "eyebrows", "pants", "overpants",
        "undertop", "overtop", "shoes", "headAccessory", "faceAccessory",
        "earAccessory", "skinFeature", "gloves", "cape"
    };

    /** Accepted player names: letters, digits, underscore, dot, hyphen; 2 to 36 characters. */
    private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_.\\-]{2,36}$");

    /**
     * CONNECT_TIMEOUT applies once to the shared client, while REQUEST_TIMEOUT is set on each
     * request, and running out of it ends up in fetch's HttpTimeoutException branch.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(8);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    private static final long MIN_GAP_MS = 1000;
    private static final long RESULT_CACHE_MS = 10 * 60 * 1000;

    /**
     * Both fields are created lazily under the class lock and read without it, so they are
     * volatile for the double-checked reads in http and executor.
     */
    private static volatile HttpClient client;
    private static volatile ExecutorService exec;

    /** One answer from the service. Either parts are set or error is. */
    static final class Lookup {
        String username;
        String uuid;
        Map<String, String> parts;   // partId -> item id, only the set parts
        String error;
        /** "notfound" marks errors the cache may keep for a while. */
        String errorKind;

        /**
         * fail never sets parts, so any result it builds reports false here, as does a Lookup
         * whose parts were never filled.
         */
        boolean ok() {
            return parts != null && error == null;
        }
    }

    private static final class Cached {
        final Lookup lookup;
        final long at;

        Cached(Lookup lookup, long at) {
            this.lookup = lookup;
            this.at = at;
        }
    }

    /**
     * Entries are replaced only when a refetch succeeds or returns not found, so after a temporary
     * error the expired entry stays in the map until shutdown clears it.
     */
    private static final Map<String, Cached> cache = new ConcurrentHashMap<>();
    /**
     * Read and written only inside the class lock in pace; it holds the time of the latest
     * reserved request slot, which may lie in the future.
     */
    private static long lastRequestMs = 0;

    static boolean validName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /** True when two part maps would produce an identical skin. */
    static boolean sameParts(Map<String, String> a, Map<String, String> b) {
        // A null map on either side gives false, even when both are null, so a missing look never
        // counts as the same as another.
        if (a == null || b == null) return false;
        for (String part : PARTS) {
            String va = a.get(part);
            String vb = b.get(part);
            // Null-safe comparison, limited to the names in PARTS, so extra keys in either map are
            // ignored; for example, a cape in a but none in b returns false.
            if (va == null ? vb != null : !va.equals(vb)) return false;
        }
        return true;
    }

    /** Copy of a part map limited to the known parts, null and empty values dropped. */
    static Map<String, String> partsOnly(Map<String, String> src) {
        // Insertion order follows PARTS, and a null source gives an empty map rather than null.
        Map<String, String> out = new LinkedHashMap<>();
        if (src == null) return out;
        for (String part : PARTS) {
            String v = src.get(part);
            if (v != null && !v.isEmpty()) out.put(part, v);
        }
        return out;
    }

    /** Fetch asynchronously; the consumer normally runs on the worker thread. */
    static void async(String name, Consumer<Lookup> consumer) {
        // The inner catches make sure the consumer gets exactly one result even if fetch throws.
        // Exceptions thrown by the consumer itself are swallowed so they cannot kill the worker.
        try {
            executor().execute(() -> {
                Lookup result;
                try {
                    result = fetch(name);
                } catch (Throwable t) {
                    result = fail("Lookup failed.");
                }
                try { consumer.accept(result); } catch (Throwable ignored) {}
            });
        } catch (Throwable t) {
            // Reached when handing the task to the executor throws, for example if shutdown ran
            // between executor() and execute.
            try { consumer.accept(fail("Lookup not possible right now.")); } catch (Throwable ignored) {}
        }
    }

    /** Blocking fetch with caching and pacing. Off-thread only. */
    static Lookup fetch(String name) {
        // The NAME check also limits the name to characters that URLEncoder leaves as they are, so
        // the encoded path segment equals the name.
        if (!validName(name)) return fail("That is not a valid player name.");
        String key = name.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        Cached cached = cache.get(key);
        // An entry stored at now equal to 0 is served until now reaches 599999 ms; from 600000 on
        // the service is asked again.
        if (cached != null && now - cached.at < RESULT_CACHE_MS) {
            return cached.lookup;
        }
        // Pacing happens only on a cache miss, so cached answers return without waiting.
        pace();
        Lookup result;
        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(SERVICE_URL + URLEncoder.encode(name, StandardCharsets.UTF_8)))
                .header("Accept", "application/json")
                .header("User-Agent", USER_AGENT)
                .timeout(REQUEST_TIMEOUT)
                .GET()
                .build();
            HttpResponse<String> response = http().send(request, HttpResponse.BodyHandlers.ofString());
            result = parse(response.statusCode(), response.body());
        } catch (HttpTimeoutException e) {
            result = fail("The look service did not answer in time. Try again later.");
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared, so the worker still sees it, for
            // example after shutdownNow.
            Thread.currentThread().interrupt();
            result = fail("Lookup interrupted.");
        } catch (Throwable t) {
            result = fail("The look service is not reachable right now.");
        }
        // Successful lookups and "not found" are stable facts. Temporary
        // errors must stay retryable.
        if (result.ok() || "notfound".equals(result.errorKind)) {
            // The timestamp is the time taken before pacing and the request, so the ten minutes
            // count from before the wait.
            cache.put(key, new Cached(result, now));
        }
        return result;
    }

    /** Parse one response body. */
    static Lookup parse(int status, String body) {
        try {
            // An empty body is never treated as not found, so it is not cached.
            if (body == null || body.isEmpty()) {
                return fail(status == 200
                    ? "Empty answer from the look service."
                    : "Look service error (HTTP " + status + ").");
            }
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonObject()) return fail("Unexpected answer from the look service.");
            JsonObject top = root.getAsJsonObject();
            // The answer counts as a failure unless "success" is a JSON primitive that reads as
            // true.
            boolean success = top.has("success")
                && top.get("success").isJsonPrimitive()
                && top.get("success").getAsBoolean();
            if (!success) {
                String code = str(top, "code");
                // HTTP 400 or 404, or an error code containing not_found or invalid, is treated as
                // a lasting miss and tagged so that fetch caches it.
                if (status == 400 || status == 404
                    || (code != null && (code.contains("not_found") || code.contains("invalid")))) {
                    Lookup miss = fail("No Hytale player with that name.");
                    miss.errorKind = "notfound";
                    return miss;
                }
                // A 429 gets no errorKind, so fetch does not cache it and a later lookup may
                // retry.
                if (status == 429) return fail("Too many lookups at once. Try again in a minute.");
                return fail("Look service error (HTTP " + status + ").");
            }
            // Each step yields null when the member is missing or is not an object, so a broken
            // chain ends in the no-look message rather than an exception.
            JsonObject data = obj(top, "data");
            JsonObject player = data == null ? null : obj(data, "player");
            JsonObject skin = player == null ? null : obj(player, "skin");
            if (skin == null) return fail("That player has no public look yet.");

            Map<String, String> parts = new LinkedHashMap<>();
            for (String part : PARTS) {
                String v = str(skin, part);
                if (v != null && !v.isEmpty()) parts.put(part, v);
            }
            // A skin object whose listed parts are all missing, non-primitive or empty counts as
            // having no look.
            if (parts.isEmpty()) return fail("That player has no public look yet.");

            Lookup ok = new Lookup();
            ok.username = str(player, "username");
            ok.uuid = str(player, "id");
            ok.parts = parts;
            return ok;
        } catch (Throwable t) {
            return fail("Unexpected answer from the look service.");
        }
    }

    static void shutdown() {
        try {
            ExecutorService e = exec;
            // exec is cleared before shutdownNow so the next executor() call builds a fresh
            // worker. shutdownNow also interrupts a worker that is sleeping in pace. The HTTP
            // client is kept.
            exec = null;
            if (e != null) e.shutdownNow();
        } catch (Throwable ignored) {}
        cache.clear();
    }

    /**
     * Double-checked creation: the volatile read skips the lock once the client exists, and the
     * check inside the lock stops two threads from each building one.
     */
    private static HttpClient http() {
        HttpClient c = client;
        if (c == null) {
            synchronized (PlayerSkins.class) {
                if (client == null) {
                    client = HttpClient.newBuilder()
                        .connectTimeout(CONNECT_TIMEOUT)
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .build();
                }
                c = client;
            }
        }
        return c;
    }

    /**
     * Unlike http, this also rebuilds the executor when the current one has been shut down.
     */
    private static ExecutorService executor() {
        ExecutorService e = exec;
        if (e == null || e.isShutdown()) {
            synchronized (PlayerSkins.class) {
                if (exec == null || exec.isShutdown()) {
                    exec = Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "FenmenexArmorStand-looks");
                        t.setDaemon(true);
                        return t;
                    });
                }
                e = exec;
            }
        }
        return e;
    }

    /** At most one lookup per 1000 ms against the free service. */
    private static void pace() {
        try {
            long waitMs;
            synchronized (PlayerSkins.class) {
                long now = System.currentTimeMillis();
                waitMs = lastRequestMs + MIN_GAP_MS - now;
                lastRequestMs = Math.max(now, lastRequestMs + MIN_GAP_MS);
            }
            if (waitMs > 0) Thread.sleep(waitMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The result has a null errorKind, so fetch never caches it.
     */
    private static Lookup fail(String message) {
        Lookup l = new Lookup();
        l.error = message;
        return l;
    }

    /**
     * Arrays, objects and JSON null give null. Numbers and booleans come back in their string
     * form.
     */
    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key)) return null;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /**
     * Returns null unless the member exists and is a JSON object.
     */
    private static JsonObject obj(JsonObject o, String key) {
        if (o == null || !o.has(key)) return null;
        JsonElement e = o.get(key);
        return e.isJsonObject() ? e.getAsJsonObject() : null;
    }
}
