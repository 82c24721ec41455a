/*
 * Loads a launcher run in order: first branding and clients.json from the install's config folder,
 * then settings and user-added clients from the per-user data folder, which branding decides. Read
 * errors in branding or the catalog reach the caller. An unreadable settings or user-clients file
 * is renamed to .bad and replaced by defaults. Saving writes settings and only the user-added
 * clients back to the data folder.
 */
package launcher.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Reads and writes the config/ folder and the per-user data. */
public final class ConfigStore {
    private ConfigStore() {
    }

    /** Everything loaded for one launcher run. */
    public record Loaded(
            Path installDir,
            Path configDir,
            Path dataDir,
            Branding branding,
            Catalog catalog,
            Settings settings,
            List<ClientDef> userClients) {

        /** Configured clients plus the ones the player added from their own computer. */
        public List<ClientDef> allClients() {
            // A new list is built on each call, with catalog clients first. The user client
            // objects themselves are flagged and normalized again.
            List<ClientDef> all = new ArrayList<>();
            if (catalog.clients != null) all.addAll(catalog.clients);
            for (ClientDef client : userClients) {
                client.userAdded = true;
                client.normalize();
                all.add(client);
            }
            return all;
        }
    }

    public static Loaded load(Path install) throws IOException {
        Path configDir = install.resolve("config");
        Branding branding = JsonConfig.read(configDir.resolve("branding.json"), Branding.class);
        if (branding == null) branding = new Branding();
        branding.normalize();

        Catalog catalog = JsonConfig.read(configDir.resolve("clients.json"), Catalog.class);
        if (catalog == null) catalog = new Catalog();
        catalog.normalize();

        // The data folder comes from the branding's dataFolder, so branding has to be read first.
        Path data = Install.dataDir(branding);
        Settings settings = readSettings(data.resolve("settings.json"));
        // The catalog is already normalized, so a stored value of zero or less takes its positive
        // default, for example 768.
        if (settings.memoryMb <= 0) settings.memoryMb = catalog.defaultMemoryMb;

        List<ClientDef> users = readUsers(data.resolve("clients.json"));
        return new Loaded(install, configDir, data, branding, catalog, settings, users);
    }

    public static NewsFeed news(Path configDir) {
        Path path = configDir.resolve("news.json");
        // A missing or unreadable news.json both give an empty, normalized feed. Unlike settings,
        // a bad news file stays in place.
        if (!Files.isRegularFile(path)) {
            NewsFeed empty = new NewsFeed();
            empty.normalize();
            return empty;
        }
        try {
            NewsFeed feed = JsonConfig.read(path, NewsFeed.class);
            if (feed == null) feed = new NewsFeed();
            feed.normalize();
            return feed;
        } catch (IOException e) {
            NewsFeed empty = new NewsFeed();
            empty.normalize();
            return empty;
        }
    }

    public static void saveSettings(Path dataDir, Settings settings) throws IOException {
        // Turns null strings into empty ones before writing.
        settings.normalize();
        JsonConfig.write(dataDir.resolve("settings.json"), settings);
    }

    /** Only the user-added clients are written; the configured catalog stays untouched. */
    public static void saveUserClients(Path dataDir, List<ClientDef> clients) throws IOException {
        // The user clients are wrapped in a Catalog so that readUsers reads the file back in the
        // same shape.
        Catalog catalog = new Catalog();
        catalog.clients = new ArrayList<>();
        for (ClientDef client : clients) {
            if (client.userAdded) catalog.clients.add(client);
        }
        JsonConfig.write(dataDir.resolve("clients.json"), catalog);
    }

    private static Settings readSettings(Path path) {
        if (!Files.isRegularFile(path)) {
            Settings settings = new Settings();
            settings.normalize();
            return settings;
        }
        try {
            Settings settings = JsonConfig.read(path, Settings.class);
            if (settings == null) settings = new Settings();
            settings.normalize();
            return settings;
        } catch (IOException e) {
            // The bad file is moved aside so that the next start doesn't fail on it again.
            quarantine(path);
            Settings settings = new Settings();
            settings.normalize();
            return settings;
        }
    }

    private static List<ClientDef> readUsers(Path path) {
        if (!Files.isRegularFile(path)) return new ArrayList<>();
        try {
            Catalog catalog = JsonConfig.read(path, Catalog.class);
            if (catalog == null || catalog.clients == null) return new ArrayList<>();
            for (ClientDef client : catalog.clients) {
                if (client != null) {
                    client.userAdded = true;
                    client.normalize();
                }
            }
            // The loop above skips nulls and this removes them, so every returned client is
            // flagged and normalized.
            catalog.clients.removeIf(candidate -> candidate == null);
            return catalog.clients;
        } catch (IOException e) {
            quarantine(path);
            return new ArrayList<>();
        }
    }

    /** Moves an unreadable file aside as *.bad. */
    private static void quarantine(Path path) {
        try {
            // For example, settings.json becomes settings.json.bad. If the move fails, for
            // instance because a .bad file already exists, the error is ignored.
            Files.move(path, path.resolveSibling(path.getFileName() + ".bad"));
        } catch (IOException ignored) {
        }
    }
}
