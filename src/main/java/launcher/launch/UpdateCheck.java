/*
 * Compares a remote release description against the running version. fetch loads it through
 * Downloader.json into Remote, rejects a blank version, and asks isNewer. isNewer compares the
 * numeric parts from parts one position at a time. Any exception while fetching or parsing yields
 * null, the same as when there is no update.
 */
package launcher.launch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Checks a remote JSON document for a newer launcher release. All network failures are swallowed. */
public final class UpdateCheck {
    /** A newer version is available. */
    public record Offer(String version, String url, String notes) {}

    private UpdateCheck() {}

    public static Offer fetch(String updateUrl, String currentVersion) {
        if (updateUrl == null || updateUrl.isBlank()) return null;
        try {
            Remote remote = Downloader.json(updateUrl, Remote.class);
            if (remote == null || remote.version == null || remote.version.isBlank()) return null;
            if (!isNewer(remote.version, currentVersion)) return null;
            return new Offer(remote.version.trim(),
                    remote.url == null ? "" : remote.url.trim(),
                    remote.notes == null ? "" : remote.notes.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** True when {@code remote} reports a strictly higher version than {@code current}. */
    public static boolean isNewer(String remote, String current) {
        // A blank remote is never newer and a blank current always loses. Missing trailing parts
        // count as zero, so 2.0 equals 2 and 1.10 beats 1.9.
        if (remote == null || remote.isBlank()) return false;
        if (current == null || current.isBlank()) return true;
        int[] a = parts(remote), b = parts(current);
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static final Pattern NUM = Pattern.compile("\\d+");

    private static int[] parts(String version) {
        // Splits on runs of non-alphanumeric characters and keeps the first digit run of each
        // piece, so 1.2-beta3 becomes 1, 2, 3. A piece with no digits counts as 0, and a leading
        // separator's empty piece is skipped.
        String[] raw = version.trim().split("[^0-9A-Za-z]+");
        int[] out = new int[raw.length]; int n = 0;
        for (String r : raw) {
            if (r.isBlank()) continue;
            Matcher m = NUM.matcher(r);
            out[n++] = m.find() ? Integer.parseInt(m.group()) : 0;
        }
        return java.util.Arrays.copyOf(out, n);
    }

    private static final class Remote {
        String version;
        String url;
        String notes;
    }
}
