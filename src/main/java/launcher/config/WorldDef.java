package launcher.config;

import java.util.ArrayList;
import java.util.List;

/** A server a client can connect to directly. */
public final class WorldDef {
    /** Stable key used when remembering the player's last pick. Derived from the name when blank. */
    public String id = "";

    public String name = "";
    public String host = "";

    /** 0 or less means no port: the bare host is used. */
    public int port;

    /** Optional activity token. */
    public String activity = "";

    public List<String> programArgs = new ArrayList<>();

    public void normalize() {
        name = name == null || name.isBlank() ? "World" : name.trim();
        host = host == null ? "" : host.trim();
        activity = activity == null ? "" : activity.trim();
        if (programArgs == null) programArgs = new ArrayList<>();
        programArgs.removeIf(arg -> arg == null || arg.isBlank());
        // Runs after name is defaulted, so a blank name and a blank id give the id "world".
        id = id == null || id.isBlank() ? ClientDef.slug(name) : id.trim();
    }

    /** The host:port string, or just the host without a port. */
    public String address() {
        if (host.isBlank()) return "";
        // Host "h" with port 5000 gives "h:5000". With port 0 it gives just "h". A blank host
        // gives "" whatever the port.
        return port <= 0 ? host : host + ":" + port;
    }

    /** The address, or empty when the host is a raw IPv4/IPv6 address. */
    public String publicAddress() {
        return isIpAddress(host) ? "" : address();
    }

    static boolean isIpAddress(String host) {
        if (host == null || host.isBlank()) return false;
        String value = host.trim();
        // Brackets are stripped first, so "[::1]" is tested as "::1". "[]" is left as it is.
        if (value.startsWith("[") && value.endsWith("]") && value.length() > 2) {
            value = value.substring(1, value.length() - 1);
        }
        // Checks only the shape: one to three digits in each of four groups, so no number range is
        // checked.
        if (value.matches("(\\d{1,3}\\.){3}\\d{1,3}")) return true;
        // Any string of hex digits and colons that contains a colon counts, such as "::1" or
        // "fe80::1".
        return value.indexOf(':') >= 0 && value.matches("[0-9a-fA-F:]+");
    }
}
