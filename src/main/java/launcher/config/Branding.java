package launcher.config;

import java.util.ArrayList;
import java.util.List;

/** Names, links and colors. Every field is optional. */
public final class Branding {
    /** The server name, also used for the default window title. */
    public String name = "Your Server";

    /** One short line under the name. */
    public String tagline = "Choose a client and play";

    /** The window title. Leave blank to use the name. */
    public String windowTitle = "";

    /** A version label. Blank uses the caller's fallback. */
    public String version = "";

    /** The folder the launcher's own data is saved in. */
    public String dataFolder = "universal-launcher";

    /** Logo image. */
    public String logo = "logo.png";

    /** Background image for the home screen. */
    public String backgroundImage = "";

    /** Update check URL. */
    public String updateUrl = "";

    /** Announcements URL. */
    public String newsUrl = "";

    /** Player-count URL. */
    public String playersUrl = "";

    /** Links shown at the bottom of the home screen. */
    public List<Link> links = new ArrayList<>();

    /** Color overrides. */
    public String accent = "";
    public String background = "";
    public String surface = "";
    public String card = "";
    public String text = "";
    public String muted = "";

    public static final class Link {
        public String label = "";
        public String url = "";
    }

    /**
     * Replaces every null so title(), displayVersion() and later isBlank calls need no null
     * checks. It should run before those getters, because a null windowTitle or version would
     * throw there.
     */
    public void normalize() {
        name = clean(name, "Your Server");
        tagline = tagline == null ? "" : tagline.trim();
        windowTitle = windowTitle == null ? "" : windowTitle.trim();
        version = version == null ? "" : version.trim();
        dataFolder = sanitizeFolder(dataFolder);
        logo = logo == null ? "" : logo.trim();
        backgroundImage = backgroundImage == null ? "" : backgroundImage.trim();
        updateUrl = updateUrl == null ? "" : updateUrl.trim();
        newsUrl = newsUrl == null ? "" : newsUrl.trim();
        playersUrl = playersUrl == null ? "" : playersUrl.trim();
        if (links == null) links = new ArrayList<>();
        // Links with a null or blank url are removed first, so the loop below can trim link.url
        // without a null check. Links without a label are kept and become "Link".
        links.removeIf(candidate -> candidate == null || candidate.url == null || candidate.url.isBlank());
        for (Link link : links) {
            link.label = clean(link.label, "Link");
            link.url = link.url.trim();
        }
    }

    public String title() {
        // With name "Oak" and a blank windowTitle, this gives "Oak Launcher".
        return windowTitle.isBlank() ? name + " Launcher" : windowTitle;
    }

    public String displayVersion(String fallback) {
        return version.isBlank() ? fallback : version;
    }

    private static String clean(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Keeps only letters, digits, space, dot, hyphen and underscore, so slashes, backslashes and
     * colons never reach the folder name. For example, "my/../data" becomes "my..data".
     */
    static String sanitizeFolder(String value) {
        String raw = value == null ? "" : value.trim();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '.' || c == '-' || c == '_') out.append(c);
        }
        // Trimmed again because dropped characters can leave outer spaces. An empty result falls
        // back to the default folder.
        String folder = out.toString().trim();
        return folder.isBlank() ? "universal-launcher" : folder;
    }
}
