/*
 * Finds Java executables and picks one whose major version fits a client's minimum and maximum.
 * scan builds a candidate list (the override path, bundled runtime folders, java.home, JAVA_HOME,
 * and up to eight subfolders of each well-known root) and probes each by running it with -version.
 * It then publishes the deduplicated results under a lock and sets ready. choose reads a snapshot
 * of that list, while chooseFrom works on a list the caller passes in. fits and range define the
 * version rule and the wording of messages.
 */
package launcher.launch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Finds Java installs and picks one that fits the selected client. */
public final class JavaRuntime {
    /**
     * A missing runtime has found false, major 0 and empty executable. A found runtime can still
     * have major 0 when the version text did not parse.
     */
    public static final class Info {
        public final String executable;
        public final int major;
        public final boolean found;
        public final String problem;

        public Info(String executable, int major, boolean found, String problem) {
            this.executable = executable == null ? "" : executable;
            this.major = major;
            this.found = found;
            this.problem = problem == null ? "" : problem;
        }

        public static Info missing(String problem) {
            return new Info("", 0, false, problem);
        }

        /** Short display label for this runtime. */
        public String label() {
            if (!found) return "Java not found";
            if (major <= 0) return "Java";
            return "Java " + major;
        }
    }

    /**
     * Captures the leading numbers of the quoted version: `version "17.0.2"` gives 17, and
     * `version "1.8.0_392"` gives 1 and 8.
     */
    private static final Pattern VERSION = Pattern.compile("version \"(\\d+)(?:\\.(\\d+))?");

    /**
     * installed is guarded by synchronizing on itself. ready is volatile so other threads can
     * check for a finished scan without locking. Nothing here resets it to false.
     */
    private final List<Info> installed = new ArrayList<>();
    private volatile boolean ready;

    /** Probes java, runtime folders, JAVA_HOME, and common install folders. */
    public void scan(Path installDir, String override) {
        List<Info> found = new ArrayList<>();
        List<Path> candidates = new ArrayList<>();

        // Candidate order matters: duplicates are dropped by case-insensitive path string, so the
        // first candidate for an executable is the one kept.
        if (override != null && !override.isBlank()) candidates.add(Path.of(override.trim()));
        candidates.add(installDir.resolve("runtime").resolve("bin").resolve(exe()));
        candidates.add(installDir.resolve("jre").resolve("bin").resolve(exe()));
        if (installDir.getParent() != null) {
            candidates.add(installDir.getParent().resolve("runtime").resolve("bin").resolve(exe()));
        }

        String home = System.getProperty("java.home");
        if (home != null && !home.isBlank()) {
            candidates.add(Path.of(home).resolve("bin").resolve(exe()));
        }
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isBlank()) {
            candidates.add(Path.of(javaHome).resolve("bin").resolve(exe()));
        }

        // Some systems have several JDKs installed. Look in the usual places too.
        for (Path base : wellKnownRoots()) {
            if (!Files.isDirectory(base)) continue;
            try (Stream<Path> kids = Files.list(base)) {
                // Names are sorted in reverse text order, not by version, before taking eight. For
                // example, "jdk-9" comes before "jdk-21".
                kids.filter(Files::isDirectory)
                        .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                        .limit(8)
                        .forEach(k -> candidates.add(k.resolve("bin").resolve(exe())));
            } catch (IOException ignored) {}
        }

        for (Path path : candidates) {
            // Only existing files are probed, and each probe can take up to 5 seconds.
            if (!Files.isRegularFile(path)) continue;
            Info info = probe(path.toString());
            if (info.found && found.stream().noneMatch(f -> f.executable.equalsIgnoreCase(info.executable))) {
                found.add(info);
            }
        }

        // Include the default `java` command even when it is not one of the paths above.
        Info pathJava = probe(exe());
        if (pathJava.found && found.stream().noneMatch(f -> f.major == pathJava.major
                && f.executable.equalsIgnoreCase(pathJava.executable))) {
            found.add(pathJava);
        }

