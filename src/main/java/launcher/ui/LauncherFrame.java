/*
 * Builds the undecorated launcher window and keeps the selected client in sync across the rail,
 * the workspace and the Java status, passing all real work to Actions. The constructor picks the
 * starting client from saved settings, or the first client, and builds the title bar, rail,
 * workspace and progress line. It then routes their callbacks into private handlers that check
 * busy and the selection before calling Actions. Modal sheets sit on a dimming glass pane and can
 * be closed by Escape and, when allowed, by a click outside. While a sheet is open, the arrow keys
 * do not switch clients. A 32 ms timer drives the shared Motion clock and repaints the frame.
 */
package launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import launcher.App;
import launcher.config.ClientDef;
import launcher.config.ConfigStore;
import launcher.config.NewsFeed;
import launcher.config.Settings;
import launcher.config.WorldDef;
import launcher.launch.JavaRuntime;
import launcher.launch.Players;

/**
 * The undecorated launcher window: title bar, client rail, workspace and a
 * bottom progress line, with modal sheets shown on a dimmed glass pane.
 */
public final class LauncherFrame extends JFrame {
    /**
     * Callbacks for everything beyond the window's own widgets; javaFor runs on every refreshJava
     * and whenever settings open, and diagnostics supplies the clipboard text.
     */
    public interface Actions {
        void play(ClientDef client, WorldDef world);
        void repair(ClientDef client);
        void selectClient(ClientDef client);
        void selectWorld(WorldDef world);
        void saveSettings(Settings settings);
        void addClient(ClientDef client);
        void removeClient(ClientDef client);
        void open(Path path);
        void browse(String target);
        void clearCache();
        String diagnostics();
        JavaRuntime.Info javaFor(ClientDef client);
    }

