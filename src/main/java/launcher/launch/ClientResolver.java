/*
 * Works out which client jar to launch and which extra JVM arguments go with it. In "bootstrap"
 * launch mode, resolve first reads a bootstrap JSON, either a local file or one fetched over
 * https, whose artifact can replace the client's URL, hash and file name. If that step fails, it
 * falls back to a jar already in the cache unless a fresh fetch is forced. Otherwise resolveJar
 * downloads into data/cache/<client id>/ with a SHA-256 check, or uses the local jar from the
 * config. On both paths fetchExtras then places the extra files inside the install folder and
 * unpacks zips.
 */
package launcher.launch;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import launcher.config.ClientDef;
import launcher.config.Install;
import launcher.config.JsonConfig;

/** Resolves the selected client jar: remote jar, bootstrap, or local config file. */
public final class ClientResolver {
    /**
     * bootstrapJvm holds the OS-specific arguments from the bootstrap file. It is empty when no
     * bootstrap is used or when the cached-jar fallback is taken. note is null on the normal path
     * and carries a user-facing message on the fallback.
     */
    public record Resolved(Path jar, List<String> bootstrapJvm, String note) {}

    private ClientResolver() {}

    public static Resolved resolve(
            Path install,
            Path config,
            Path data,
            ClientDef client,
            Progress progress,
            boolean forceFresh
    ) throws IOException {
        client.normalize();

        List<String> boot = new ArrayList<>();
        String url = client.url;
        // A cleaned hash that is empty turns off every later hash check, because resolveJar and
        // Downloader only verify when it is non-empty.
        String sha = Hashes.clean(client.sha256);
        String name = "client.jar";
        long size = 0L;
        String note = null;

        // Bootstrap values replace the client's url, hash and default name only when they are
        // non-blank. size is always copied, so an artifact without a size gives 0, and 0 disables
        // Downloader's size check.
        if ("bootstrap".equals(client.normalizedLaunch())) {
            try {
                // Bootstrap wins over static jar, so check for updates when it is configured.
                BootstrapFile bootstrap = loadBootstrap(install, config, client, progress);
                boot.addAll(bootstrap.jvmForCurrentOs());
                BootstrapFile.Artifact artifact = bootstrap.artifact();
                if (artifact != null) {
                    if (artifact.path != null && !artifact.path.isBlank()) url = artifact.path.trim();
                    if (artifact.hash != null && !artifact.hash.isBlank()) sha = Hashes.clean(artifact.hash);
                    if (artifact.name != null && !artifact.name.isBlank()) name = artifact.name.trim();
                    size = artifact.size;
                }
                // url may still be the client's own url here, so this throws only when neither the
                // bootstrap nor the client supplies one.
                if (url == null || url.isBlank()) {
                    throw new IOException("Set the artifact path in the bootstrap file for " + client.name + ".");
                }
            } catch (IOException offline) {
                // This covers both loadBootstrap failures and the missing-url error above. The
                // cached jar is returned without bootstrap JVM arguments, and forceFresh turns the
                // fallback off so the original error surfaces.
                Path cached = findCachedJar(data, client);
                if (cached == null || forceFresh) throw offline;
                fetchExtras(install, client, progress, false);
                return new Resolved(cached, List.of(), "Using the saved client. The update check failed.");
            }
        }

        // Receives the url, hash, name and size after any bootstrap override, so a bootstrap
        // artifact is downloaded exactly like a configured url.
        Path jar = resolveJar(install, config, data, client, url, sha, name, size, progress, forceFresh);
        if (jar == null) {
            throw new IOException("No jar, url, or bootstrap is set for " + client.name + ".");
        }

        fetchExtras(install, client, progress, forceFresh);
        return new Resolved(jar, boot, note);
    }

