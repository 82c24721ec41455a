/*
 * Paints one clickable world entry as a rounded, theme-coloured row and reports presses through
 * the supplied callback. Hover and the selected flag are passed to Motion.ease, and the eased
 * values set the background opacity. Selection and the online count are pushed in from outside via
 * setSelected and setCount, each of which repaints.
 */
package launcher.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import launcher.config.WorldDef;

/**
 * One selectable world in the picker list: the world name, its address subtitle, an activity
 * label on the right, and an optional "N online" count. The selected row is highlighted.
 * Painted so it honours the active theme.
 */
final class WorldRow extends JComponent {
    private final Theme theme;
    private final WorldDef world;
    private final Runnable onSelect;
    private boolean selected;
    private boolean hover;
    private Integer count; // null hides the online count

    WorldRow(Theme theme, WorldDef world, Runnable onSelect) {
        this.theme = theme;
        this.world = world;
        this.onSelect = onSelect;
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setAlignmentX(Component.LEFT_ALIGNMENT);
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
            @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
            // A press only runs the callback; the row does not mark itself selected, so the owner
            // must call setSelected.
            @Override public void mousePressed(MouseEvent e) { onSelect.run(); }
        });
    }

    WorldDef world() { return world; }

    void setSelected(boolean selected) { this.selected = selected; repaint(); }

    void setCount(Integer count) { this.count = count; repaint(); }

    @Override public Dimension getPreferredSize() { return new Dimension(420, 52); }
    /**
     * The height stays fixed at 52 while the width may grow to fill the container.
     */
    @Override public Dimension getMaximumSize() { return new Dimension(Integer.MAX_VALUE, 52); }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Works on a copy so the font, colour and rendering hints set here do not leak to other
        // painting; disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        Ui.quality(g);
        int w = getWidth() - 1;
        // Leaves 8 px of vertical margin (the fill starts at y=2), and arc equal to h gives fully
        // rounded ends.
        int h = getHeight() - 8;
        int arc = h;
        float sel = Motion.ease(this, "sel", selected);
        float hot = Motion.ease(this, "hot", hover);
        // Opacity runs from 180 up to 230; a selected or fully hovered row (eased value 1) gets
        // 230.
        g.setColor(Theme.alpha(theme.card, (int)(180 + 50 * Math.max(sel, hot))));
        g.fillRoundRect(0, 2, w, h, arc, arc);

        int textX = 30;
        String address = world.publicAddress();
        g.setFont(theme.body);
        FontMetrics fm = g.getFontMetrics();
        // With no subtitle the name baseline is centred, e.g. h=44, ascent 12, descent 3 gives
        // 2+(44+9)/2=28; otherwise it sits at 22 above the subtitle at 40.
        int nameY = address.isBlank() ? 2 + (h + fm.getAscent() - fm.getDescent()) / 2 : 22;
        if (selected) {
            g.setColor(theme.accent);
            g.fillOval(14, nameY - fm.getAscent() + 4, 7, 7);
        }
        g.setColor(theme.text);
        String right = rightLabel();
        int rightW = right.isBlank() ? 0 : fm.stringWidth(right);
        // The name is ellipsized to leave room for the right label plus a 24 px gap.
        g.drawString(Ui.ellipsize(fm, world.name, w - textX - rightW - 24), textX, nameY);
        if (!right.isBlank()) {
            g.setColor(theme.muted);
            g.drawString(right, w - 14 - rightW, nameY);
        }
        if (!address.isBlank()) {
            g.setFont(theme.small);
            g.setColor(theme.muted);
            g.drawString(Ui.ellipsize(g.getFontMetrics(), address, w - textX - 20), textX, 40);
        }
        g.dispose();
    }

    private String rightLabel() {
        String activity = world.activity == null ? "" : world.activity;
        if (count == null) return activity;
        String online = count + " online";
        // For example, activity "PvP" with count 3 yields "PvP  ·  3 online".
        return activity.isBlank() ? online : activity + "  ·  " + online;
    }
}
