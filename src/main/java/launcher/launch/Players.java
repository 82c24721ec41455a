package launcher.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads live population from a status endpoint.
 *
 * <p>Accepts a bare number, a total {@code {"online":14}} or a per-world map
 * {@code {"online":14,"worlds":{"Classic":8,"Creative":6}}}. When no per-world counts are
 * present, the total is reported against no particular world.
 */
public final class Players {
    /** Total across every world; summed from the per-world map when no total is given. */
    public final Integer total;
    /** Online count keyed by world name. */
    public final Map<String, Integer> byWorld;

    /**
     * Stored as an immutable copy, and a null map becomes empty.
     */
    public Players(Integer total, Map<String, Integer> byWorld) {
        this.total = total;
        this.byWorld = byWorld == null ? Map.of() : Map.copyOf(byWorld);
    }

    /** Fetches and parses the status document. Returns null when it cannot be read. */
    public static Players fetch(String url) {
        // A network error or malformed JSON gives null, the same as an unrecognised document.
        try { return parse(Downloader.text(url)); }
        catch (Exception e) { return null; }
    }

    public static Players parse(String json) {
        if (json == null || json.isBlank()) return null;
        String body = json.trim();
        // Malformed text makes Gson throw here; only fetch turns that into null.
        JsonElement root = JsonParser.parseString(body);

        // A bare number is treated as a total.
        if (root.isJsonPrimitive() && root.getAsJsonPrimitive().isNumber())
            return new Players(root.getAsInt(), Map.of());
        if (!root.isJsonObject()) return null;
        JsonObject o = root.getAsJsonObject();

        // The first listed key holding a number wins, so {"count":3,"online":5} gives 5.
        Integer total = firstNumber(o, "online", "count", "players", "playerCount");
        Map<String, Integer> worlds = new LinkedHashMap<>();
        if (o.has("worlds") && o.get("worlds").isJsonObject()) {
            JsonObject sub = o.getAsJsonObject("worlds");
            for (String key : sub.keySet()) {
                JsonElement v = sub.get(key);
                // World entries that are not numbers are skipped.
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) worlds.put(key, v.getAsInt());
            }
        }
        // Summed only when no total was given, e.g. 8 + 6 = 14. An explicit total is kept even
        // when it differs from the sum.
        if (total == null && !worlds.isEmpty())
            total = worlds.values().stream().mapToInt(Integer::intValue).sum();
        // A document with neither a total nor a world count gives null.
        if (total == null && worlds.isEmpty()) return null;
        return new Players(total, worlds);
    }

    private static Integer firstNumber(JsonObject o, String... keys) {
        for (String k : keys) {
            if (o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isNumber())
                return o.get(k).getAsInt();
        }
        return null;
    }
}
