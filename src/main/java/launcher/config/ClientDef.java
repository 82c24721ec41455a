package launcher.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** One custom client. */
public final class ClientDef {
    /** Stable key for saved settings and display. Derived from the name when blank. */
    public String id = "";
    public String name = "";

    /** Optional revision/build label. */
    public String revision = "";
    public String description = "";

    /** "bootstrap", "main" or "jar". Empty means: bootstrap if one is set, else main if a main class is set, else jar. */
    public String launch = "";

    /** Path to the client jar. */
    public String jar = "";

    /** Where to download the client jar. */
    public String url = "";
    public String sha256 = "";

    /** Bootstrap jar or locator. */
    public String bootstrap = "";

    /** Main class. */
    public String mainClass = "";

    /** Path to a config file passed with javConfigFlag. */
    public String javConfig = "";
    public String javConfigFlag = "--jav_config=";

    /** How a selected world is passed to the client. Read case-insensitively; "none" when blank. */
    public String worldArgs = "none";
    public String worldArgTemplate = "--server={host}:{port}";
    public String hostProperty = "server.host";
    public String portProperty = "server.port";

    public List<String> jvmArgs = new ArrayList<>();
    public List<String> programArgs = new ArrayList<>();

    /** Other files downloaded for this client. */
    public List<ExtraFile> extras = new ArrayList<>();

    /** Java runtime for this client. Blank uses the launcher setting. */
    public String java = "";

    /** Allowed runtime range for this client. Zero means unspecified. */
    public int minJava;
    public int maxJava;

    /** Memory for this client. Zero uses the fallback. */
    public int memoryMb;

    /** Launcher-managed opens. Unset counts as requested. */
    public Boolean addOpens;

    /** "install", "data" or a path. Blank means the install folder. */
    public String workingDirectory = "";

    /** True for clients the player added from their own computer. */
    public transient boolean userAdded;

    public static final class ExtraFile {
        public String url = "";
        public String sha256 = "";
        public String path = "";
        public String unpack = "";
    }

    /** Trims fields and fills defaults. */
    public void normalize() {
        name = name == null || name.isBlank() ? "Client" : name.trim();
        revision = revision == null ? "" : revision.trim();
        description = description == null ? "" : description.trim();
        // Locale.ROOT keeps lower-casing independent of the default locale, so "MAIN" always
        // becomes "main".
        launch = launch == null ? "" : launch.trim().toLowerCase(Locale.ROOT);
        jar = jar == null ? "" : jar.trim();
        url = url == null ? "" : url.trim();
        sha256 = sha256 == null ? "" : sha256.trim();
        bootstrap = bootstrap == null ? "" : bootstrap.trim();
        mainClass = mainClass == null ? "" : mainClass.trim();
        javConfig = javConfig == null ? "" : javConfig.trim();
        if (javConfigFlag == null || javConfigFlag.isBlank()) javConfigFlag = "--jav_config=";
        worldArgs = worldArgs == null || worldArgs.isBlank() ? "none" : worldArgs.trim().toLowerCase(Locale.ROOT);
        if (worldArgTemplate == null || worldArgTemplate.isBlank()) {
            worldArgTemplate = "--server={host}:{port}";
        }
        if (hostProperty == null || hostProperty.isBlank()) hostProperty = "server.host";
        if (portProperty == null || portProperty.isBlank()) portProperty = "server.port";
        jvmArgs = cleanList(jvmArgs);
        programArgs = cleanList(programArgs);
        if (extras == null) extras = new ArrayList<>();
        // Extras without a url are dropped. The other fields of the remaining extras are not
        // trimmed here.
        extras.removeIf(extra -> extra == null || extra.url == null || extra.url.isBlank());
        java = java == null ? "" : java.trim();
        workingDirectory = workingDirectory == null ? "" : workingDirectory.trim();
        // Runs after name is defaulted, so a blank name and a blank id give the id "client".
        id = id == null || id.isBlank() ? slug(name) : id.trim();
        // Inferred only after bootstrap and mainClass are trimmed, so values that are only spaces
        // count as unset.
        if (launch.isBlank()) launch = inferLaunch();
    }

    public String normalizedLaunch() {
        // Also works on an instance that was never normalized, because a blank launch is inferred
        // on the spot.
        return launch == null || launch.isBlank() ? inferLaunch() : launch.trim().toLowerCase(Locale.ROOT);
    }

    private String inferLaunch() {
        // A bootstrap wins over a main class. If both are blank, the mode is jar.
        if (bootstrap != null && !bootstrap.isBlank()) return "bootstrap";
        return mainClass == null || mainClass.isBlank() ? "jar" : "main";
    }

    /** Whether the launcher's opens should be added for this client. */
    public boolean opensRequested() {
        // A null value, left unset in the config, counts as true. Only an explicit false turns the
        // opens off.
        return addOpens == null || addOpens;
    }

    public int memoryOr(int fallback) {
        return memoryMb > 0 ? memoryMb : fallback;
    }

    public String revisionLabel() {
        if (revision == null || revision.isBlank()) return "";
        String value = revision.trim();
        // All digits gets a prefix: "42" becomes "Rev 42". Any other label, such as "beta-3", is
        // returned unchanged.
        if (value.matches("\\d+")) return "Rev " + value;
        return value;
    }

    public String sourceLabel() {
        // A user-added client is labeled by its origin, whatever its launch mode. Unknown launch
        // values fall to the jar labels.
        if (userAdded) return "This computer";
        return switch (normalizedLaunch()) {
            case "bootstrap" -> "Bootstrap";
            case "main" -> "Main class";
            default -> url == null || url.isBlank() ? "Local jar" : "Download";
        };
    }

    public static String slug(String name) {
        String raw = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // Each run of characters outside a-z and 0-9 becomes one hyphen, and an outer hyphen is
        // removed. "My Client 2!" gives "my-client-2". A name made only of symbols gives "client".
        String slug = raw.replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        return slug.isBlank() ? "client" : slug;
    }

    private static List<String> cleanList(List<String> values) {
        // Always returns a new list, so a null input is allowed. Null and blank entries are
        // dropped and the rest are trimmed.
        List<String> out = new ArrayList<>();
        if (values == null) return out;
        for (String value : values) if (value != null && !value.isBlank()) out.add(value.trim());
        return out;
    }
}
