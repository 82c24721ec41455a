/*
 * Builds the argument list for launching a client as a separate Java process from a Request. build
 * checks the request and gathers placeholder values through variables. It expands every JVM option
 * and program argument with fill, then appends them in a fixed order: the executable from
 * windowless, a heap limit, JVM options, module opens, connection properties, the -cp or -jar
 * target, and finally program arguments. split breaks the free-form extra arguments into tokens,
 * and windowless swaps in the console-free launcher on Windows.
 */
package launcher.launch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import launcher.config.ClientDef;
import launcher.config.WorldDef;

/** Turns the active client plus a selected world into a single JVM command. */
public final class LaunchCommand {
    /**
     * Package opens for the unnamed module. build appends them as one block only when the client
     * requests them and the runtime is 16 or newer, or its version is unknown.
     */
    public static final String[] ADD_OPENS = {
            "--add-opens=java.base/java.lang=ALL-UNNAMED",
            "--add-opens=java.base/java.lang.reflect=ALL-UNNAMED",
            "--add-opens=java.base/java.security=ALL-UNNAMED",
            "--add-opens=java.base/java.util=ALL-UNNAMED",
            "--add-opens=java.base/java.io=ALL-UNNAMED",
            "--add-opens=java.desktop/java.awt=ALL-UNNAMED",
            "--add-opens=java.desktop/sun.awt=ALL-UNNAMED",
            "--add-opens=java.desktop/com.apple.eawt=ALL-UNNAMED"
    };

    /** Inputs for one launch. */
    public static final class Request {
        public String javaExe;
        /**
         * Major version of javaExe. Zero means unknown, and build treats unknown as modern when
         * deciding whether to keep or add --add-opens.
         */
        public int javaMajor;
        /**
         * Heap size in megabytes. Zero or less adds no -Xmx. The value is also exposed as the
         * {memory} placeholder.
         */
        public int memoryMb;
        public ClientDef client;
        public WorldDef world;
        public Path jar;
        /** Default JVM options, used when the client has none of its own. */
        public List<String> bootstrapJvm = List.of();
        /**
         * Free-form user arguments. They are broken into tokens by split and appended after the
         * client's and the world's program arguments.
         */
        public String extraArgs = "";
    }

    private LaunchCommand() {}

    public static List<String> build(Request r) {
        ClientDef client = r.client;
        client.normalize();
        if (r.javaExe == null || r.javaExe.isBlank()) throw new IllegalArgumentException("Java was not found.");
        if (r.jar == null) throw new IllegalArgumentException("No client jar is set.");
        // The mode "main" launches with -cp and an explicit main class; any other value falls
        // through to -jar.
        String mode = client.normalizedLaunch();
        if ("main".equals(mode) && client.mainClass.isBlank())
            throw new IllegalArgumentException(client.name + " needs a main class.");

        // Placeholder values are built once, after the jar null check, because variables resolves
        // the jar's absolute path.
        Map<String, String> vars = variables(r);

        // JVM options
        List<String> jvm = new ArrayList<>();
        // Client options replace the bootstrap defaults rather than merging with them. An empty
        // client list selects bootstrapJvm, which is skipped if null.
        List<String> sourceJvm = client.jvmArgs.isEmpty() ? r.bootstrapJvm : client.jvmArgs;
        if (sourceJvm != null) for (String arg : sourceJvm) {
            if (arg != null && !arg.isBlank()) jvm.add(fill(arg, vars));
        }
        // Drop newer-Java-only options when the runtime is too old.
        if (r.javaMajor > 0 && r.javaMajor < 16)
            jvm.removeIf(s -> s.startsWith("--add-opens") || s.startsWith("--enable-native-access"));

        List<String> command = new ArrayList<>();
        command.add(windowless(r.javaExe));
        // An -Xmx already among the options wins; otherwise memoryMb is used, so 2048 gives
        // -Xmx2048m placed ahead of the other options.
        if (jvm.stream().noneMatch(s -> s.startsWith("-Xmx")) && r.memoryMb > 0) command.add("-Xmx" + r.memoryMb + "m");
        command.addAll(jvm);
        // Opens are added on modern (or unknown) JVMs when the client asks for them, unless some are already set.
        if (client.opensRequested() && (r.javaMajor == 0 || r.javaMajor >= 16)
                && command.stream().noneMatch(s -> s.startsWith("--add-opens")))
            command.addAll(List.of(ADD_OPENS));

        // Connection properties
        if ("properties".equals(client.worldArgs) && r.world != null && !r.world.host.isBlank()) {
            // With host example.org and port 43594 this adds -D<hostProperty>=example.org and
            // -D<portProperty>=43594. These must come before -cp or -jar to reach the JVM rather
            // than the program.
            command.add("-D" + client.hostProperty + "=" + r.world.host);
            command.add("-D" + client.portProperty + "=" + r.world.port);
        }

        if ("main".equals(mode)) {
            command.add("-cp");
            command.add(r.jar.toAbsolutePath().toString());
            command.add(client.mainClass);
        } else {
            command.add("-jar");
            command.add(r.jar.toAbsolutePath().toString());
        }

        // Program arguments
        List<String> args = new ArrayList<>();
        // Program arguments run in this order: client, config flag, world, extra, then connection
        // arguments, each expanded with fill.
        for (String arg : client.programArgs) args.add(fill(arg, vars));
        // The config flag is skipped when some argument already mentions the config value or
        // starts with the flag, so a client that lists its own config does not get it twice.
        boolean hasOwnConfig = args.stream().anyMatch(s -> s.contains(client.javConfig) || s.startsWith(client.javConfigFlag));
        if (!client.javConfig.isBlank() && !hasOwnConfig) args.add(client.javConfigFlag + client.javConfig);
        if (r.world != null) for (String arg : r.world.programArgs) args.add(fill(arg, vars));
        for (String arg : split(r.extraArgs)) args.add(fill(arg, vars));
        // host-port mode appends the host and then the port only when no argument already contains
        // the host, for example a world argument that expanded from {host}:{port}.
        boolean alreadyConnected = args.stream().anyMatch(s -> r.world != null && !r.world.host.isBlank() && s.contains(r.world.host));
        if ("host-port".equals(client.worldArgs) && r.world != null && !r.world.host.isBlank() && !alreadyConnected) {
            args.add(r.world.host); args.add(Integer.toString(r.world.port));
        } else if ("template".equals(client.worldArgs) && r.world != null && !r.world.host.isBlank()) {
            // template mode expands worldArgTemplate and adds it unless an identical argument
            // already exists. Unlike host-port, it does not look for the host inside other
            // arguments.
            String arg = fill(client.worldArgTemplate, vars);
            if (args.stream().noneMatch(arg::equals)) args.add(arg);
        }
        command.addAll(args);
        return command;
    }

