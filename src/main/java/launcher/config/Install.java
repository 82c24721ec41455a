package launcher.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** Finds the install folder and the per-user data folder. */
public final class Install {
    /** Default config files copied on first run. */
    private static final String[] DEFAULTS = {
            "branding.json", "clients.json", "news.json", "bootstrap.example.json"
    };

    private Install() {
    }

    /** The folder the launcher jar runs from, or the current directory otherwise. */
    public static Path locate() {
        try {
            URI uri = Install.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path path = Path.of(uri);
            // Only a regular file, meaning a jar, has its parent used. A classes directory or any
            // failure falls back to the current directory.
            if (Files.isRegularFile(path)) return path.getParent();
        } catch (Exception ignored) {
        }
        return Path.of("").toAbsolutePath();
    }

    /** Makes sure config/ contains working defaults, copying the shipped examples if needed. */
    public static void ensureConfig(Path install) throws IOException {
        Path branding = install.resolve("config").resolve("branding.json");
        // The presence of branding.json alone means config is set up. Once it exists, no other
        // default is copied, even if it is missing.
        if (Files.exists(branding)) return;
        for (String name : DEFAULTS) {
            try (InputStream in = Install.class.getResourceAsStream("/defaults/" + name)) {
                // Defaults that are not bundled as resources are skipped.
                if (in == null) continue;
                Path dest = install.resolve("config").resolve(name);
                // A file already there, for example clients.json without branding.json, is kept.
                if (Files.exists(dest)) continue;
                Files.createDirectories(dest.getParent());
                Files.copy(in, dest);
            }
        }
    }

    /**
     * Resolves a path written in a config file. Relative paths are tried against the
     * install folder first and then against config/.
     */
    public static Path resolve(Path install, Path config, String raw) {
        // Blank input gives null. Absolute paths are only normalized and are not checked for
        // existence.
        if (raw == null || raw.isBlank()) return null;
        Path path = Path.of(raw.trim());
        if (path.isAbsolute()) return path.normalize();
        Path atInstall = install.resolve(path).normalize();
        Path atConfig = config.resolve(path).normalize();
        if (Files.exists(atInstall)) return atInstall;
        if (Files.exists(atConfig)) return atConfig;
        // When neither candidate exists, the install-folder path is returned.
        return atInstall;
    }

    /** The per-user folder: %APPDATA%\<dataFolder> on Windows, the standard locations elsewhere. */
    public static Path dataDir(Branding branding) {
        // The name is sanitized here too, so a Branding that was never normalized still yields a
        // plain folder name. On Windows without APPDATA, the code falls through to the XDG rules.
        String folder = Branding.sanitizeFolder(branding.dataFolder);
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) return Path.of(appData, folder);
        }
        if (os.contains("mac")) {
            return Path.of(System.getProperty("user.home"), "Library", "Application Support", folder);
        }
        String xdg = System.getenv("XDG_DATA_HOME");
        if (xdg != null && !xdg.isBlank()) return Path.of(xdg, folder);
        return Path.of(System.getProperty("user.home"), ".local", "share", folder);
    }

    public static Path workingDirectory(Path install, Path data, ClientDef client) {
        String raw = client.workingDirectory == null ? "" : client.workingDirectory.trim();
        // "install" and "data" match case-insensitively. Other relative paths resolve against the
        // install folder, not config/.
        if (raw.isEmpty() || raw.equalsIgnoreCase("install")) return install;
        if (raw.equalsIgnoreCase("data")) return data;
        Path path = Path.of(raw);
        if (!path.isAbsolute()) path = install.resolve(path);
        path = path.normalize();
        // A path that is not an existing directory falls back to the install folder.
        return Files.isDirectory(path) ? path : install;
    }
}
