/*
 * Builds the launcher's main workspace as a null-layout panel whose children are placed by hand in
 * doLayout and painted over an optional background image. The constructor wires each button, world
 * row and link to the callbacks it is given. The public setters each update a few children and
 * then request layout or repaint, so doLayout can recompute positions from the current text and
 * visibility. Two things change the world selection, both setting selectedWorld and the rows'
 * selected flags: a row click also notifies the world callback, and selectWorld does not. The
 * embers are placed by the shared Motion clock, so they move only as the panel is repainted.
 */
package launcher.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import launcher.config.Branding;
import launcher.config.ClientDef;
import launcher.config.NewsFeed;
import launcher.config.WorldDef;
import launcher.launch.JavaRuntime;
import launcher.launch.Players;

/**
 * The main workspace: client title and description, world list, Play and
 * Repair, status text, news cards and links, painted over the background
 * scene with a fade and a drift of embers.
 */
public final class HeroPanel extends JPanel {
    /**
     * Chooses the status text colour in setStatus: READY muted, BUSY accent, OK ok, ERROR danger.
     */
    public enum Tone { READY, BUSY, OK, ERROR }

    private final Theme theme;
    private final BufferedImage background;
    /**
     * Rows are kept in worldDefs order so selection changes can walk all of them; the Stack holds
     * the same rows, each followed by a 6-pixel strut.
     */
    private final List<WorldRow> rows = new ArrayList<>();
    private final Ui.Stack worlds = new Ui.Stack();
    private final JScrollPane worldScroll;
    private final Ui.LineLabel revision = new Ui.LineLabel();
    private final Ui.LineLabel online = new Ui.LineLabel();
    private final Ui.LineLabel name = new Ui.LineLabel();
    private final JTextArea description = new JTextArea();
    private final FlatButton play, setUpJava, repair;
    private final JTextArea status = new JTextArea("");
    private final JPanel newsRow = new JPanel();
    private final JScrollPane newsScroll;
    private final Ui.LineLabel newsLabel = new Ui.LineLabel();
    private final JPanel links;
    /**
     * Starts as the first world, or null when there are no worlds; selectWorld leaves it unchanged
     * when no id matches.
     */
    private WorldDef selectedWorld;
    /**
     * Top of the news block, computed in doLayout; 0 when news is hidden.
     */
    private int dividerY;
    /**
     * newsVisible follows setNews, while linksVisible is fixed at construction; doLayout reads
     * both to reserve vertical space.
     */
    private boolean newsVisible, linksVisible;

    public HeroPanel(Theme theme,
                     BufferedImage background,
                     List<WorldDef> worldDefs,
                     List<NewsFeed.Item> news,
                     List<Branding.Link> linkDefs,
                     Runnable onPlay,
                     Runnable onRepair,
                     Runnable onJava,
                     Consumer<WorldDef> onWorld,
                     Consumer<String> onLink) {
        this.theme = theme;
        this.background = background;
        // With no layout manager, every child gets its position and size only from doLayout.
        setLayout(null);
        setOpaque(false);

        revision.setFont(theme.small);
        revision.setForeground(theme.accent);
        name.setFont(theme.display);
        name.setForeground(theme.text);
        online.setFont(theme.small);
        online.setForeground(theme.ok);
        online.setAlignRight(true);
        description.setFont(theme.body);
        description.setForeground(theme.muted);
        description.setOpaque(false);
        description.setEditable(false);
        description.setFocusable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        description.setBorder(null);

        play = new FlatButton(theme, "Play", FlatButton.Style.PRIMARY, true, false);
        play.addActionListener(event -> onPlay.run());
        // Starts with the checking label; setJava relabels it only when Java is found missing, and
        // its visibility switches doLayout between two button arrangements.
        setUpJava = new FlatButton(theme, "Checking Java…", FlatButton.Style.QUIET, false, true);
        setUpJava.addActionListener(event -> onJava.run());
        repair = new FlatButton(theme, "Repair", FlatButton.Style.QUIET, false, false);
        repair.addActionListener(event -> onRepair.run());

        status.setFont(theme.small);
        status.setForeground(theme.muted);
        status.setOpaque(false);
        status.setEditable(false);
        status.setFocusable(false);
        status.setLineWrap(true);
        status.setWrapStyleWord(true);
        status.setBorder(null);
        newsLabel.setFont(theme.small);
        newsLabel.setForeground(theme.muted);
        newsLabel.setText("News");

        worldScroll = Ui.scroll(theme, worlds, true);
        for (int index = 0; index < worldDefs.size(); index++) {
            WorldDef world = worldDefs.get(index);
            // Each row's callback captures its own WorldDef, so choose can match rows by
            // reference.
            WorldRow row = new WorldRow(theme, world, () -> choose(world, onWorld));
            rows.add(row);
            worlds.add(row);
            worlds.add(Box.createVerticalStrut(6));
            // Selecting the first world here means selectedWorld is non-null whenever any world
            // exists.
            if (index == 0) {
                selectedWorld = world;
                row.setSelected(true);
            }
        }

        newsRow.setOpaque(false);
        newsRow.setLayout(new BoxLayout(newsRow, BoxLayout.X_AXIS));
        newsScroll = Ui.scroll(theme, newsRow, false);
        // Fills the cards and sets newsVisible before the first layout pass.
        setNews(news);

        links = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        links.setOpaque(false);
        for (Branding.Link link : linkDefs) {
            FlatButton button = new FlatButton(theme, link.label, FlatButton.Style.QUIET, false, false);
            button.addActionListener(e -> onLink.accept(link.url));
            links.add(button);
        }
        // An empty link list shrinks the bottom reserve in doLayout from 36 to 16 pixels.
        linksVisible = !linkDefs.isEmpty();

        add(revision);
        add(online);
        add(name);
        add(description);
        add(worldScroll);
        add(play);
        add(setUpJava);
        add(repair);
        add(status);
        add(newsLabel);
        add(newsScroll);
        add(links);
    }

