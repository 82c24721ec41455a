/*
 * Resolves the launcher's colors and fonts once from Branding, using a built-in hex default for
 * any branding value that is missing or cannot be parsed. Six base colors come from branding.
 * Hover, line and pressed shades are derived with mix, and the text color on the accent is chosen
 * by light. Fonts prefer Segoe UI, then Helvetica Neue, then the logical sans-serif, checked
 * against the installed font families. The static helpers color, hex, mix, alpha and light are
 * public and usable alone.
 */
package launcher.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashSet;
import java.util.Set;

import launcher.config.Branding;

public final class Theme {
    public final Color background;
    public final Color surface;
    public final Color card;
    public final Color cardHover;
    public final Color line;
    public final Color text;
    public final Color muted;
    public final Color accent;
    public final Color accentHover;
    public final Color accentPressed;
    public final Color accentInk;
    public final Color ok;
    public final Color danger;
    public final Font display;
    public final Font name;
    public final Font title;
    public final Font body;
    public final Font small;
    public final Font button;

    public final String family;

    public Theme(Branding branding) {
        background = color(branding.background, hex("0C0D11"));
        surface = color(branding.surface, hex("13151B"));
        card = color(branding.card, hex("1B1E27"));
        text = color(branding.text, hex("F4F1EA"));
        muted = color(branding.muted, hex("908C84"));
        accent = color(branding.accent, hex("E4B15A"));
        // Derived from card and text rather than read from branding, so custom colors give
        // matching hover and border shades; line is card moved 16% toward text.
        cardHover = mix(card, text, 0.06f);
        line = mix(card, text, 0.16f);
        accentHover = mix(accent, Color.WHITE, 0.14f);
        accentPressed = mix(accent, Color.BLACK, 0.18f);
        // Accents that light judges bright get dark ink, and all others get white, so button
        // labels stay readable.
        accentInk = light(accent) ? hex("1C1408") : Color.WHITE;
        ok = hex("7DCEA0");
        danger = hex("E36B6B");

        family = pickFamily();
        // When the Semibold family is installed, its weight is in the family itself, so it is used
        // PLAIN. Otherwise the base family is made BOLD.
        String semiFamily = has("Segoe UI Semibold") ? "Segoe UI Semibold" : family;
        int displayStyle = "Segoe UI Semibold".equals(semiFamily) ? Font.PLAIN : Font.BOLD;

        display = new Font(semiFamily, displayStyle, 40);
        name = new Font(semiFamily, displayStyle, 18);
        title = new Font(semiFamily, displayStyle, 18);
        body = new Font(family, Font.PLAIN, 13);
        small = new Font(family, Font.PLAIN, 12);
        button = new Font(semiFamily, displayStyle, 15);
    }

    private static String pickFamily() {
        if (has("Segoe UI")) return "Segoe UI";
        if (has("Helvetica Neue")) return "Helvetica Neue";
        return Font.SANS_SERIF;
    }

    /**
     * Rebuilds the full family set on every call.
     */
    private static boolean has(String name) {
        return families().contains(name);
    }

    /**
     * If the graphics environment throws, the empty set makes every has check false, and the fonts
     * fall back to the logical sans-serif.
     */
    private static Set<String> families() {
        Set<String> names = new HashSet<>();
        try {
            for (String family : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
                names.add(family);
            }
        } catch (Exception ignored) {
        }
        return names;
    }

    /**
     * Accepts 3 or 6 hex digits with an optional #. Each short digit is multiplied by 17, so F80
     * gives 255, 136, 0. Blank input, other lengths or non-hex text return fallback.
     */
    public static Color color(String value, Color fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String text = value.trim();
        if (text.startsWith("#")) {
            text = text.substring(1);
        }
        try {
            if (text.length() == 3) {
                int r = Integer.parseInt(text.substring(0, 1), 16);
                int g = Integer.parseInt(text.substring(1, 2), 16);
                int b = Integer.parseInt(text.substring(2, 3), 16);
                return new Color(r * 17, g * 17, b * 17);
            }
            if (text.length() == 6) {
                return new Color(Integer.parseInt(text, 16));
            }
        } catch (NumberFormatException ignored) {
        }
        return fallback;
    }

    public static Color hex(String value) {
        return new Color(Integer.parseInt(value, 16));
    }

    /**
     * Blends linearly with amount as the share of b; for example, reds of 100 and 200 at 0.16 give
     * 100*0.84 + 200*0.16 = 116.
     */
    public static Color mix(Color a, Color b, float amount) {
        float keep = 1f - amount;
        int r = clamp(a.getRed() * keep + b.getRed() * amount);
        int g = clamp(a.getGreen() * keep + b.getGreen() * amount);
        int blue = clamp(a.getBlue() * keep + b.getBlue() * amount);
        return new Color(r, g, blue);
    }

    public static Color alpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    /**
     * Weighted luminance scaled to 0..1, compared against 0.64. White gives 1.0 and is light; pure
     * blue gives about 0.07 and is not.
     */
    public static boolean light(Color color) {
        double luminance = (0.2126 * color.getRed() + 0.7152 * color.getGreen() + 0.0722 * color.getBlue()) / 255.0;
        return luminance > 0.64;
    }

    /**
     * Rounds, then limits to 0..255, so blends always form valid Color components.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
