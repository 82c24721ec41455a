/*
 * Renders a hand-painted Swing button in one of three styles, while keeping JButton's model for
 * clicks, rollover and focus. getPreferredSize derives a size from the text width, the optional
 * play icon and the style, and getMaximumSize can stretch that width for full-width use.
 * paintComponent draws a background for the style, then centres the icon and text. foreground
 * picks the text colour from the enabled state, style, chosen flag and hover. Hover fades through
 * Motion.ease, and callers set chosen to mark a selected option.
 */
package launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JButton;

/**
 * A flat, rounded button painted by hand so it never takes on the operating system look and feel.
 * Three treatments: a filled primary action, a light outlined secondary, and a borderless text level.
 */
public final class FlatButton extends JButton {
    public enum Style { PRIMARY, GHOST, QUIET }

    private final Theme theme;
    private final Style style;
    private final boolean playIcon;
    private final boolean fillWidth;
    /**
     * The highlighted state. A GHOST button fills with accent and uses accentInk text, while a
     * QUIET button only switches its text to accent.
     */
    private boolean chosen;

    /** A standard button that auto-sizes to its text. */
    public FlatButton(Theme theme, String text, Style style) {
        this(theme, text, style, false, false);
    }

    public FlatButton(Theme theme, String text, Style style, boolean playIcon, boolean fillWidth) {
        super(text);
        this.theme = theme;
        this.style = style;
        this.playIcon = playIcon;
        this.fillWidth = fillWidth;
        setFont(style == Style.PRIMARY ? theme.button : theme.body);
        setForeground(theme.text);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // With Swing's own fill, border and focus painting turned off, paintComponent is the only
        // visual. Being non-opaque lets the parent show through around the rounded corners.
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setOpaque(false);
        setRolloverEnabled(true);
        setMargin(new Insets(0, 0, 0, 0));
        setAlignmentX(LEFT_ALIGNMENT);
    }

    public void setChosen(boolean on) { this.chosen = on; repaint(); }
    public boolean isChosen() { return chosen; }

    @Override
    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        int height = style == Style.PRIMARY ? 48 : 34;
        int padX = style == Style.QUIET ? 8 : 28;
        // For example, a PRIMARY button with a play icon and 60-pixel text wants 60 + 28 + 28 =
        // 116, which is raised to the 148 minimum, at height 48. QUIET uses 8 pixels of padding
        // and a 72 minimum.
        int width = fm.stringWidth(getText()) + (playIcon ? 28 : 0) + padX;
        return new Dimension(Math.max(width, style == Style.PRIMARY ? 148 : 72), height);
    }

    /** Full-width buttons stretch horizontally in a vertical layout. */
    @Override
    public Dimension getMaximumSize() {
        Dimension pref = getPreferredSize();
        if (fillWidth) pref.width = Integer.MAX_VALUE;
        return pref;
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        Ui.quality(g);
        boolean over = getModel().isRollover() && isEnabled();
        // Shows the pressed look only while the held button is armed, that is, while the pointer
        // is still over it.
        boolean down = getModel().isArmed() && getModel().isPressed() && isEnabled();
        float hot = Motion.ease(this, "hot", over);
        // An arc at least as large as the height turns the ends into full semicircles, giving a
        // pill shape.
        int arc = Math.max(16, getHeight());
        int w = getWidth() - 1, h = getHeight() - 1;

        switch (style) {
            case PRIMARY -> {
                Color base = !isEnabled() ? theme.line
                        : down ? theme.accentPressed
                        : Theme.mix(theme.accent, theme.accentHover, hot * 0.85f);
                g.setColor(base);
                // The primary fill stops one pixel higher than the fills of the other styles.
                g.fillRoundRect(0, 0, w, h - 1, arc, arc);
            }
            case GHOST -> {
                if (chosen || hot > 0.02f) {
                    g.setColor(Theme.alpha(chosen ? theme.accent : theme.cardHover, chosen ? 255 : (int) (hot * 255)));
                    g.fillRoundRect(0, 0, w, h, arc, arc);
                }
                g.setColor(chosen ? theme.accent : Theme.alpha(theme.line, 160));
                g.drawRoundRect(0, 0, w, h, arc, arc);
            }
            case QUIET -> {
                if (hot > 0.02f) {
                    g.setColor(Theme.alpha(theme.cardHover, (int) (hot * 255)));
                    g.fillRoundRect(0, 0, w, h, arc, arc);
                }
            }
        }

        g.setFont(getFont());
        // The text colour follows the instant hover flag, not the eased value, so QUIET text
        // switches colour without fading.
        g.setColor(foreground(over));
        FontMetrics fm = g.getFontMetrics();
        String text = getText() == null ? "" : getText();
        int tw = fm.stringWidth(text);
        int iconW = playIcon ? 16 : 0, gap = playIcon ? 8 : 0;
        int total = tw + iconW + gap;
        // Icon and text are centred as one block but never start closer than 12 pixels to the left
        // edge. A full-width QUIET button instead left-aligns them at 10.
        int x = Math.max(12, (getWidth() - total) / 2);
        if (style == Style.QUIET && fillWidth) x = 10;
        int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();

        if (playIcon) {
            // A small filled triangle drawn to match the foreground colour.
            int cx = x + 4, cy = getHeight() / 2;
            // A right-pointing triangle 12 pixels tall and 8 wide, centred vertically and inset 4
            // pixels inside its 16-pixel slot.
            int[] px = {cx, cx, cx + 8}, py = {cy - 6, cy + 6, cy};
            g.fillPolygon(px, py, 3);
            x += iconW + gap;
        }
        g.drawString(text, x, y);

        // The focus ring is drawn one pixel inside the outline, and QUIET buttons show no ring.
        if (isFocusOwner() && isEnabled() && style != Style.QUIET) {
            g.setColor(Theme.alpha(theme.accent, 180));
            g.setStroke(new BasicStroke(1f));
            g.drawRoundRect(1, 1, w - 2, h - 2, arc, arc);
        }
        g.dispose();
    }

    private Color foreground(boolean hot) {
        // Checks run in priority order: muted text when disabled overrides everything, then the
        // filled styles get accentInk.
        if (!isEnabled()) return theme.muted;
        if (style == Style.PRIMARY || (style == Style.GHOST && chosen)) return theme.accentInk;
        if (chosen) return theme.accent;
        if (style == Style.QUIET) return hot ? theme.text : theme.muted;
        return theme.text;
    }
}
