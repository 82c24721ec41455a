/*
 * Shared Swing painting and layout helpers for the launcher's screens. paintScene spreads one
 * background image across the whole root pane so that separate panels line up, and ellipsize and
 * LineLabel keep a single line within its width. scroll builds a transparent pane that scrolls one
 * way and gives its bar a ThinBar. Stack is a view for such a pane, following the viewport's width
 * and growing downwards. paintScene, paintRoundedImage, ThinBar and LineLabel draw on a create()
 * copy and dispose it, so their clips and hints stay off the caller's Graphics; quality alone
 * changes the Graphics it is given.
 */
package launcher.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicScrollBarUI;

/** Painting and layout helpers shared by every screen. */
public final class Ui {
    private Ui() {
    }

    /** Anti-aliased shapes and text. */
    public static void quality(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * Paints the image scaled to cover the whole root pane, aspect kept and centred, shifted by
     * the component's position in it, so neighbouring panels show one continuous picture.
     */
    static void paintScene(Graphics2D g, BufferedImage image, JComponent c) {
        // With no root pane yet, the component itself is the area, and the offset below is then
        // 0,0.
        JRootPane root = c.getRootPane();
        JComponent area = root == null ? c : root;
        Point at = SwingUtilities.convertPoint(c, 0, 0, area);
        // Taking the larger ratio makes the image cover both sides, cropping the other. Example:
        // an 800x600 root and a 1000x500 image give max(0.8, 1.2) = 1.2, so the image is drawn at
        // 1200x600.
        double scale = Math.max((double) area.getWidth() / image.getWidth(),
                (double) area.getHeight() / image.getHeight());
        // Rounding up rather than down keeps a one-pixel gap from opening at the right or bottom
        // edge.
        int width = (int) Math.ceil(image.getWidth() * scale);
        int height = (int) Math.ceil(image.getHeight() * scale);
        Graphics2D copy = (Graphics2D) g.create();
        copy.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Centring happens in root coordinates, and subtracting the component's offset maps that
        // onto this component. In the 800x600 example, a panel at (0,40) draws at x = (800 - 1200)
        // / 2 - 0 = -200 and y = 0 - 40 = -40.
        copy.drawImage(image, (area.getWidth() - width) / 2 - at.x, (area.getHeight() - height) / 2 - at.y,
                width, height, null);
        copy.dispose();
    }

    /** The text when it fits, otherwise the longest start of it that fits followed by "…". */
    static String ellipsize(FontMetrics fm, String text, int width) {
        if (text == null) return "";
        // The common case needs a single measurement.
        if (fm.stringWidth(text) <= width) return text;
        // Each step down re-measures the shorter start plus the ellipsis, so the cost grows with
        // the length of the text. If nothing fits, end reaches 0 and only "…" is returned, even
        // when that is wider than width.
        int end = text.length();
        while (end > 0 && fm.stringWidth(text.substring(0, end) + "…") > width) end--;
        return text.substring(0, end) + "…";
    }

    /** Draws the image scaled into a size x size square, clipped to a rounded rectangle. */
    static void paintRoundedImage(Graphics2D g, BufferedImage image, int x, int y, int size, int arc) {
        Graphics2D copy = (Graphics2D) g.create();
        // Clipping before the draw rounds the image's corners; arc is both the width and the
        // height of the corner arc.
        copy.clip(new RoundRectangle2D.Float(x, y, size, size, arc, arc));
        copy.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        copy.drawImage(image, x, y, size, size, null);
        copy.dispose();
    }

    /**
     * A see-through, borderless scroll pane that scrolls one way only, with thin hand-painted
     * scroll bars and no arrow buttons.
     */
    static JScrollPane scroll(Theme theme, JComponent view, boolean vertical) {
        JScrollPane pane = new JScrollPane(view,
                vertical ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED : JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                vertical ? JScrollPane.HORIZONTAL_SCROLLBAR_NEVER : JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.setBorder(BorderFactory.createEmptyBorder());
        pane.setOpaque(false);
        pane.getViewport().setOpaque(false);
        JScrollBar bar = vertical ? pane.getVerticalScrollBar() : pane.getHorizontalScrollBar();
        bar.setUI(new ThinBar(theme));
        bar.setOpaque(false);
        // Sixteen pixels per wheel or arrow step, the same value Stack reports for its own unit
        // increment.
        bar.setUnitIncrement(16);
        // Only the cross-axis size counts: 6 pixels thick, with the length left to the scroll
        // pane's layout.
        bar.setPreferredSize(vertical ? new Dimension(6, 0) : new Dimension(0, 6));
        return pane;
    }

    /** A thumb in the theme's line colour over an unpainted track. */
    private static final class ThinBar extends BasicScrollBarUI {
        private final Theme theme;

        ThinBar(Theme theme) {
            this.theme = theme;
        }

        @Override
        protected JButton createDecreaseButton(int orientation) {
            // The UI still gets a button to lay out, but at zero size it takes no room, so the
            // track runs the full length of the bar.
            return noButton();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return noButton();
        }

        private static JButton noButton() {
            JButton button = new JButton();
            Dimension none = new Dimension(0, 0);
            button.setPreferredSize(none);
            button.setMinimumSize(none);
            button.setMaximumSize(none);
            return button;
        }

        /**
         * The track is left unpainted and the bar is not opaque, so whatever lies behind shows
         * through.
         */
        @Override
        protected void paintTrack(Graphics g, JComponent c, Rectangle bounds) {
        }

        @Override
        protected void paintThumb(Graphics graphics, JComponent c, Rectangle bounds) {
            // Nothing is drawn while the thumb has no area.
            if (bounds.isEmpty()) return;
            Graphics2D g = (Graphics2D) graphics.create();
            quality(g);
            // A hovered thumb uses the theme's muted colour and a resting thumb its line colour.
            g.setColor(isThumbRollover() ? theme.muted : theme.line);
            g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
            g.dispose();
        }
    }

    /** A see-through vertical stack that fills the width of the viewport it scrolls in. */
    static final class Stack extends JPanel implements Scrollable {
        Stack() {
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport asks for the stack's full preferred size, and the scroll pane then
            // limits it to the space it gets.
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A block step moves by one visible page along the scrolling axis.
            return orientation == SwingConstants.VERTICAL ? visible.height : visible.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Following the viewport's width means rows are laid out to the visible width and
            // never scroll sideways.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Keeping its own preferred height lets a tall stack overflow and scroll vertically.
            return false;
        }
    }

    /** One line of text, vertically centred and ellipsized to the width. */
    static final class LineLabel extends JComponent {
        private String text = "";
        private boolean alignRight;

        LineLabel() {
            setOpaque(false);
        }

        String getText() {
            return text;
        }

        void setText(String value) {
            // Null is stored as "" so that painting and getText never see null.
            text = value == null ? "" : value;
            repaint();
        }

        void setAlignRight(boolean value) {
            alignRight = value;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            quality(g);
            g.setFont(getFont());
            g.setColor(getForeground());
            FontMetrics fm = g.getFontMetrics();
            // The text is shortened here at paint time, so the full value is kept and a wider
            // component shows more of it.
            String line = ellipsize(fm, text, getWidth());
            // Right alignment puts the line's end at the right edge; since the ellipsized line
            // fits, x stays at or above 0.
            int x = alignRight ? getWidth() - fm.stringWidth(line) : 0;
            // The baseline centres the font's line height. Example: a height of 30, a font height
            // of 16 and an ascent of 12 give (30 - 16) / 2 + 12 = 19.
            g.drawString(line, x, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
            g.dispose();
        }
    }
}
