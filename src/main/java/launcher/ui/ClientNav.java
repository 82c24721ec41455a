/*
 * Paints one sidebar row for a client and routes mouse presses to the select, play and remove
 * callbacks its owner supplies. The remove area is recomputed on every paint and exists only while
 * the row is hovered or armed, so mousePressed relies on the last painted layout. Removal takes
 * two presses: the first arms the control and starts a one-shot timer that disarms it, and a
 * second press within that window runs onRemove. Selection and hover fade through Motion.ease,
 * keyed per row.
 */
package launcher.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.Timer;

import launcher.config.ClientDef;

/** A client entry in the sidebar: name, source label and a remove control for user added clients. */
final class ClientNav extends JComponent {
    private final Theme theme;
    private final ClientDef client;
    private final Runnable onSelect;
    private final Runnable onPlay;
    private final Runnable onRemove;
    private boolean selected;
    private boolean hover;
    /**
     * Set by the first press on Remove. The disarm timer clears it 1600 ms later unless a second
     * press removes the client first.
     */
    private boolean removeArmed;
    private Rectangle removeBox = new Rectangle();
    private final Timer disarm;

    ClientNav(Theme theme, ClientDef client, Runnable onSelect, Runnable onPlay, Runnable onRemove) {
        this.theme = theme;
        this.client = client;
        this.onSelect = onSelect;
        this.onPlay = onPlay;
        this.onRemove = onRemove;
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setAlignmentX(LEFT_ALIGNMENT);
        disarm = new Timer(1600, e -> { removeArmed = false; repaint(); });
        disarm.setRepeats(false);
        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
            @Override public void mouseExited(MouseEvent e) { hover = false; repaint(); }
            @Override public void mousePressed(MouseEvent e) {
                // A press inside the remove area is consumed, so it never selects or plays.
                if (client.userAdded && removeBox.contains(e.getPoint())) {
                    if (removeArmed) onRemove.run();
                    else { removeArmed = true; disarm.restart(); repaint(); }
                    return;
                }
                // Every press selects. The second press of a double-click also plays, so onSelect
                // runs again just before onPlay.
                onSelect.run();
                if (e.getClickCount() == 2) onPlay.run();
            }
        });
    }

    ClientDef client() { return client; }

    void setSelected(boolean value) { selected = value; repaint(); }

    /**
     * User-added rows are 62 pixels tall to fit a second line for the source label; other rows are
     * 48.
     */
    @Override public Dimension getPreferredSize() { return new Dimension(200, client.userAdded ? 62 : 48); }

    @Override public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, client.userAdded ? 62 : 48);
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        Ui.quality(g);
        int w = getWidth(), h = getHeight();
        float sel = Motion.ease(this, "sel", selected);
        float hot = Motion.ease(this, "hot", hover);

        // Background fill while selected or hovered.
        if (sel > 0.02f || hot > 0.02f) {
            g.setColor(Theme.alpha(selected ? theme.card : theme.cardHover,
                    (int) (Math.max(sel, hot) * 255)));
            g.fillRoundRect(0, 4, w - 1, h - 8, 18, 18);
        }
        if (sel > 0.02f) {
            g.setColor(Theme.alpha(theme.accent, (int) (sel * 255)));
            // For 48- or 62-pixel rows the accent bar is 18 pixels tall; it shrinks only in rows
            // shorter than 42.
            int barH = Math.min(18, h - 24);
            g.fillRoundRect(0, (h - barH) / 2, 4, barH, 4, 4);
        }

        // Name and source label, vertically stacked.
        g.setFont(theme.body);
        g.setColor(theme.text);
        FontMetrics fm = g.getFontMetrics();
        String meta = client.userAdded ? client.sourceLabel() : "";
        // Without a source label, the name's baseline centres the text in the band from 4 to h-4
        // that the background fills. With a label, the name sits at 26 and the label at 44.
        int nameY = meta.isBlank() ? 4 + (h - 8 + fm.getAscent() - fm.getDescent()) / 2 : 26;
        g.drawString(Ui.ellipsize(fm, client.name, w - 28), 14, nameY);
        g.setFont(theme.small);
        g.setColor(theme.muted);
        FontMetrics sfm = g.getFontMetrics();
        if (!meta.isBlank()) g.drawString(Ui.ellipsize(sfm, meta, w - 28), 14, 44);

        // Removal control, revealed on hover for user added clients only.
        removeBox.setBounds(0, 0, 0, 0);
        if (client.userAdded && (hover || removeArmed)) {
            String label = removeArmed ? "Confirm" : "Remove";
            int lw = sfm.stringWidth(label);
            int x = w - 14 - lw;
            g.setColor(theme.danger);
            g.drawString(label, x, 44);
            // The hit area pads the label by 4 pixels on each side and spans y 30 to 50 around the
            // baseline at 44.
            removeBox.setBounds(x - 4, 30, lw + 8, 20);
        }
        g.dispose();
    }
}