        // Replacing the contents and setting ready under one lock means choose's snapshot sees
        // either the old list or the complete new one.
        synchronized (installed) {
            installed.clear();
            installed.addAll(found);
            ready = true;
        }
    }

    public boolean ready() {
        return ready;
    }

    /**
     * Picks the Java executable for a client. A config pin is used only when it
     * exists and fits, the manual selection from settings is used when it fits,
     * and the newest installed runtime inside the client range is a fallback.
     */
    public Info choose(String clientJava, String manualPath, int min, int max) {
        // A pin is probed directly, bypassing the scanned list. If it is missing or out of range,
        // the result is a failure with no fallback to other runtimes.
        if (clientJava != null && !clientJava.isBlank()) {
            Info pin = probe(clientJava);
            if (!pin.found) {
                return Info.missing("Java for this client was not found at " + clientJava);
            }
            if (!fits(pin, min, max)) {
                return Info.missing(pin.label() + " is installed, but this client needs "
                        + range(min, max) + ".");
            }
            return pin;
        }

        List<Info> snapshot;
        synchronized (installed) {
            // Copying lets the later probes run without holding the lock.
            snapshot = List.copyOf(installed);
        }

        // The manual choice wins when it fits the client.
        if (manualPath != null && !manualPath.isBlank()) {
            // Matches by exact string or by Path string, ignoring case. An unlisted path is probed
            // directly. A manual choice that does not fit falls through silently to the newest
            // fitting runtime.
            Info manual = snapshot.stream()
                    .filter(i -> i.executable.equalsIgnoreCase(manualPath)
                            || Path.of(i.executable).toString().equalsIgnoreCase(Path.of(manualPath).toString()))
                    .findFirst()
                    .orElseGet(() -> probe(manualPath));
            if (manual.found && fits(manual, min, max)) return manual;
        }

        // Otherwise use the newest Java that fits the client's range.
        Info best = null;
        // Ties keep the earlier entry. An unknown major (0) fits and can become best only while
        // nothing is chosen yet; any later known version replaces it.
        for (Info info : snapshot) {
            if (!fits(info, min, max)) continue;
            if (best == null || info.major > best.major) best = info;
        }
        if (best != null) return best;

        // Distinguishes having no Java at all from having none in the range.
        if (snapshot.isEmpty()) {
            return Info.missing("Java was not found. Install Java 17+, or copy a runtime into the runtime folder.");
        }
        return Info.missing("This client needs " + range(min, max) + ". "
                + "Open settings and choose a matching Java.");
    }

    /** Chooses from a known list of runtimes. */
    public static Info chooseFrom(List<Info> runtimes, String manualPath, int min, int max) {
        // Unlike choose, the manual path must equal a listed executable exactly, ignoring case,
        // and is never probed.
        if (manualPath != null && !manualPath.isBlank()) {
            for (Info info : runtimes) {
                if (info.executable.equalsIgnoreCase(manualPath) && fits(info, min, max)) {
                    return info;
                }
            }
        }
        Info best = null;
        for (Info info : runtimes) {
            if (!fits(info, min, max)) continue;
            if (best == null || info.major > best.major) best = info;
        }
        if (best != null) return best;
        return Info.missing("This client needs " + range(min, max) + ".");
    }

    /**
     * A bound of zero or less means no bound. With min 17 and max 21: major 8 fails, 17 passes, 22
     * fails, and 0 passes.
     */
    static boolean fits(Info info, int min, int max) {
        if (!info.found) return false;
        if (info.major <= 0) return true; // unknown version is accepted
        if (min > 0 && info.major < min) return false;
        if (max > 0 && info.major > max) return false;
        return true;
    }

    static String range(int min, int max) {
        // Examples: (17,17) gives "Java 17", (17,21) gives "Java 17 through 21", (17,0) gives
        // "Java 17+", (0,8) gives "Java 8 or older", and (0,0) gives "a Java install".
        if (min > 0 && max > 0 && min == max) return "Java " + min;
        if (min > 0 && max > 0) return "Java " + min + " through " + max;
        if (min > 0) return "Java " + min + "+";
        if (max > 0) return "Java " + max + " or older";
        return "a Java install";
    }

    static Info probe(String executable) {
        try {
            // java -version prints to stderr, so stderr is merged into the stream read below.
            Process p = new ProcessBuilder(executable, "-version").redirectErrorStream(true).start();
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return Info.missing("Java did not respond.");
            }
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A non-zero exit still counts as found when the process printed something.
            // Exceptions, such as a missing or non-executable file, become "not found".
            if (p.exitValue() != 0 && out.isBlank()) {
                return Info.missing("Java did not start.");
            }
            return new Info(executable, major(out), true, "");
        } catch (Exception e) {
            return Info.missing("Java was not found.");
        }
    }

    static int major(String versionOutput) {
        Matcher m = VERSION.matcher(versionOutput);
        if (!m.find()) return 0;
        int first = Integer.parseInt(m.group(1));
        // Maps the old 1.x scheme to its second number, so 1.8 gives 8. No match gives 0, meaning
        // unknown.
        if (first == 1 && m.group(2) != null) return Integer.parseInt(m.group(2));
        return first;
    }

    private static String exe() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                ? "java.exe"
                : "java";
    }

    /**
     * The OS is chosen the same way as in exe: "win", then "mac", otherwise /usr/lib/jvm. The
     * user's .jdks folder is added on every OS.
     */
    private static List<Path> wellKnownRoots() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<Path> out = new ArrayList<>();
        if (os.contains("win")) {
            out.add(Path.of("C:/Program Files/Eclipse Adoptium"));
            out.add(Path.of("C:/Program Files/Java"));
            out.add(Path.of("C:/Program Files/Microsoft"));
            out.add(Path.of("C:/Program Files/Zulu"));
        } else if (os.contains("mac")) {
            out.add(Path.of("/Library/Java/JavaVirtualMachines"));
        } else {
            out.add(Path.of("/usr/lib/jvm"));
        }
        out.add(Path.of(System.getProperty("user.home"), ".jdks"));
        return out;
    }
}