    /** Splits a command-line string honoring quotes, so "--width 800 --nohud" becomes three tokens. */
    public static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        // Null or blank text yields an empty, mutable list.
        if (text == null || text.isBlank()) return out;
        StringBuilder cur = new StringBuilder();
        boolean quoted = false; char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A quote opens a run that ends at the same quote character, and the other quote kind
            // inside it is kept literally. The quotes themselves are dropped, so --title "My
            // World" yields --title and My World.
            if (quoted) { if (c == quote) quoted = false; else cur.append(c); }
            else if (c == '"' || c == '\'') { quoted = true; quote = c; }
            else if (Character.isWhitespace(c)) { if (cur.length() > 0) { out.add(cur.toString()); cur.setLength(0); } }
            else cur.append(c);
        }
        // Flushes the last token, including an unterminated quoted run; an empty pair of quotes
        // produces no token.
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    /** On Windows, prefer javaw.exe (no console window) when it sits next to the detected java.exe. */
    public static String windowless(String javaPath) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (!os.contains("win")) return javaPath;
        // A bare java, which resolves through the PATH, maps to javaw without checking that it
        // exists.
        if ("java".equalsIgnoreCase(javaPath)) return "javaw";
        try {
            Path p = Path.of(javaPath);
            // Only a path ending in java.exe is rewritten, and only when javaw.exe exists beside
            // it. A string Path.of rejects is caught and the input is returned unchanged.
            if (p.getFileName() != null && p.getFileName().toString().equalsIgnoreCase("java.exe")) {
                Path w = p.resolveSibling("javaw.exe");
                if (Files.isRegularFile(w)) return w.toString();
            }
        } catch (Exception ignored) {}
        return javaPath;
    }

    private static Map<String, String> variables(Request r) {
        // Insertion order is the order fill substitutes in. A missing world yields an empty host
        // and port, so {host} expands to nothing.
        Map<String, String> vars = new LinkedHashMap<>();
        WorldDef w = r.world;
        vars.put("host", w == null ? "" : w.host);
        vars.put("port", w == null ? "" : Integer.toString(w.port));
        vars.put("javConfig", r.client.javConfig);
        vars.put("jar", r.jar.toAbsolutePath().toString());
        vars.put("memory", Integer.toString(r.memoryMb));
        vars.put("name", r.client.name);
        vars.put("revision", r.client.revision);
        vars.put("id", r.client.id);
        return vars;
    }

    /**
     * Replaces every {key} occurrence for each variable in turn, so "{host}:{port}" with host h
     * and port 1 becomes "h:1". Null values become empty, and unknown braces are left as they are.
     */
    private static String fill(String arg, Map<String, String> vars) {
        String out = arg;
        for (Map.Entry<String, String> e : vars.entrySet())
            out = out.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
        return out;
    }
}
