/*
 * Paints a 46-pixel title strip for a JFrame, with an optional clickable update notice at the left
 * and minimize and close glyphs at the right, and lets the user drag the frame by it. One
 * MouseAdapter handles all input: a press outside the hit zones starts a drag, a release inside a
 * zone fires its action, and movement sets the hover flags that paintComponent reads. Hit tests
 * and painting share closeX and minX, so both follow the current width. setUpdate can change the
 * notice and its action at any time.
 */
package launcher.ui;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;

public final class TitleBar extends JComponent {
    private final Theme theme;
    private final JFrame frame;
    /**
     * An empty string hides the notice and also turns off its hit zone.
     */
    private String update = "";
    private Runnable onUpdate = () -> {};
    private boolean updateHot;
    private boolean closeHot;
    private boolean minHot;

    public TitleBar(Theme theme, JFrame frame) {
        this.theme = theme;
        this.frame = frame;
        setPreferredSize(new Dimension(100, 46));
        setOpaque(true);
        setBackground(theme.background);

        MouseAdapter mouse = new MouseAdapter() {
            // Press point in component coordinates; null means no drag is in progress.
            private Point drag;

            @Override
            public void mousePressed(MouseEvent event) {
                // A press on a button or the notice does not start a drag, so clicking them never
                // moves the window.
                if (hitUpdate(event) || hitMin(event) || hitClose(event)) {
                    return;
                }
                drag = event.getPoint();
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                drag = null;
                // The action is chosen by where the button is released, not where it was pressed.
                // The notice is checked first, then minimize, then close.
                if (hitUpdate(event) && !update.isBlank()) {
                    onUpdate.run();
                } else if (hitMin(event)) {
                    frame.setState(Frame.ICONIFIED);
                } else if (hitClose(event)) {
                    // Posts WINDOW_CLOSING so the frame's close operation and window listeners
                    // run, just as with a system close box.
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                }
                repaint();
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                if (drag == null) {
                    return;
                }
                Point at = frame.getLocation();
                // The bar moves with the frame, so the offset from the press point is the distance
                // to move. For example, a press at (100,20) and a drag event at (110,25) move the
                // frame by (10,5).
                frame.setLocation(at.x + event.getX() - drag.x, at.y + event.getY() - drag.y);
            }

            @Override
            public void mouseMoved(MouseEvent event) {
                updateHot = hitUpdate(event);
                minHot = hitMin(event);
                closeHot = hitClose(event);
                // The hand cursor appears only over a visible notice.
                setCursor(updateHot && !update.isBlank()
                        ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent event) {
                updateHot = false;
                minHot = false;
                closeHot = false;
                repaint();
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /**
     * null text hides the notice, and a null action becomes a no-op.
     */
    public void setUpdate(String text, Runnable action) {
        update = text == null ? "" : text;
        onUpdate = action == null ? () -> {} : action;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        Ui.quality(g);
        g.setColor(theme.background);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(theme.line);
        g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);

        if (!update.isBlank()) {
            g.setFont(theme.small);
            g.setColor(updateHot ? theme.accentHover : theme.accent);
            g.drawString(update, 18, 28);
        }

        paintButton(g, minX(), minHot, false);
        paintButton(g, closeX(), closeHot, true);
        g.dispose();
    }

    private void paintButton(Graphics2D g, int x, boolean hot, boolean close) {
        if (hot) {
            g.setColor(close ? theme.danger : theme.cardHover);
            // The 30-by-22 hover pill starts 8 pixels into the 46-pixel slot, so its centre lines
            // up with the glyph centre at x+23.
            g.fillRoundRect(x + 8, 12, 30, 22, 8, 8);
        }
        g.setColor(hot && close ? theme.accentInk : theme.muted);
        g.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int cx = x + 23;
        // Half of the bar's 46-pixel height.
        int cy = 23;
        if (close) {
            g.drawLine(cx - 5, cy - 5, cx + 5, cy + 5);
            g.drawLine(cx + 5, cy - 5, cx - 5, cy + 5);
        } else {
            g.drawLine(cx - 6, cy + 1, cx + 6, cy + 1);
        }
    }

    private int closeX() {
        // The close zone is the rightmost 46 pixels, and minimize is the 46 pixels just left of
        // it.
        return getWidth() - 46;
    }

    private int minX() {
        return getWidth() - 92;
    }

    private boolean hitClose(MouseEvent event) {
        return event.getX() >= closeX();
    }

    private boolean hitMin(MouseEvent event) {
        return event.getX() >= minX() && event.getX() < closeX();
    }

    private boolean hitUpdate(MouseEvent event) {
        // Covers the left 260 pixels below y 8, and only while a notice is set.
        return !update.isBlank() && event.getX() < 260 && event.getY() > 8;
    }
}
