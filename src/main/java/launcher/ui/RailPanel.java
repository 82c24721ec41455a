/*
 * Builds the launcher's left column: a logo mark with name and tagline, a scrollable list of
 * client entries, optional link buttons, and footer actions with the version. Callbacks start as
 * no-ops and are replaced through the on* setters. setClients rebuilds the entries, and
 * setSelected only moves the highlight. The select, remove, add and settings handlers are read at
 * click time, but the play handler is handed to each entry when setClients runs. onPlay must
 * therefore be set before setClients for the entries to use it.
 */
package launcher.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import launcher.config.Branding;
import launcher.config.ClientDef;

/**
 * Left rail with branding, client list and quick actions, drawn over the background scene
 * with a hairline divider on the right edge.
 */
public final class RailPanel extends JPanel {

    private final Theme theme;
    private final Branding branding;
    private final BufferedImage logo;
    private final BufferedImage background;
    private final JScrollPane clientsScroll;
    private final Ui.Stack list = new Ui.Stack();
    /**
     * Holds the same ClientNav entries as list, without the spacer struts, so setSelected can walk
     * them directly.
     */
    private final List<ClientNav> navs = new ArrayList<>();

    /**
     * The no-op defaults let clicks that happen before a handler is registered do nothing instead
     * of failing.
     */
    private Consumer<ClientDef> onSelect = c -> {};
    private Runnable onPlay = () -> {};
    private Consumer<ClientDef> onRemove = c -> {};
    private Runnable onAdd = () -> {};
    private Runnable onSettings = () -> {};

    public RailPanel(Theme theme, Branding branding, BufferedImage logo, BufferedImage background,
                     String appVersion, Consumer<String> onLink) {
        this.theme = theme;
        this.branding = branding;
        this.logo = logo;
        this.background = background;
        setLayout(new BorderLayout(0, 16));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(18, 16, 14, 16));
        setPreferredSize(new Dimension(288, 100));

        add(header(), BorderLayout.NORTH);

        clientsScroll = Ui.scroll(theme, list, true);
        JPanel center = new JPanel(new BorderLayout(0, 18));
        center.setOpaque(false);
        // The client list sits at the top of the centre area, so the links panel takes all the
        // remaining height below it.
        center.add(clientsScroll, BorderLayout.NORTH);
        center.add(links(onLink), BorderLayout.CENTER);
        add(center, BorderLayout.CENTER);

        add(footer(appVersion), BorderLayout.SOUTH);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        Ui.quality(g2);

        // The panel paints the scene image, or a flat surface colour when there is none. Over
        // either it lays a translucent background tint at alpha 78 and then a 1-pixel line on the
        // right edge as the divider.
        if (background != null) {
            Ui.paintScene(g2, background, this);
        } else {
            g2.setColor(theme.surface);
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        g2.setColor(Theme.alpha(theme.background, 78));
        g2.fillRect(0, 0, getWidth(), getHeight());

        g2.setColor(theme.line);
        g2.fillRect(getWidth() - 1, 0, 1, getHeight());
        g2.dispose();
    }

    public void onSelect(Consumer<ClientDef> action) {
        this.onSelect = action;
    }

    public void onPlay(Runnable action) {
        this.onPlay = action;
    }

    public void onRemove(Consumer<ClientDef> action) {
        this.onRemove = action;
    }

    public void onAdd(Runnable action) {
        this.onAdd = action;
    }

    public void onSettings(Runnable action) {
        this.onSettings = action;
    }