    private static Path resolveJar(
            Path install,
            Path config,
            Path data,
            ClientDef client,
            String url,
            String sha,
            String name,
            long size,
            Progress progress,
            boolean forceFresh
    ) throws IOException {
        Path localJar = Install.resolve(install, config, client.jar);
        if (url != null && !url.isBlank()) {
            String fileName = fileNameFrom(url, name);
            Path dest = cacheFile(data, client.id, fileName);
            // Deleting first makes cachedOk false, so forceFresh always downloads again. Without a
            // hash, any existing file at dest counts as valid.
            if (forceFresh) Files.deleteIfExists(dest);
            boolean cachedOk = Files.isRegularFile(dest)
                    && (sha.isEmpty() || Hashes.matches(dest, sha));
            if (!cachedOk) {
                try {
                    // -1.0 is the indeterminate value, the same one downloadHttp reports when the
                    // server sends no length.
                    if (progress != null) progress.report("Downloading " + client.name, -1.0);
                    Downloader.file(url, dest, sha, size, progress, "Downloading " + client.name);
                } catch (IOException e) {
                    // Keep an older valid jar if the new one cannot be fetched.
                    if (Files.isRegularFile(dest)
                            && (sha.isEmpty() || Hashes.matches(dest, sha))
                            && !forceFresh) {
                        // cachedOk was false, so this re-check can only pass if dest became valid
                        // while the download ran, for example when another launcher held the lock
                        // and finished writing the file.
                        return dest;
                    }
                    throw new IOException("Could not download " + client.name + ". " + e.getMessage(), e);
                }
            }
            return dest;
        }
        // With no jar configured, null lets resolve report that nothing is set. A configured but
        // missing file gets the more specific error instead.
        if (localJar == null || !Files.isRegularFile(localJar)) {
            if (localJar != null) {
                throw new IOException("Client file not found: " + localJar
                        + ". Set jar or url in config/clients.json.");
            }
            return null;
        }
        // The local jar is checked in place and is never copied into the cache.
        if (!sha.isEmpty() && !Hashes.matches(localJar, sha)) {
            throw new IOException(client.name + " failed the SHA-256 check.");
        }
        return localJar;
    }

    /** Downloads extra client files that are missing or fail their hash check, and unpacks zips. */
    private static void fetchExtras(
            Path install,
            ClientDef client,
            Progress progress,
            boolean forceFresh
    ) throws IOException {
        if (client.extras == null) return;
        // order counts every entry, including skipped ones, so labels match list positions: a null
        // first entry followed by a valid one shows "Downloading extra 2".
        int order = 0;
        for (ClientDef.ExtraFile extra : client.extras) {
            order++;
            if (extra == null) continue;
            if (extra.url == null || extra.url.isBlank()) continue;
            if (extra.path == null || extra.path.isBlank()) continue;

            Path raw = Path.of(extra.path.trim());
            // Relative paths resolve against the install folder and must stay inside it, so
            // "../x.dll" is rejected. Absolute paths are used as given.
            Path dest = raw.isAbsolute()
                    ? raw.normalize()
                    : install.resolve(raw).normalize();
            if (!raw.isAbsolute()
                    && !dest.startsWith(install.toAbsolutePath().normalize())) {
                throw new IOException("Extra file path must stay inside the launcher folder: " + extra.path);
            }

            if (forceFresh) Files.deleteIfExists(dest);
            String sha = Hashes.clean(extra.sha256);
            boolean cachedOk = Files.isRegularFile(dest)
                    && (sha.isEmpty() || Hashes.matches(dest, sha));
            if (!cachedOk) {
                String label = "Downloading extra " + order;
                if (progress != null) progress.report(label, -1.0);
                // Size 0 is passed, so only the hash, if any, verifies an extra file.
                Downloader.file(extra.url.trim(), dest, sha, 0L, progress, label);
            }
            String unpack = extra.unpack == null ? "" : extra.unpack.trim();
            // The zip is unpacked on every call, even when the download was skipped, into the
            // zip's own folder, overwriting files already there.
            if ("zip".equalsIgnoreCase(unpack)) {
                Path target = dest.getParent() == null ? install : dest.getParent();
                unzip(dest, target);
            }
        }
    }

