/*
 * Keeps the configured worlds and clients and cleans both lists in place. It drops null entries,
 * normalizes each entry, then makes ids unique by adding a suffix to later duplicates. Worlds and
 * clients are checked against separate sets.
 */
package launcher.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** The configured worlds and clients. */
public final class Catalog {
    /** Memory used until the player changes it. */
    public int defaultMemoryMb = 768;

    public List<WorldDef> worlds = new ArrayList<>();
    public List<ClientDef> clients = new ArrayList<>();

    public void normalize() {
        if (defaultMemoryMb <= 0) defaultMemoryMb = 768;
        if (worlds == null) worlds = new ArrayList<>();
        if (clients == null) clients = new ArrayList<>();

        worlds.removeIf(candidate -> candidate == null);
        Set<String> worldIds = new HashSet<>();
        for (WorldDef world : worlds) {
            world.normalize();
            // Runs after normalize, so a blank id has already been derived from the name before
            // its uniqueness is checked.
            unique(worldIds, world.id, id -> world.id = id);
        }

        clients.removeIf(candidate -> candidate == null);
        Set<String> clientIds = new HashSet<>();
        for (ClientDef client : clients) {
            client.normalize();
            unique(clientIds, client.id, id -> client.id = id);
        }
    }

    /** Appends -2, -3, ... to an id already in use. */
    private static void unique(Set<String> used, String id, Consumer<String> set) {
        // With used = {a, a-2} and id "a": "a" and "a-2" are taken, so "a-3" is added and passed
        // to the setter. The setter is called only when the id changed.
        String next = id;
        int n = 2;
        while (!used.add(next)) next = id + "-" + n++;
        if (!next.equals(id)) set.accept(next);
    }
}