    /**
     * A null client blanks all three texts. Revalidation matters because doLayout collapses the
     * revision line to zero height and moves the name up from 56 to 36 when the revision text is
     * blank.
     */
    public void setClient(ClientDef client) {
        revision.setText(client == null ? "" : client.revisionLabel());
        name.setText(client == null ? "" : client.name);
        description.setText(client == null ? "" : client.description);
        revalidate();
        repaint();
    }

    /**
     * Three cases: a problem starting with "Checking" hides the button while the check runs; a
     * null info, or one not found, shows "Set up Java"; a found runtime hides it. Revalidating
     * lets doLayout pick the matching arrangement.
     */
    public void setJava(JavaRuntime.Info info, int memoryMb) {
        boolean checking = info != null && info.problem != null && info.problem.startsWith("Checking");
        boolean missing = (info == null || !info.found) && !checking;
        setUpJava.setVisible(missing);
        if (missing) setUpJava.setText("Set up Java");
        revalidate();
    }

    public void setStatus(String text, Tone tone) {
        status.setText(text == null ? "" : text);
        // tone must be non-null, since switching on null throws NullPointerException.
        status.setForeground(switch (tone) {
            case READY -> theme.muted;
            case BUSY -> theme.accent;
            case OK -> theme.ok;
            case ERROR -> theme.danger;
        });
    }

    /**
     * While busy, Play reads "Working" and both Play and Repair are disabled; the Java button
     * stays as it is.
     */
    public void setBusy(boolean busy) {
        play.setEnabled(!busy);
        play.setText(busy ? "Working" : "Play");
        repair.setEnabled(!busy);
    }

    public void setPopulation(Players population) {
        // A missing population or a null total blanks the online label.
        if (population != null && population.total != null) {
            online.setText(population.total + " online");
        } else {
            online.setText("");
        }
        for (WorldRow row : rows) {
            // The count is null when there is no population; otherwise it is whatever byWorld
            // holds for this world's name.
            Integer count = population == null ? null : population.byWorld.get(row.world().name);
            row.setCount(count);
        }
        repaint();
    }

    /**
     * Rebuilds every card from scratch, with a 12-pixel strut only between cards, so three items
     * give card, strut, card, strut, card. A null or empty list hides the label and scroller, and
     * doLayout then gives the world list the 168 pixels that news would take.
     */
    public void setNews(List<NewsFeed.Item> items) {
        newsRow.removeAll();
        newsVisible = items != null && !items.isEmpty();
        if (items != null) {
            for (int index = 0; index < items.size(); index++) {
                if (index > 0) newsRow.add(Box.createHorizontalStrut(12));
                newsRow.add(new NewsCard(theme, items.get(index)));
            }
        }
        newsLabel.setVisible(newsVisible);
        newsScroll.setVisible(newsVisible);
        newsRow.revalidate();
        revalidate();
        repaint();
    }

    /**
     * Matches on id and does not call the world callback. A null or unknown id deselects every row
     * but keeps the previous selectedWorld.
     */
    public void selectWorld(String id) {
        for (WorldRow row : rows) {
            boolean on = row.world().id.equals(id);
            row.setSelected(on);
            if (on) selectedWorld = row.world();
        }
    }

    public WorldDef selectedWorld() { return selectedWorld; }
    public FlatButton playButton() { return play; }