    /**
     * Each client's id must be non-null because it is compared with equals; a null selectedId
     * simply leaves every entry unselected.
     */
    public void setClients(List<ClientDef> clients, String selectedId) {
        list.removeAll();
        navs.clear();
        for (ClientDef client : clients) {
            // onSelect and onRemove are read from the fields when an entry is clicked, while
            // onPlay is passed as the value it holds now.
            ClientNav nav = new ClientNav(theme, client, () -> onSelect.accept(client), onPlay, () -> onRemove.accept(client));
            nav.setSelected(client.id.equals(selectedId));
            navs.add(nav);
            list.add(nav);
            list.add(Box.createVerticalStrut(4));
        }

        // The list gets 52 px per client, clamped to the range 48 to 220. For example, 0 clients
        // give 48, 3 give 156, and 5 would give 260, which caps at 220 so the list scrolls.
        int visible = Math.min(220, Math.max(48, clients.size() * 52));
        clientsScroll.setPreferredSize(new Dimension(240, visible));
        // The maximum width is unbounded but the height is capped to the same value, so the scroll
        // pane never grows taller than computed.
        clientsScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, visible));

        list.revalidate();
        list.repaint();
        // The rail itself is revalidated so the scroll pane's new preferred height is laid out
        // again.
        revalidate();
    }

    private JPanel links(Consumer<String> onLink) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // With no links configured, only glue is added and the "Links" heading is omitted.
        if (branding.links == null || branding.links.isEmpty()) {
            panel.add(Box.createVerticalGlue());
            return panel;
        }

        JLabel title = new JLabel("Links");
        title.setFont(theme.small);
        title.setForeground(theme.muted);
        title.setAlignmentX(LEFT_ALIGNMENT);
        title.setBorder(BorderFactory.createEmptyBorder(2, 10, 6, 0));
        panel.add(title);

        for (Branding.Link l : branding.links) {
            // Entries that are null or have a blank label are skipped. The url is passed to onLink
            // unchanged and may be null.
            if (l == null || l.label == null || l.label.isBlank()) continue;
            FlatButton b = new FlatButton(theme, l.label, FlatButton.Style.QUIET, false, true);
            b.setAlignmentX(LEFT_ALIGNMENT);
            // The button stretches to the column width but keeps its natural height.
            b.setMaximumSize(new Dimension(Integer.MAX_VALUE, b.getPreferredSize().height));
            String url = l.url;
            b.addActionListener(e -> onLink.accept(url));
            panel.add(b);
        }
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    public void setSelected(String id) {
        for (ClientNav nav : navs) {
            // Each entry is highlighted only when its client id equals the given id; a null id
            // clears every highlight.
            nav.setSelected(nav.client().id.equals(id));
        }
    }

    private JPanel header() {
        JPanel wrap = new JPanel(new BorderLayout(0, 14));
        wrap.setOpaque(false);

        Mark mark = new Mark();
        wrap.add(mark, BorderLayout.NORTH);

        JLabel clientsLabel = new JLabel("Clients");
        clientsLabel.setFont(theme.small);
        clientsLabel.setForeground(theme.muted);
        wrap.add(clientsLabel, BorderLayout.SOUTH);
        return wrap;
    }

    private JPanel footer(String appVersion) {
        JPanel wrap = new JPanel();
        wrap.setOpaque(false);
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));

        FlatButton add = new FlatButton(theme, "Add client", FlatButton.Style.QUIET, false, true);
        FlatButton settings = new FlatButton(theme, "Settings", FlatButton.Style.QUIET, false, true);
        // The handler fields are read when a button is clicked, so onAdd and onSettings can be
        // registered after construction.
        add.addActionListener(e -> onAdd.run());
        settings.addActionListener(e -> onSettings.run());

        JLabel version = new JLabel(appVersion);
        version.setFont(theme.small);
        version.setForeground(theme.muted);
        version.setAlignmentX(LEFT_ALIGNMENT);
        version.setBorder(BorderFactory.createEmptyBorder(8, 10, 0, 0));

        wrap.add(add);
        wrap.add(Box.createVerticalStrut(2));
        wrap.add(settings);
        wrap.add(version);
        return wrap;
    }

    private final class Mark extends JPanel {
        Mark() {
            setOpaque(false);
            // The mark reserves 136 px of height for the large crest layout and 72 px for the
            // compact icon-and-text layout.
            setPreferredSize(new Dimension(240, crest() ? 136 : 72));
        }

        /**
         * The crest layout is used only for a logo at least 128x128 with a width-to-height ratio
         * strictly between 0.72 and 1.4. For example, a 256x200 logo (ratio 1.28) gets the crest,
         * and a 400x128 logo (ratio 3.125) gets the compact layout.
         */
        private boolean crest() {
            if (logo == null || logo.getWidth() < 128 || logo.getHeight() < 128) return false;
            double ratio = (double) logo.getWidth() / logo.getHeight();
            return ratio > 0.72 && ratio < 1.4;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            Ui.quality(g2);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            if (crest()) {
                int available = 108;
                // The scale fits both the panel width and a 108 px height. With a 240-wide panel
                // and a 256x256 logo, min(0.9375, 0.421875) gives a 108x108 image centred at x=66.
                double scale = Math.min(
                        (double) getWidth() / logo.getWidth(),
                        (double) available / logo.getHeight());
                int width = Math.max(1, (int) Math.round(logo.getWidth() * scale));
                int height = Math.max(1, (int) Math.round(logo.getHeight() * scale));
                int x = Math.max(0, (getWidth() - width) / 2);
                int y = 0;
                // A small vertical offset follows a sine of Motion.time(), so the logo bobs a few
                // pixels whenever the mark is repainted.
                int wave = (int) Math.round(Math.sin(Motion.time() * 1.4) * 2.5);
                g2.drawImage(logo, x, y + wave, width, height, null);

                g2.setFont(theme.small);
                g2.setColor(theme.muted);
                String tagline = branding.tagline == null ? "" : branding.tagline;
                FontMetrics fm = g2.getFontMetrics();
                String line = Ui.ellipsize(fm, tagline, Math.max(20, getWidth()));
                int tx = Math.max(0, (getWidth() - fm.stringWidth(line)) / 2);
                // The tagline baseline sits 16 px below the scaled logo, centred and ellipsized to
                // the panel width.
                g2.drawString(line, tx, y + height + 16);
                g2.dispose();
                return;
            }

            int size = 48;
            if (logo != null) {
                // In the compact layout the logo, or a placeholder, is a 48 px rounded square at
                // y=8.
                Ui.paintRoundedImage(g2, logo, 0, 8, size, 14);
            } else {
                g2.setColor(theme.accent);
                g2.fillRoundRect(0, 8, size, size, 14, 14);
                g2.setColor(theme.accentInk);
                g2.setFont(theme.display.deriveFont(22f));
                // The placeholder shows the uppercased first letter of the name, or "L" when the
                // name is blank; branding.name must be non-null.
                String letter = branding.name.isBlank() ? "L" : branding.name.substring(0, 1).toUpperCase();
                FontMetrics fm = g2.getFontMetrics();
                g2.drawString(letter, (size - fm.stringWidth(letter)) / 2, 8 + (size - fm.getHeight()) / 2 + fm.getAscent());
            }

            g2.setFont(theme.name);
            g2.setColor(theme.text);
            FontMetrics nameFm = g2.getFontMetrics();
            // Name text starts 14 px right of the icon (x=62) and is ellipsized to the width left
            // after the icon.
            g2.drawString(Ui.ellipsize(nameFm, branding.name, getWidth() - size - 16), size + 14, 30);

            g2.setFont(theme.small);
            g2.setColor(theme.muted);
            FontMetrics tagFm = g2.getFontMetrics();
            String tagline = branding.tagline == null ? "" : branding.tagline;
            int tagWidth = Math.max(20, getWidth() - size - 16);
            // A tagline that fits goes on one line at baseline 50; otherwise it is split over two
            // lines at baselines 48 and 64.
            if (tagFm.stringWidth(tagline) <= tagWidth) {
                g2.drawString(tagline, size + 14, 50);
            } else {
                // Wrap onto two lines, preferring a break at a space.
                int cut = tagline.length();
                while (cut > 0 && tagFm.stringWidth(tagline.substring(0, cut)) > tagWidth) cut--;
                // The split moves back to the last space at or before the cut point, but only when
                // that space lies past index 8. This avoids a very short first line.
                int space = tagline.lastIndexOf(' ', cut);
                if (space > 8) cut = space;
                g2.drawString(tagline.substring(0, cut).trim(), size + 14, 48);
                // Whatever remains after the split is ellipsized onto the second line, so text
                // longer than two lines is cut off.
                g2.drawString(Ui.ellipsize(tagFm, tagline.substring(cut).trim(), tagWidth), size + 14, 48 + 16);
            }
            g2.dispose();
        }
    }
}