    /** Extracts one zip file without allowing a path outside the target folder. */
    static void unzip(Path zip, Path targetDir) throws IOException {
        Path root = targetDir.toAbsolutePath().normalize();
        Files.createDirectories(root);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // An entry named "../evil" normalizes outside root and stops extraction. Entries
                // extracted before it stay on disk.
                Path out = root.resolve(entry.getName()).normalize();
                if (!out.startsWith(root)) {
                    throw new IOException("Blocked a zip entry that escapes its folder.");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    if (out.getParent() != null) Files.createDirectories(out.getParent());
                    // ZipInputStream ends reading at the end of the current entry, so the copy
                    // takes just that entry's bytes.
                    Files.copy(in, out,
                            StandardCopyOption.REPLACE_EXISTING);
                }
                in.closeEntry();
            }
        }
    }

    private static BootstrapFile loadBootstrap(
            Path install,
            Path config,
            ClientDef client,
            Progress progress
    ) throws IOException {
        String source = client.bootstrap;
        String json;
        // Plain http is refused, https is fetched as text, and any other value is treated as a
        // path resolved through Install.resolve.
        if (source.startsWith("http://")) {
            throw new IOException("The bootstrap URL for " + client.name + " must use https.");
        }
        if (source.startsWith("https://")) {
            if (progress != null) progress.report("Checking " + client.name + " for updates", -1.0);
            // Downloader.text caps the body at 1,000,000 bytes and uses 8-second timeouts.
            json = Downloader.text(source);
        } else {
            Path file = Install.resolve(install, config, source);
            if (file == null || !Files.isRegularFile(file)) {
                throw new IOException("Bootstrap file not found for " + client.name + ".");
            }
            json = Files.readString(file);
        }
        BootstrapFile bootstrap = JsonConfig.fromString(json, BootstrapFile.class);
        // A null from the JSON parser is reported as an empty bootstrap rather than returned.
        if (bootstrap == null) {
            throw new IOException("Bootstrap file for " + client.name + " is empty.");
        }
        return bootstrap;
    }

    public static Path cacheFile(Path data, String clientId, String fileName) {
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, so
        // "my client/1" becomes the folder "my_client_1".
        String safeClient = clientId == null || clientId.isBlank() ? "client" : clientId.replaceAll("[^a-zA-Z0-9._-]", "_");
        return data.resolve("cache").resolve(safeClient).resolve(safeFile(fileName));
    }

    private static Path findCachedJar(Path data, ClientDef client) throws IOException {
        // Builds the folder the same way as cacheFile so it finds jars that resolveJar stored. The
        // difference is that a blank id is kept as is rather than mapped to "client".
        Path dir = data.resolve("cache").resolve(
                (client.id == null ? "client" : client.id).replaceAll("[^a-zA-Z0-9._-]", "_"));
        if (!Files.isDirectory(dir)) return null;
        try (Stream<Path> files = Files.list(dir)) {
            // Files.list has no defined order, so when several jars are cached this code does not
            // decide which one is returned.
            return files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .findFirst()
                    .orElse(null);
        }
    }

    private static String fileNameFrom(String url, String fallback) {
        try {
            String path = URI.create(url).getPath();
            if (path != null) {
                int slash = path.lastIndexOf('/');
                String file = slash >= 0 ? path.substring(slash + 1) : path;
                if (!file.isBlank() && file.toLowerCase(Locale.ROOT).endsWith(".jar")) return file;
            }
        } catch (Exception ignored) {}
        return fallback != null && !fallback.isBlank() ? fallback : "client.jar";
    }

    /**
     * Keeps only the part after the last slash or backslash, then replaces unsafe characters. For
     * example, "..\a b.jar" becomes "../a b.jar", then "a b.jar", then "a_b.jar".
     */
    private static String safeFile(String name) {
        String n = name == null ? "client.jar" : name.replace("\\", "/");
        int slash = n.lastIndexOf('/');
        if (slash >= 0) n = n.substring(slash + 1);
        n = n.replaceAll("[^a-zA-Z0-9._-]", "_");
        return n.isBlank() ? "client.jar" : n;
    }

    /**
     * Filled from JSON by JsonConfig. It accepts either an artifacts array or the top-level url,
     * sha256 and name fields.
     */
    public static final class BootstrapFile {
        public String[] jvmArgs;
        public String[] clientJvm17Arguments;
        public String[] clientJvm17WindowsArguments;
        public String[] clientJvm17MacArguments;
        public Artifact[] artifacts;
        public String url;
        public String sha256;
        public String name;

        public static final class Artifact {
            public String path;
            public String name;
            public String hash;
            public long size;
        }

        /**
         * Only the first artifact is used. The top-level form builds an artifact with size 0, so
         * no size check applies to it.
         */
        Artifact artifact() {
            if (artifacts != null && artifacts.length > 0 && artifacts[0] != null) {
                return artifacts[0];
            }
            if (url != null && !url.isBlank()) {
                Artifact a = new Artifact();
                a.path = url;
                a.hash = sha256;
                a.name = name;
                return a;
            }
            return null;
        }

        /**
         * A Windows or Mac list is used when os.name matches and the list is non-empty. Otherwise
         * the generic clientJvm17Arguments list applies, and jvmArgs is used only if that is still
         * empty. Blank entries are dropped and the rest are trimmed.
         */
        List<String> jvmForCurrentOs() {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String[] chosen = clientJvm17Arguments;
            if (os.contains("win") && clientJvm17WindowsArguments != null && clientJvm17WindowsArguments.length > 0) {
                chosen = clientJvm17WindowsArguments;
            } else if (os.contains("mac") && clientJvm17MacArguments != null && clientJvm17MacArguments.length > 0) {
                chosen = clientJvm17MacArguments;
            }
            if ((chosen == null || chosen.length == 0) && jvmArgs != null) {
                chosen = jvmArgs;
            }
            List<String> out = new ArrayList<>();
            if (chosen != null) {
                for (String a : chosen) {
                    if (a != null && !a.isBlank()) out.add(a.trim());
                }
            }
            return out;
        }
    }
}