    private final Theme theme;
    private final ConfigStore.Loaded loaded;
    private final Actions actions;
    private final RailPanel rail;
    private final HeroPanel hero;
    private final TitleBar title;
    private final ProgressLine progress;
    /**
     * Paints 150-alpha black over the whole window to dim it behind a sheet; it is made non-opaque
     * below so the window still shows through.
     */
    private final JPanel glass = new JPanel(null) {
        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setColor(new Color(0, 0, 0, 150));
            g.fillRect(0, 0, getWidth(), getHeight());
            g.dispose();
        }
    };

    /**
     * Null only when there are no clients.
     */
    private ClientDef selected;
    private JComponent sheet;
    /**
     * Whether a mouse press outside the current sheet closes it.
     */
    private boolean closeOnOutside;
    /**
     * Mirrors the last setBusy; play, repair, refreshJava's status and copyDiagnostics' status all
     * consult it.
     */
    private boolean busy;

    public LauncherFrame(ConfigStore.Loaded loaded,
                         Theme theme,
                         BufferedImage logo,
                         BufferedImage background,
                         Actions actions) {
        super(loaded.branding().title());
        this.loaded = loaded;
        this.theme = theme;
        this.actions = actions;
        progress = new ProgressLine();

        setUndecorated(true);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(980, 640);
        setMinimumSize(new Dimension(980, 640));
        setLocationRelativeTo(null);
        if (logo != null) setIconImage(logo);

        List<ClientDef> clients = loaded.allClients();
        // find yields null for a blank or unknown saved id, so the first client is used instead.
        selected = find(clients, loaded.settings().lastClientId);
        if (selected == null && !clients.isEmpty()) selected = clients.get(0);

        title = new TitleBar(theme, this);
        rail = new RailPanel(theme, loaded.branding(), logo, background,
            "v" + loaded.branding().displayVersion(App.VERSION), actions::browse);
        // News is read from the config directory here, and the link list is empty, so the
        // workspace reserves no link strip; its Java button opens settings.
        hero = new HeroPanel(theme, background, loaded.catalog().worlds,
            ConfigStore.news(loaded.configDir()).items, List.of(),
            this::play, this::repair, this::showSettings,
            actions::selectWorld, actions::browse);

        rail.onSelect(this::select);
        rail.onPlay(this::play);
        rail.onRemove(actions::removeClient);
        rail.onAdd(this::showAdd);
        rail.onSettings(this::showSettings);
        rail.setClients(clients, selected == null ? "" : selected.id);
        if (selected != null) hero.setClient(selected);
        // A saved world id is applied only when non-blank; otherwise the first world stays
        // selected.
        if (!loaded.settings().lastWorldId.isBlank()) {
            hero.selectWorld(loaded.settings().lastWorldId);
        }

        // Runs after the workspace exists and the selection is settled, so the Java button and
        // status match the starting client.
        refreshJava();

        // Draws the children first, then a 1-pixel border in theme.line on top as the frame of the
        // undecorated window.
        JPanel root = new JPanel(new BorderLayout()) {
            @Override
            public void paint(Graphics graphics) {
                super.paint(graphics);
                Graphics2D g = (Graphics2D) graphics.create();
                g.setColor(theme.line);
                g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                g.dispose();
            }
        };
        root.setBackground(theme.background);
        root.add(title, BorderLayout.NORTH);
        root.add(rail, BorderLayout.WEST);
        root.add(hero, BorderLayout.CENTER);
        root.add(progress, BorderLayout.SOUTH);
        setContentPane(root);
        // Enter presses Play unless an open sheet installs its own default button.
        getRootPane().setDefaultButton(hero.playButton());

        glass.setOpaque(false);
        glass.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                // The check uses glass coordinates, where the sheet is a child of the glass pane.
                if (closeOnOutside && sheet != null
                    && !sheet.getBounds().contains(event.getPoint())) {
                    hideSheet();
                }
            }
        });
        setGlassPane(glass);

        bindKeys();
        // Advances the shared motion clock about 31 times a second and repaints.
        Timer motion = new Timer(32, event -> {
            // Adds 0.032 seconds per tick to match the 32 ms delay, so Motion time tracks seconds
            // when ticks arrive on schedule.
            Motion.advance(0.032f);
            repaint();
        });
        motion.start();
        // Focus Play once the window has been shown.
        SwingUtilities.invokeLater(() -> hero.playButton().requestFocusInWindow());
    }

    /**
     * Keeps the current selection when its id is still present, else takes the first client, else
     * null, which blanks the workspace labels.
     */
    public void setClients(List<ClientDef> clients) {
        String id = selected == null ? "" : selected.id;
        selected = find(clients, id);
        if (selected == null && !clients.isEmpty()) selected = clients.get(0);
        rail.setClients(clients, selected == null ? "" : selected.id);
        hero.setClient(selected);
        refreshJava();
    }

    public void setPopulation(Players population) { hero.setPopulation(population); }
    public void setNews(List<NewsFeed.Item> items) { hero.setNews(items); }
    public void setUpdate(String label, Runnable open) { title.setUpdate(label, open); }

    public void setStatus(String text, HeroPanel.Tone tone) { hero.setStatus(text, tone); }

    public void setBusy(boolean busy) {
        this.busy = busy;
        hero.setBusy(busy);
        // Passing -1 starts the indeterminate sweep until setProgress supplies a fraction.
        progress.setBusy(busy, -1);
    }

    public void setProgress(double fraction) {
        // Reuses the busy flag, so a fraction given while idle draws nothing; 0.5 while busy fills
        // half the width.
        progress.setBusy(busy, fraction);
    }

    public ClientDef selected() { return selected; }
    public WorldDef selectedWorld() { return hero.selectedWorld(); }

    /**
     * With no client, a synthetic missing result carrying the setup hint is shown. Memory is the
     * client's override or the saved setting. The status is left alone while busy or while the
     * check is still running; otherwise a non-blank problem on a missing runtime shows as an
     * error, and a found runtime clears the status.
     */
    public void refreshJava() {
        JavaRuntime.Info info = selected == null
            ? JavaRuntime.Info.missing("Add a client in config/clients.json.")
            : actions.javaFor(selected);
        int memory = selected == null
            ? loaded.settings().memoryMb
            : selected.memoryOr(loaded.settings().memoryMb);
        hero.setJava(info, memory);
        if (!busy) {
            boolean checking = info != null && info.problem != null && info.problem.startsWith("Checking");
            if (info != null && !info.found && !checking && info.problem != null && !info.problem.isBlank()) {
                hero.setStatus(info.problem, HeroPanel.Tone.ERROR);
            } else if (selected != null && !checking) {
                hero.setStatus("", HeroPanel.Tone.READY);
            }
        }
    }

    /**
     * The rail and workspace update before Actions hears of the change, and the Java refresh runs
     * last so its status describes the new client.
     */
    private void select(ClientDef client) {
        selected = client;
        rail.setSelected(client.id);
        hero.setClient(client);
        actions.selectClient(client);
        refreshJava();
    }

    private void play() {
        if (busy || selected == null) return;
        // The world may be null when the catalogue has no worlds.
        actions.play(selected, hero.selectedWorld());
    }

    private void repair() {
        if (busy || selected == null) return;
        actions.repair(selected);
    }

    private void showSettings() {
        // Saving persists the settings, closes the sheet and refreshes Java so the workspace
        // matches the saved values; no client means no Java info is passed.
        JComponent panel = Sheets.settings(theme, loaded.settings(),
            selected == null ? null : actions.javaFor(selected),
            settings -> { actions.saveSettings(settings); hideSheet(); refreshJava(); },
            () -> actions.open(loaded.configDir()),
            () -> actions.open(loaded.dataDir()),
            () -> actions.open(loaded.dataDir().resolve("logs")),
            this::copyDiagnostics,
            () -> { actions.clearCache(); hideSheet(); },
            this, loaded.installDir());
        showSheet(panel, true);
    }

    private void showAdd() {
        JComponent panel = Sheets.addClient(theme,
            client -> { actions.addClient(client); hideSheet(); },
            this, loaded.installDir());
        showSheet(panel, true);
    }

    private void copyDiagnostics() {
        Toolkit.getDefaultToolkit().getSystemClipboard()
            .setContents(new StringSelection(actions.diagnostics()), null);
        if (!busy) hero.setStatus("Diagnostics copied.", HeroPanel.Tone.OK);
    }

    /**
     * Replaces any sheet already open and sizes the new one before showing it.
     */
    private void showSheet(JComponent panel, boolean outside) {
        sheet = panel;
        closeOnOutside = outside;
        glass.removeAll();
        glass.add(panel);
        glass.setVisible(true);
        layoutSheet();
        Object button = panel.getClientProperty("defaultButton");
        // A JButton stored under the "defaultButton" client property takes Enter while the sheet
        // is open; hideSheet gives it back to Play.
        if (button instanceof JButton jButton) getRootPane().setDefaultButton(jButton);
        glass.revalidate();
        glass.repaint();
    }

    private void hideSheet() {
        sheet = null;
        glass.removeAll();
        glass.setVisible(false);
        getRootPane().setDefaultButton(hero.playButton());
    }

    private void layoutSheet() {
        if (sheet == null) return;
        Dimension size = sheet.getPreferredSize();
        // Centres the sheet at its preferred size with at least a 16-pixel margin: a 500×400 sheet
        // on a 980×640 glass goes to (240, 120).
        int x = Math.max(16, (glass.getWidth() - size.width) / 2);
        int y = Math.max(16, (glass.getHeight() - size.height) / 2);
        sheet.setBounds(x, y, size.width, size.height);
    }

    private void bindKeys() {
        JComponent root = getRootPane();
        // Bound WHEN_IN_FOCUSED_WINDOW so Escape and the arrow keys work wherever focus is in the
        // window.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close-sheet");
        root.getActionMap().put("close-sheet", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (sheet != null) hideSheet();
            }
        });
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "next-client");
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "prev-client");
        root.getActionMap().put("next-client", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) { move(1); }
        });
        root.getActionMap().put("prev-client", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) { move(-1); }
        });
        // Re-centres an open sheet whenever the window is resized.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) { layoutSheet(); }
        });
    }

    /**
     * Does nothing while a sheet is open or nothing is selected. An id not found counts as index
     * 0, and the result is clamped to the list ends: with three clients at index 2, +1 stays at
     * index 2, and select still runs again.
     */
    private void move(int delta) {
        if (sheet != null) return;
        List<ClientDef> clients = loaded.allClients();
        if (clients.isEmpty() || selected == null) return;
        int index = 0;
        for (int i = 0; i < clients.size(); i++) {
            if (clients.get(i).id.equals(selected.id)) { index = i; break; }
        }
        int next = Math.max(0, Math.min(clients.size() - 1, index + delta));
        select(clients.get(next));
    }

    /**
     * Blank or null ids match nothing; otherwise the first client with an equal id wins.
     */
    private static ClientDef find(List<ClientDef> clients, String id) {
        if (id == null || id.isBlank()) return null;
        for (ClientDef client : clients) if (client.id.equals(id)) return client;
        return null;
    }

    /** The bottom progress line: a left accent that fills, or a lit sweep. */
    private final class ProgressLine extends JComponent {
        private boolean active;
        /**
         * A negative fraction means progress is unknown, which draws the moving sweep.
         */
        private double fraction = -1;
        private float phase;
        /**
         * Adds 0.015 per 16 ms tick and wraps past 1, so one sweep takes about 67 ticks, roughly
         * 1.07 seconds.
         */
        private final Timer timer = new Timer(16, event -> {
            phase += 0.015f;
            if (phase > 1f) phase = 0f;
            repaint();
        });

        ProgressLine() {
            setPreferredSize(new Dimension(10, 4));
            setOpaque(true);
            setBackground(theme.background);
        }

        void setBusy(boolean on, double done) {
            active = on;
            fraction = done;
            // The timer runs only while active with an unknown fraction; a known fraction or going
            // idle stops it.
            if (on && done < 0) {
                if (!timer.isRunning()) timer.start();
            } else if (timer.isRunning()) {
                timer.stop();
            }
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setColor(theme.background);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (!active) { g.dispose(); return; }
            g.setColor(theme.accent);
            if (fraction >= 0) {
                // Fractions above 1 fill the full width.
                g.fillRect(0, 0, (int) Math.round(getWidth() * Math.min(1, fraction)), getHeight());
            } else {
                // The band is at least 90 pixels or a fifth of the width and travels from fully
                // left of the edge to fully past the right; at width 900 and phase 0.5 it is 180
                // wide at x = 540 - 180 = 360.
                int width = Math.max(90, getWidth() / 5);
                int x = (int) (phase * (getWidth() + width)) - width;
                g.fillRect(x, 0, width, getHeight());
            }
            g.dispose();
        }
    }
}