    /**
     * Updates the selection before notifying, so the callback sees a consistent panel; a null
     * callback is skipped.
     */
    private void choose(WorldDef world, Consumer<WorldDef> onWorld) {
        selectedWorld = world;
        for (WorldRow row : rows) row.setSelected(row.world() == world);
        if (onWorld != null) onWorld.accept(world);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Paints on a copy of the Graphics so quality hints and the gradient paint do not leak
        // into child painting.
        Graphics2D g = (Graphics2D) graphics.create();
        Ui.quality(g);
        g.setColor(theme.background);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Without an image only the flat fill is drawn: no fade and no embers.
        if (background != null) {
            Ui.paintScene(g, background, this);
            // Horizontal fade from the background colour at the left edge to
            // fully transparent at 62% of the width.
            g.setPaint(new GradientPaint(0, 0, Theme.alpha(theme.background, 210),
                getWidth() * 0.62f, 0, Theme.alpha(theme.background, 0)));
            g.fillRect(0, 0, getWidth(), getHeight());
            paintEmbers(g);
        }
        g.dispose();
    }

    /** Faint rising embers over the right part of the scene. */
    private void paintEmbers(Graphics2D g) {
        int width = getWidth(), height = getHeight();
        // Fourteen embers, each looping through a life from 0 to 1 at a speed of 0.12, 0.15, 0.18
        // or 0.21 with its own offset. Rise = 1 - life moves y from 82% of the height up to 20%.
        // For i = 5: speed 0.15, offset 0.85, x = width × (0.72 + 65/380) ≈ 0.89 × width, size 4,
        // green 210.
        for (int i = 0; i < 14; i++) {
            float speed = 0.12f + (i % 4) * 0.03f;
            float life = (Motion.time() * speed + i * 0.17f) % 1f;
            float rise = 1f - life;
            int x = (int) (width * (0.72f + (i * 53 % 100) / 380f));
            int y = (int) (height * (0.20f + rise * 0.62f));
            // Alpha follows sin(life·π): 0 at birth and death and 160 at mid-life; the Math.max
            // keeps it a valid colour component.
            int alpha = (int) (160 * Math.sin(life * Math.PI));
            int size = 2 + (i % 3);
            g.setColor(new Color(255, 170 + (i % 3) * 20, 40, Math.max(0, alpha)));
            g.fillOval(x, y, size, size);
        }
    }

    /**
     * Worked example, assuming a revision, three worlds, news, links and height 600: top = 164,
     * maxWorlds = 600-36-168-164-96 = 136, so worldsH = min(174, 136) = 136. Then playY = 320,
     * dividerY = 398, the news label sits at 410, the news scroller at 432 and the links at 560.
     */
    @Override
    public void doLayout() {
        int pad = 40;
        int w = getWidth(), h = getHeight();
        // Content width never drops below 200, even when the panel is narrower.
        int content = Math.max(200, w - pad * 2);
        boolean hasRevision = revision.getText() != null && !revision.getText().isBlank();
        int y = 32;
        revision.setBounds(pad, y, content / 2, hasRevision ? 18 : 0);
        online.setBounds(pad + content / 2, y, content / 2, 18);
        y = hasRevision ? 56 : 36;
        name.setBounds(pad, y, content, 48);
        description.setBounds(pad, y + 52, Math.min(640, content), 44);
        int top = y + 108;
        int bottomBlock = (linksVisible ? 36 : 16);
        int rowHeight = 58;
        int wanted = rows.isEmpty() ? 0 : rows.size() * rowHeight;
        int newsNeed = (newsVisible ? 168 : 0);
        // The world list always gets at least one row height, even if that pushes lower parts past
        // the bottom.
        int maxWorlds = Math.max(rowHeight, h - bottomBlock - newsNeed - top - 96);
        int worldsH = rows.isEmpty() ? 0 : Math.min(wanted, maxWorlds);
        worldScroll.setVisible(!rows.isEmpty());
        worldScroll.setBounds(pad, top, Math.min(520, content), worldsH);

        int playY = top + worldsH + 20;
        play.setBounds(pad, playY, 176, 60);
        // With the Java button showing, Repair moves right of it and the status drops below it;
        // otherwise Repair and status share one line beside Play.
        if (setUpJava.isVisible()) {
            setUpJava.setBounds(pad + 192, playY + 2, 160, 28);
            repair.setBounds(pad + 368, playY + 13, 84, 28);
            status.setBounds(pad + 192, playY + 32, Math.min(360, content - 200), 34);
        } else {
            setUpJava.setBounds(0, 0, 0, 0);
            repair.setBounds(pad + 192, playY + 16, 84, 28);
            status.setBounds(pad + 292, playY + 16, Math.min(280, content - 300), 28);
        }
        // Hidden news components still get bounds, measured from 0.
        dividerY = newsVisible ? playY + 78 : 0;
        newsLabel.setBounds(pad, dividerY + 12, 120, 18);
        newsScroll.setBounds(pad, dividerY + 34, content, 116);

        // Links are pinned 40 pixels above the bottom edge, independent of the blocks above.
        links.setBounds(pad - 8, h - 40, content, 32);
    }
}
