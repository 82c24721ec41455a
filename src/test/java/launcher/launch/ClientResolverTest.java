/*
 * Exercises ClientResolver.resolve for a local jar, a download URL, a bootstrap file and zipped
 * extras, and ClientResolver.unzip on its own. setUp builds install/config under the temporary
 * folder, names a data path without creating it, and writes a small game.jar whose SHA-256 the
 * tests check against. The resolve helper always passes null as the fifth argument. Its fresh flag
 * decides whether a failed bootstrap read may fall back to the cached jar.
 */
package launcher.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import launcher.config.ClientDef;

class ClientResolverTest {
    /**
     * A 64-digit hex string, the length of a SHA-256 digest, that game.jar's bytes do not hash to.
     */
    private static final String WRONG = "0".repeat(64);

    @TempDir
    Path dir;
    /**
     * setUp reassigns these before each test, so nothing carries over between tests.
     */
    private Path install, config, data, jar;

    @BeforeEach
    void setUp() throws IOException {
        install = Files.createDirectories(dir.resolve("install"));
        config = Files.createDirectories(install.resolve("config"));
        data = dir.resolve("data");
        jar = Files.writeString(dir.resolve("game.jar"), "client bytes");
    }

    private ClientDef client() {
        ClientDef client = new ClientDef();
        client.name = "Oak";
        return client;
    }

    private ClientResolver.Resolved resolve(ClientDef client, boolean fresh) throws IOException {
        return ClientResolver.resolve(install, config, data, client, null, fresh);
    }

    @Test
    void localJarIsCheckedAgainstItsSha256() throws IOException {
        ClientDef client = client();
        // The error names the client. An uppercase digest passes, so the comparison ignores case.
        // The result is the jar path given, not a copy.
        client.jar = jar.toString();
        client.sha256 = WRONG;
        assertEquals("Oak failed the SHA-256 check.", assertThrows(IOException.class, () -> resolve(client, false)).getMessage());
        client.sha256 = Hashes.sha256(jar).toUpperCase(Locale.ROOT);
        assertEquals(jar, resolve(client, false).jar());
    }

    @Test
    void downloadIsCachedOnlyWhenItsSha256Matches() throws IOException {
        ClientDef client = client();
        // A file: URI goes through the download path. When the hash does not match, nothing is
        // left in the cache. When it matches, the jar lands in data/cache/<id>/ under the URL's
        // file name.
        client.url = jar.toUri().toString();
        client.sha256 = WRONG;
        assertEquals("Could not download Oak. Downloaded file failed the SHA-256 check.",
                assertThrows(IOException.class, () -> resolve(client, false)).getMessage());
        assertFalse(Files.exists(data.resolve("cache/oak/game.jar")));
        client.sha256 = Hashes.sha256(jar);
        assertEquals(data.resolve("cache/oak/game.jar"), resolve(client, false).jar());
    }

    @Test
    void bootstrapGivesTheArtifactAndOptionsAndFallsBackToTheCacheWhenOffline() throws IOException {
        // The artifact is cached as game.jar, the last segment of its path, not under its name
        // "oak.jar". The blank jvmArgs entry is dropped.
        Path bootstrap = Files.writeString(config.resolve("boot.json"), "{\"artifacts\": [{\"path\": \"" + jar.toUri()
                + "\", \"name\": \"oak.jar\", \"hash\": \"" + Hashes.sha256(jar) + "\"}], \"jvmArgs\": [\"-Dboot=1\", \" \"]}");
        ClientDef client = client();
        client.bootstrap = "boot.json";
        ClientResolver.Resolved fetched = resolve(client, false);
        assertEquals(data.resolve("cache/oak/game.jar"), fetched.jar());
        assertEquals(List.of("-Dboot=1"), fetched.bootstrapJvm());
        assertNull(fetched.note());

        // Once the bootstrap file is gone, a non-fresh resolve returns the jar cached by the
        // previous call along with a note. A fresh resolve surfaces the error instead.
        Files.delete(bootstrap);
        ClientResolver.Resolved offline = resolve(client, false);
        assertEquals(fetched.jar(), offline.jar());
        assertEquals("Using the saved client. The update check failed.", offline.note());
        assertEquals("Bootstrap file not found for Oak.", assertThrows(IOException.class, () -> resolve(client, true)).getMessage());

        // An http bootstrap URL is rejected with a message asking for https.
        client.bootstrap = "http://localhost:1/boot.json";
        assertEquals("The bootstrap URL for Oak must use https.", assertThrows(IOException.class, () -> resolve(client, true)).getMessage());
    }

    @Test
    void extrasAreUnpackedButMayNotLeaveTheirFolder() throws IOException {
        // A zip extra at mods/pack.zip with unpack "zip" is extracted into mods/, so its entry
        // maps/readme.txt ends up at mods/maps/readme.txt.
        Path pack = zip("pack.zip", "maps/readme.txt");
        ClientDef client = client();
        client.jar = jar.toString();
        ClientDef.ExtraFile extra = new ClientDef.ExtraFile();
        extra.url = pack.toUri().toString();
        extra.path = "mods/pack.zip";
        extra.unpack = "zip";
        client.extras = new ArrayList<>(List.of(extra));
        resolve(client, false);
        assertTrue(Files.isRegularFile(install.resolve("mods/maps/readme.txt")));

        // A target path that climbs out of the install folder makes resolve throw, and no file is
        // written outside.
        extra.path = "../outside.zip";
        assertThrows(IOException.class, () -> resolve(client, false));
        assertFalse(Files.exists(dir.resolve("outside.zip")));

        // unzip rejects a "../" entry by itself, and nothing is written above the target folder.
        IOException escape = assertThrows(IOException.class, () -> ClientResolver.unzip(zip("evil.zip", "../evil.txt"), install));
        assertEquals("Blocked a zip entry that escapes its folder.", escape.getMessage());
        assertFalse(Files.exists(dir.resolve("evil.txt")));
    }

    /**
     * Writes a zip with one entry of the given name, holding the four bytes "data".
     */
    private Path zip(String name, String entry) throws IOException {
        Path zip = dir.resolve(name);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("data".getBytes());
        }
        return zip;
    }
}
