package launcher.config;

/** Per-user settings, saved in the data folder. */
public final class Settings {
    /** Preferred client memory. Zero means "use the catalog default". */
    public int memoryMb;

    /** Explicit Java to use. */
    public String javaPath = "";

    /** Ids of the previous client and world. */
    public String lastClientId = "";
    public String lastWorldId = "";

    /** Extra launch arguments. */
    public String extraArgs = "";

    public boolean closeOnLaunch = true;

    public void normalize() {
        // Only the strings are defaulted. A memoryMb of zero is left for ConfigStore.load to
        // replace with the catalog default.
        if (javaPath == null) javaPath = "";
        if (lastClientId == null) lastClientId = "";
        if (lastWorldId == null) lastWorldId = "";
        if (extraArgs == null) extraArgs = "";
    }
}
