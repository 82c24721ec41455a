/*
 * Builds a fixed-size, translucent, rounded card for one news item. A header row holds the title
 * and, when present, a right-aligned date, and word-wrapped body text sits below it. The
 * constructor assembles the child components once, and paintComponent draws the card shape behind
 * them.
 */
package launcher.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import launcher.config.NewsFeed;

final class NewsCard extends JPanel {

    private final Theme theme;

    NewsCard(Theme theme, NewsFeed.Item item) {
        this.theme = theme;
        // The card is non-opaque so whatever lies behind it shows through; paintComponent supplies
        // its own rounded fill instead of a rectangle.
        setOpaque(false);
        setLayout(new BorderLayout(0, 6));
        setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        setAlignmentY(TOP_ALIGNMENT);

        Ui.LineLabel titleLabel = new Ui.LineLabel();
        titleLabel.setFont(theme.button.deriveFont(14f));
        titleLabel.setForeground(theme.text);
        titleLabel.setText(item.title);
        titleLabel.setPreferredSize(new Dimension(220, 20));

        JTextArea body = new JTextArea(item.body);
        body.setFont(theme.small);
        body.setForeground(theme.muted);
        body.setOpaque(false);
        body.setEditable(false);
        body.setFocusable(false);
        body.setLineWrap(true);
        body.setWrapStyleWord(true);
        body.setBorder(null);

        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        head.add(titleLabel, BorderLayout.CENTER);

        // The date label is only added for a non-null, non-blank date; otherwise the title takes
        // the whole header width.
        if (item.date != null && !item.date.isBlank()) {
            Ui.LineLabel date = new Ui.LineLabel();
            date.setFont(theme.small);
            date.setForeground(theme.muted);
            date.setText(item.date);
            date.setAlignRight(true);
            date.setPreferredSize(new Dimension(72, 18));
            head.add(date, BorderLayout.EAST);
        }

        add(head, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
    }

    @Override
    public Dimension getPreferredSize() {
        // The card is always 268x112 whatever the content, so a long body is wrapped into the
        // remaining space and does not grow the card.
        return new Dimension(268, 112);
    }

    @Override
    public Dimension getMaximumSize() {
        // Returning the preferred size as the maximum stops layouts that honour maximum size from
        // stretching the card.
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        Ui.quality(g2);
        int arc = 18;
        g2.setColor(Theme.alpha(theme.card, 210));
        // Using width-1 and height-1 keeps the rounded outline inside the component bounds.
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
        g2.dispose();
        super.paintComponent(g);
    }
}
