/*
 * Checks how the config classes normalize what they read. ClientDef and Catalog fill in names, ids
 * and launch modes. Branding reduces a folder name to one segment, WorldDef hides raw IP hosts,
 * and Install resolves files and working directories. ConfigStore loads the JSON files. Every test
 * works inside the @TempDir folder. The two ConfigStore tests point the data folder at a sibling
 * of the default data directory, named uniquely with System.nanoTime().
 */
package launcher.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the config classes apply to what they read. */
class ConfigTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards; most tests treat it as
     * the install folder.
     */
    @TempDir
    Path dir;

    /**
     * Sets only these three fields, so every other ClientDef field keeps its default going into
     * normalize.
     */
    private static ClientDef client(String name, String bootstrap, String mainClass) {
        ClientDef client = new ClientDef();
        client.name = name;
        client.bootstrap = bootstrap;
        client.mainClass = mainClass;
        return client;
    }

    @Test
    void clientNormalizeFillsIdsAndInfersTheLaunchMode() {
        // A blank name becomes "Client" with id "client". A non-blank bootstrap gives launch
        // "bootstrap" even though mainClass is set too.
        ClientDef blank = client(" ", "boot.json", "game.Main");
        // normalize trims and lowercases the world mode, so " Host-Port " becomes "host-port".
        blank.worldArgs = " Host-Port ";
        // Arrays.asList accepts the null entry, which List.of would reject. normalize keeps only
        // "-Da=1", trimmed, and drops the null and blank options.
        blank.jvmArgs = Arrays.asList(" -Da=1 ", null, " ");
        // An ExtraFile with no fields set does not survive normalize.
        blank.extras = new ArrayList<>(List.of(new ClientDef.ExtraFile()));
        blank.normalize();
        assertEquals("Client", blank.name);
        assertEquals("client", blank.id);
        assertEquals("bootstrap", blank.launch);
        assertEquals("host-port", blank.worldArgs);
        assertEquals(List.of("-Da=1"), blank.jvmArgs);
        assertTrue(blank.extras.isEmpty());

        // "My Client 2!" gives id "my-client-2": lowercased, the space turned into a hyphen and
        // "!" dropped. A blank bootstrap with a mainClass gives "main".
        ClientDef main = client("My Client 2!", "  ", "game.Main");
        main.normalize();
        assertEquals("my-client-2", main.id);
        assertEquals("main", main.launch);
        // With no bootstrap and a blank mainClass the inferred mode is "jar". normalizedLaunch
        // works without normalize, and an explicit launch, trimmed and lowercased, beats the
        // inference.
        ClientDef jar = client("Oak", "", " ");
        assertEquals("jar", jar.normalizedLaunch());
        jar.launch = " MAIN ";
        assertEquals("main", jar.normalizedLaunch());
    }

    @Test
    void catalogMakesIdsUniqueInListOrder() {
        Catalog catalog = new Catalog();
        // Zero counts as unset and normalize replaces it with 768.
        catalog.defaultMemoryMb = 0;
        // The null entry is dropped. "Main", "Main" and "main" all map to id "main", so the later
        // two get "-2" and "-3" in list order.
        catalog.clients = new ArrayList<>(Arrays.asList(client("Main", "", ""), null, client("Main", "", ""), client("main", "", "")));
        WorldDef first = new WorldDef(), second = new WorldDef();
        first.name = "Classic";
        second.name = "Classic";
        catalog.worlds = new ArrayList<>(List.of(first, second));
        catalog.normalize();
        assertEquals(768, catalog.defaultMemoryMb);
        assertEquals(List.of("main", "main-2", "main-3"), catalog.clients.stream().map(c -> c.id).toList());
        assertEquals(List.of("classic", "classic-2"), catalog.worlds.stream().map(w -> w.id).toList());
    }

    @Test
    void sanitizeFolderKeepsAPlainFolderName() {
        // Slashes are removed but dots kept, so "my/../data" becomes "my..data". In " C:\ Oak "
        // the colon and backslash go and the outer spaces are trimmed. Input left empty, or null,
        // falls back to "universal-launcher".
        assertEquals("my..data", Branding.sanitizeFolder("my/../data"));
        assertEquals("C Oak", Branding.sanitizeFolder(" C:\\ Oak "));
        assertEquals("universal-launcher", Branding.sanitizeFolder("/\\:"));
        assertEquals("universal-launcher", Branding.sanitizeFolder(null));
    }

    @Test
    void publicAddressHidesRawIpAddresses() {
        // publicAddress joins host and port, leaves out a port of 0, and returns "" for IPv4,
        // bracketed IPv6 and bare IPv6 hosts. address() still returns the raw host.
        WorldDef world = new WorldDef();
        world.host = "play.example.org";
        world.port = 43594;
        assertEquals("play.example.org:43594", world.publicAddress());
        world.port = 0;
        assertEquals("play.example.org", world.publicAddress());
        for (String ip : List.of("10.0.0.1", "[::1]", "fe80::1")) {
            world.host = ip;
            assertEquals("", world.publicAddress(), ip);
            assertEquals(ip, world.address());
        }
    }

    @Test
    void resolveTriesTheInstallThenConfigAndWorkingDirectoryFallsBack() throws IOException {
        // With the file only under config, resolve falls back to it. Once the install folder has a
        // copy, that copy wins and the name is trimmed. A missing file still gives the normalized
        // install path, "sub/../none.jar" becoming none.jar. A blank name gives null.
        Path config = Files.createDirectories(dir.resolve("config"));
        Files.writeString(config.resolve("logo.png"), "");
        assertEquals(config.resolve("logo.png"), Install.resolve(dir, config, "logo.png"));
        Files.writeString(dir.resolve("logo.png"), "");
        assertEquals(dir.resolve("logo.png"), Install.resolve(dir, config, " logo.png "));
        assertEquals(dir.resolve("none.jar"), Install.resolve(dir, config, "sub/../none.jar"));
        assertNull(Install.resolve(dir, config, " "));

        // The data folder is never created. With no setting, or an unknown value like "missing",
        // the working directory is the install folder. "DATA", matched case-insensitively, picks
        // the data path and "config" the config folder.
        Path data = dir.resolve("data");
        ClientDef client = new ClientDef();
        assertEquals(dir, Install.workingDirectory(dir, data, client));
        client.workingDirectory = "DATA";
        assertEquals(data, Install.workingDirectory(dir, data, client));
        client.workingDirectory = "config";
        assertEquals(config, Install.workingDirectory(dir, data, client));
        client.workingDirectory = "missing";
        assertEquals(dir, Install.workingDirectory(dir, data, client));
    }

    @Test
    void ensureConfigCopiesTheDefaultsOnlyWithoutBranding() throws IOException {
        // The first call writes the four default files. After news.json is deleted, a second call
        // leaves it missing, because branding.json still exists.
        Install.ensureConfig(dir);
        for (String name : List.of("branding.json", "clients.json", "news.json", "bootstrap.example.json"))
            assertTrue(Files.isRegularFile(dir.resolve("config").resolve(name)), name);
        Files.delete(dir.resolve("config/news.json"));
        Install.ensureConfig(dir);
        assertFalse(Files.exists(dir.resolve("config/news.json")));
    }

    @Test
    void loadUsesDefaultsForMissingFilesAndReportsBrokenOnes() throws IOException {
        Path config = Files.createDirectories(dir.resolve("config"));
        // The folder name is unique, so settings or clients left by earlier runs cannot change the
        // result.
        Path data = Install.dataDir(new Branding()).resolveSibling("config-test-" + System.nanoTime());
        Files.writeString(config.resolve("branding.json"), "{\"dataFolder\": \"" + data.getFileName() + "\"}");
        // With no clients.json the catalog is empty and settings take the 768 MB default.
        ConfigStore.Loaded loaded = ConfigStore.load(dir);
        assertEquals(data, loaded.dataDir());
        assertTrue(loaded.catalog().clients.isEmpty());
        assertEquals(768, loaded.settings().memoryMb);

        // Truncated JSON in a config file is not swallowed: load throws, and the message starts
        // with the file name.
        Files.writeString(config.resolve("clients.json"), "{\"clients\": [");
        IOException broken = assertThrows(IOException.class, () -> ConfigStore.load(dir));
        assertTrue(broken.getMessage().startsWith("clients.json"), broken.getMessage());
    }

    @Test
    void unreadableUserFilesAreMovedAsideAndDefaultsUsed() throws IOException {
        Path config = Files.createDirectories(dir.resolve("config"));
        Path data = Install.dataDir(new Branding()).resolveSibling("config-test-" + System.nanoTime());
        Files.writeString(config.resolve("branding.json"), "{\"dataFolder\": \"" + data.getFileName() + "\"}");
        // The catalog's defaultMemoryMb of 1024 is what settings fall back to when the user's
        // settings.json cannot be read.
        Files.writeString(config.resolve("clients.json"), "{\"defaultMemoryMb\": 1024}");
        Files.createDirectories(data);
        // Unlike a broken config file, broken user files in the data folder do not make load
        // throw.
        Files.writeString(data.resolve("settings.json"), "{");
        Files.writeString(data.resolve("clients.json"), "[1, 2]");
        // An unparseable settings.json and a clients.json that holds an array of numbers are both
        // renamed with a ".bad" suffix, unchanged. Defaults take their place: memory from the
        // catalog, closeOnLaunch true, no user clients.
        ConfigStore.Loaded loaded = ConfigStore.load(dir);
        assertEquals(1024, loaded.settings().memoryMb);
        assertTrue(loaded.settings().closeOnLaunch);
        assertTrue(loaded.userClients().isEmpty());
        assertEquals("{", Files.readString(data.resolve("settings.json.bad")));
        assertTrue(Files.exists(data.resolve("clients.json.bad")));
        assertFalse(Files.exists(data.resolve("settings.json")));
    }
}
