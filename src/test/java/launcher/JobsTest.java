/*
 * End-to-end tests that start the launcher through App.main on a temporary home folder. Each test
 * writes branding.json and clients.json under home/config, starts the window and drives it as a
 * player would. Buttons are clicked, key bindings run and mouse events dispatched, all on the
 * event thread, and the results are read from the data folder, the status text or private fields
 * reached by reflection. Downloads, feeds and updates come from a local HttpServer that returns
 * fixed bodies. The first test runs the launcher in a child JVM so it can exit after writing a
 * screenshot; every other test runs the launcher in this JVM, so frames are disposed between
 * tests.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import launcher.config.Branding;
import launcher.config.Install;
import launcher.ui.HeroPanel;
import launcher.ui.LauncherFrame;
import launcher.ui.TitleBar;

/** One test a job of shared/jobs.md, each through App.main on a temporary install. */
class JobsTest {
    /**
     * JUnit creates a fresh empty folder for each test and passes it as --home.
     */
    @TempDir
    Path home;
    private String folder;
    private Path data;
    private HttpServer web;

    @BeforeEach
    void setUp() throws IOException {
        // A name from nanoTime gives each test its own data folder, so caches, logs and settings
        // never carry over from another test.
        folder = "jobs-" + System.nanoTime();
        Branding branding = new Branding();
        branding.dataFolder = folder;
        // The data folder is wherever Install.dataDir resolves for this dataFolder; the tests that
        // write branding.json reuse the same folder name so the launcher and the test agree on it.
        data = Install.dataDir(branding);
        // Each test starts with closeOnLaunch off, which the settings test later sees turned on
        // through its checkbox.
        write(data.resolve("settings.json"), "{\"closeOnLaunch\": false}");
    }

    @AfterEach
    void tearDown() throws Exception {
        if (web != null) web.stop(0);
        // App.main runs in this JVM, so a window left open would be found by start() in the next
        // test.
        SwingUtilities.invokeAndWait(() -> { for (Frame frame : Frame.getFrames()) frame.dispose(); });
    }

    @Test
    void startCopiesTheDefaultsOpensTheWindowAndWritesAScreenshot() throws Exception {
        Path shot = home.resolve("shot.png");
        // The launcher runs in a separate JVM on the test class path so that the --screenshot run
        // can end the process, and its exit code can be checked.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "launcher.App",
                "--home", home.toString(), "--screenshot", shot.toString()).inheritIO().start();
        // If the launcher hangs, waitFor returns false after 60 seconds and the test fails instead
        // of blocking.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        // A fresh home gets the bundled defaults copied into config.
        for (String name : List.of("branding.json", "clients.json", "news.json", "bootstrap.example.json"))
            assertTrue(Files.isRegularFile(home.resolve("config").resolve(name)), name);
        BufferedImage image = ImageIO.read(shot.toFile());
        assertEquals(980, image.getWidth());
        assertEquals(640, image.getHeight());

        // A second start reads the edited branding and copies nothing over it.
        write(home.resolve("config/branding.json"), "{\"name\": \"Oak\", \"dataFolder\": \"" + folder + "\"}");
        // Deleting news.json checks that a second start copies nothing, not even a missing
        // default.
        Files.delete(home.resolve("config/news.json"));
        LauncherFrame frame = start();
        assertEquals("Oak Launcher", frame.getTitle());
        assertFalse(Files.exists(home.resolve("config/news.json")));
    }

    @Test
    void javaDetectionShowsSetUpJavaWhenNoJavaFits() throws Exception {
        // minJava 99 is above any installed Java, so the first client, which is selected at start,
        // cannot run.
        config("", "{\"clients\": [{\"name\": \"Future\", \"jar\": \"game.jar\", \"minJava\": 99},"
                + " {\"name\": \"Today\", \"jar\": \"game.jar\"}]}");
        LauncherFrame frame = start();
        JButton setUp = edt(() -> button(frame, "Set up Java"));
        assertTrue(edt(setUp::isVisible));
        assertEquals("This client needs Java 99+. Open settings and choose a matching Java.", status(frame));
        HeroPanel hero = edt(() -> all(frame, HeroPanel.class).get(0));
        // The play button, the Set up Java button and the status text must each keep clear of the
        // other two.
        assertTrue(edt(() -> apart(hero, "play", "setUpJava") && apart(hero, "play", "status") && apart(hero, "setUpJava", "status")));
        // The Down key moves the selection to Today, which has no minJava.
        key(frame, KeyEvent.VK_DOWN);
        await(() -> !setUp.isVisible() && status(frame).isEmpty(), "a fitting Java for Today");
        // With a usable Java the repair button takes the place of Set up Java in the layout.
        assertTrue(edt(() -> apart(hero, "play", "repair") && apart(hero, "repair", "status")));
    }

    @Test
    void playDownloadsChecksAndStartsTheClientWithTheWorld() throws Exception {
        byte[] jar = Files.readAllBytes(gameJar());
        String url = serve("/game.jar", jar);
        // The world's host and port with worldArgs "host-port" become the client's arguments,
        // which GameStub prints to its log.
        config("", "{\"worlds\": [{\"name\": \"Classic\", \"host\": \"localhost\", \"port\": 43594}],"
                + " \"clients\": [{\"id\": \"dl\", \"name\": \"Fetched\", \"url\": \"" + url + "\", \"sha256\": \""
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar)).toUpperCase()
                + "\", \"worldArgs\": \"host-port\"}]}");
        LauncherFrame frame = start();
        // On the main screen the default button is Play, as the title-bar test also checks.
        run(() -> frame.getRootPane().getDefaultButton().doClick());
        await(() -> status(frame).equals("Started Fetched."), "the start");
        assertTrue(Files.isRegularFile(data.resolve("cache/dl/game.jar")));
        Path log = data.resolve("logs/dl.log");
        // The client runs as a separate process, so its output reaches the log some time after the
        // status changes.
        awaitFile(log, "args=localhost 43594");
        // The log holds a "--- " line besides GameStub's own output.
        assertTrue(Files.readString(log).contains("--- "));
    }

    @Test
    void repairFetchesTheClientWithoutStartingIt() throws Exception {
        String url = serve("/game.jar", Files.readAllBytes(gameJar()));
        config("", "{\"clients\": [{\"id\": \"dl\", \"name\": \"Fetched\", \"url\": \"" + url + "\"}]}");
        LauncherFrame frame = start();
        run(() -> button(frame, "Repair").doClick());
        await(() -> status(frame).equals("Fetched is ready."), "the repair");
        assertTrue(Files.isRegularFile(data.resolve("cache/dl/game.jar")));
        // Repair only downloads, so no client log folder is ever created.
        assertFalse(Files.exists(data.resolve("logs")));
    }

    @Test
    void chosenClientAndWorldAreRememberedAndDoubleClickPlays() throws Exception {
        config("", "{\"worlds\": [{\"name\": \"Classic\"}, {\"name\": \"Creative\"}],"
                + " \"clients\": [{\"name\": \"One\", \"jar\": \"game.jar\"}, {\"name\": \"Two\", \"jar\": \"missing.jar\"}]}");
        LauncherFrame frame = start();
        key(frame, KeyEvent.VK_DOWN);
        // Ids come from the lower-cased names, so "Two" is "two".
        assertEquals("two", edt(() -> frame.selected().id));
        key(frame, KeyEvent.VK_UP);
        assertEquals("one", edt(() -> frame.selected().id));
        // Two presses give click counts 1 and then 2, so the second press is a double click on
        // Two.
        press(find(frame, "ClientNav", "Two"), 2);
        press(find(frame, "WorldRow", "Creative"), 1);
        // The file is read straight after the presses, so the choice must be saved when it is
        // made, not on exit.
        String settings = Files.readString(data.resolve("settings.json"));
        assertTrue(settings.contains("\"lastClientId\": \"two\"") && settings.contains("\"lastWorldId\": \"creative\""));
        // Two points at missing.jar, so the double click's play ends with a missing-file message.
        await(() -> status(frame).startsWith("Client file not found"), "the double-click play");

        run(frame::dispose);
        // A new window from the same home must restore both saved choices.
        LauncherFrame again = start();
        assertEquals("two", edt(() -> again.selected().id));
        assertEquals("creative", edt(() -> again.selectedWorld().id));
    }

    @Test
    void addAClientRefusesBlanksThenSavesAndShowsIt() throws Exception {
        config("", "{}");
        LauncherFrame frame = start();
        run(() -> button(frame.getContentPane(), "Add client").doClick());
        JButton add = edt(() -> frame.getRootPane().getDefaultButton());
        List<JTextField> fields = edt(() -> all(frame.getGlassPane(), JTextField.class));
        run(add::doClick);
        // An empty form fails on the name before any other check.
        assertTrue(edt(() -> label(frame, "Name is required.")));
        run(() -> fields.get(0).setText("My Client"));
        run(add::doClick);
        assertTrue(edt(() -> label(frame, "Add a jar, a download URL, or a bootstrap file.")));
        // Index 2 is the jar path and index 7 the field whose value shows up as the
        // "--jav_config=" argument; both positions depend on the order of the form's fields.
        run(() -> { fields.get(2).setText(home.resolve("game.jar").toString()); fields.get(7).setText("http://localhost/jav"); });
        run(add::doClick);
        assertFalse(edt(() -> frame.getGlassPane().isVisible()));
        assertEquals("Added My Client.", status(frame));
        String saved = Files.readString(data.resolve("clients.json"));
        assertTrue(saved.contains("\"name\": \"My Client\"") && saved.contains("\"--jav_config=\""));
        // userAdded is transient, so it never reaches the saved JSON.
        assertFalse(saved.contains("userAdded"));

        run(frame::dispose);
        LauncherFrame again = start();
        // "My Client" becomes the id "my-client" and is selected after the restart.
        assertEquals("my-client", edt(() -> again.selected().id));
        find(again, "ClientNav", "My Client");
    }

    @Test
    void removeAndConfirmDeletesAnAddedClient() throws Exception {
        config("", "{\"clients\": [{\"name\": \"Shipped\", \"jar\": \"game.jar\"}]}");
        // Clients in the data folder's clients.json are the ones a player added; the one in
        // home/config is shipped.
        write(data.resolve("clients.json"), "{\"clients\": [{\"name\": \"Mine\", \"jar\": \"mine.jar\"}]}");
        LauncherFrame frame = start();
        JComponent nav = find(frame, "ClientNav", "Mine");
        run(() -> {
            nav.dispatchEvent(new MouseEvent(nav, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
            // The hover, followed by a paint, is what the test relies on to fill in the row's
            // removeBox before reading it.
            nav.paint(new BufferedImage(nav.getWidth(), nav.getHeight(), BufferedImage.TYPE_INT_ARGB).createGraphics());
        });
        Rectangle box = (Rectangle) edt(() -> field(nav, "removeBox"));
        run(() -> {
            // The first press on the remove box arms it and the second confirms the removal.
            for (int i = 0; i < 2; i++)
                nav.dispatchEvent(new MouseEvent(nav, MouseEvent.MOUSE_PRESSED, 0, 0,
                        (int) box.getCenterX(), (int) box.getCenterY(), 1, false, MouseEvent.BUTTON1));
        });
        assertFalse(Files.readString(data.resolve("clients.json")).contains("Mine"));
        // Only the shipped client is left in the rail.
        assertEquals(List.of("Shipped"), edt(() -> names(frame, "ClientNav")));
    }

    @Test
    void settingsSaveWritesTheSettingsFile() throws Exception {
        config("", "{\"clients\": [{\"name\": \"One\", \"jar\": \"game.jar\"}]}");
        LauncherFrame frame = start();
        // A save leaves an automatic Java path automatic, though a Java was detected.
        run(() -> { button(frame.getContentPane(), "Settings").doClick(); frame.getRootPane().getDefaultButton().doClick(); });
        assertTrue(Files.readString(data.resolve("settings.json")).contains("\"javaPath\": \"\""));
        run(() -> button(frame.getContentPane(), "Settings").doClick());
        run(() -> {
            button(frame.getGlassPane(), "2048 MB").doClick();
            // A typed path followed by Automatic must clear back to "", which the saved file
            // checks.
            all(frame.getGlassPane(), JTextField.class).get(0).setText("/opt/java/bin/java");
            button(frame.getGlassPane(), "Automatic").doClick();
            // Surrounding spaces are trimmed before saving, giving "--fps 60".
            all(frame.getGlassPane(), JTextField.class).get(1).setText(" --fps 60 ");
            button(frame.getGlassPane(), "Close the launcher after the client starts").doClick();
            frame.getRootPane().getDefaultButton().doClick();
        });
        assertFalse(edt(() -> frame.getGlassPane().isVisible()));
        String saved = Files.readString(data.resolve("settings.json"));
        for (String value : List.of("\"memoryMb\": 2048", "\"javaPath\": \"\"", "\"extraArgs\": \"--fps 60\"", "\"closeOnLaunch\": true"))
            assertTrue(saved.contains(value), value);
    }

    @Test
    void settingsToolsOpenLogsCopyDiagnosticsAndClearTheCache() throws Exception {
        config("", "{\"clients\": [{\"name\": \"One\", \"jar\": \"game.jar\"}]}");
        write(data.resolve("cache/one/old.jar"), "old");
        LauncherFrame frame = start();
        run(() -> button(frame.getContentPane(), "Settings").doClick());
        run(() -> button(frame.getGlassPane(), "Open logs").doClick());
        assertTrue(Files.isDirectory(data.resolve("logs")));
        run(() -> button(frame.getGlassPane(), "Copy diagnostics").doClick());
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        // The diagnostics text contains the launcher version and the selected client's name.
        assertTrue(copied.contains("Launcher 1.0.0") && copied.contains("Client One"), copied);
        JButton clear = edt(() -> button(frame.getGlassPane(), "Clear cache"));
        run(clear::doClick);
        // The first click only changes the button to Confirm; the cache stays until the second
        // click.
        assertEquals("Confirm", edt(clear::getText));
        assertTrue(Files.exists(data.resolve("cache")));
        run(clear::doClick);
        assertFalse(Files.exists(data.resolve("cache")));
        assertEquals("Cache cleared.", status(frame));
    }

    @Test
    void updateCheckOffersANewerVersionInTheTitleBar() throws Exception {
        // The URL "bad url" cannot be opened, so the error from the browser call shows where it
        // went.
        String url = serve("/update.json", "{\"version\": \"9.0.0\", \"url\": \"bad url\"}".getBytes(StandardCharsets.UTF_8));
        config(", \"updateUrl\": \"" + url + "\"", "{}");
        LauncherFrame frame = start();
        TitleBar bar = edt(() -> all(frame, TitleBar.class).get(0));
        await(() -> "Update 9.0.0".equals(field(bar, "update")), "the update offer");
        // A release at (30, 28) lands on the update offer in the title bar.
        run(() -> bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_RELEASED, 0, 0, 30, 28, 1, false, MouseEvent.BUTTON1)));
        // The offer's URL reaches the browser call, made https: a URL with a space fails there.
        assertTrue(status(frame).contains("https://bad url") || !Desktop.isDesktopSupported(), status(frame));
    }

    @Test
    void newsFeedReplacesTheBundledNews() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/news.json", exchange -> {
            // The handler waits on the latch, holding the feed back until the bundled news has
            // been checked.
            try { release.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            byte[] body = "{\"items\": [{\"title\": \"Remote\", \"body\": \"From the feed\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        config(", \"newsUrl\": \"http://localhost:" + web.getAddress().getPort() + "/news.json\"", "{}");
        // The item titled with only a space is dropped, so only Bundled is listed.
        write(home.resolve("config/news.json"), "{\"items\": [{\"title\": \"Bundled\"}, {\"title\": \" \"}]}");
        LauncherFrame frame = start();
        assertEquals(List.of("Bundled"), edt(() -> newsTitles(frame)));
        release.countDown();
        // Once the feed answers, its items replace the bundled ones instead of adding to them.
        await(() -> newsTitles(frame).equals(List.of("Remote")), "the remote news");
    }

    @Test
    void playerCountsShowInTheHeroAndOnEachWorld() throws Exception {
        String url = serve("/players.json", "{\"online\": 14, \"worlds\": {\"Classic\": 8, \"Creative\": 6}}".getBytes(StandardCharsets.UTF_8));
        config(", \"playersUrl\": \"" + url + "\"", "{\"worlds\": [{\"name\": \"Classic\"}, {\"name\": \"Creative\"}]}");
        LauncherFrame frame = start();
        HeroPanel hero = edt(() -> all(frame, HeroPanel.class).get(0));
        // The total comes from "online" and each world's count from the worlds map, matched by
        // world name.
        await(() -> "14 online".equals(text(field(hero, "online"))), "the total");
        Object classic = field(find(frame, "WorldRow", "Classic"), "count");
        Object creative = field(find(frame, "WorldRow", "Creative"), "count");
        assertEquals(8, classic);
        assertEquals(6, creative);
    }

    @Test
    void brandingLinksInTheRailGoToTheBrowser() throws Exception {
        config(", \"links\": [{\"label\": \"Forum\", \"url\": \"bad url\"}]", "{}");
        LauncherFrame frame = start();
        run(() -> button(frame, "Forum").doClick());
        // The rail link goes to the browser with an https URL, checked the same way as the update
        // offer.
        assertTrue(status(frame).contains("https://bad url") || !Desktop.isDesktopSupported(), status(frame));
    }

    @Test
    void windowTitleBarMovesMinimisesClosesAndKeysWork() throws Exception {
        config("", "{}");
        LauncherFrame frame = start();
        TitleBar bar = edt(() -> all(frame, TitleBar.class).get(0));
        Point before = edt(frame::getLocation);
        AtomicBoolean closing = new AtomicBoolean();
        run(() -> {
            // DO_NOTHING_ON_CLOSE keeps the close button from disposing the window while the
            // listener records that it fired.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent event) { closing.set(true); }
            });
            // A press at (300, 20) and a drag to (330, 25) must move the window by (30, 5).
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, 0, 0, 300, 20, 1, false, MouseEvent.BUTTON1));
            bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_DRAGGED, 0, 0, 330, 25, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(new Point(before.x + 30, before.y + 5), edt(frame::getLocation));
        // A release 60 pixels from the right edge hits minimise and one 10 pixels from it hits
        // close; both positions follow the title bar's layout.
        run(() -> bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_RELEASED, 0, 0, bar.getWidth() - 60, 20, 1, false, MouseEvent.BUTTON1)));
        int state = edt(frame::getState);
        assertEquals(Frame.ICONIFIED, state);
        run(() -> frame.setState(Frame.NORMAL));
        run(() -> bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_RELEASED, 0, 0, bar.getWidth() - 10, 20, 1, false, MouseEvent.BUTTON1)));
        assertTrue(closing.get());

        assertEquals("Play", edt(() -> frame.getRootPane().getDefaultButton().getText()));
        run(() -> button(frame.getContentPane(), "Settings").doClick());
        assertEquals("Save", edt(() -> frame.getRootPane().getDefaultButton().getText()));
        // Escape closes the settings overlay and gives the default button back to Play.
        key(frame, KeyEvent.VK_ESCAPE);
        assertFalse(edt(() -> frame.getGlassPane().isVisible()));
        assertEquals("Play", edt(() -> frame.getRootPane().getDefaultButton().getText()));
    }

    // ---- the install, the web and the window, driven as a player would

    private void config(String brandingFields, String clients) throws IOException {
        write(home.resolve("config/branding.json"),
                "{\"name\": \"Test Server\", \"dataFolder\": \"" + folder + "\"" + brandingFields + "}");
        write(home.resolve("config/clients.json"), clients);
        // Each configured test also gets game.jar, the jar named by its clients.
        gameJar();
    }

    /** A jar holding GameStub as its main class, in the install folder as game.jar. */
    private Path gameJar() throws IOException {
        Path jar = home.resolve("game.jar");
        // The jar is built once per home and then reused.
        if (Files.exists(jar)) return jar;
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, GameStub.class.getName());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("launcher/GameStub.class"));
            // The class bytes come from the test class path, so the jar runs GameStub exactly as
            // compiled.
            out.write(GameStub.class.getResourceAsStream("GameStub.class").readAllBytes());
        }
        return jar;
    }

    private String serve(String path, byte[] body) throws IOException {
        if (web == null) {
            // Port 0 lets the system pick a free port; one server then handles every path a test
            // serves.
            web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            web.start();
        }
        // Each path answers every request with status 200 and the same fixed body.
        web.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://localhost:" + web.getAddress().getPort() + path;
    }

    private LauncherFrame start() throws Exception {
        App.main(new String[] {"--home", home.toString()});
        LauncherFrame[] found = new LauncherFrame[1];
        await(() -> {
            for (Frame frame : Frame.getFrames())
                if (frame instanceof LauncherFrame launcher && frame.isShowing()) found[0] = launcher;
            return found[0] != null;
        }, "the launcher window");
        // The start-up Java scan ends by refreshing the hero; the tests act after it.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("java-scan")), "the Java scan");
        return found[0];
    }

    private static void write(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    private static void awaitFile(Path path, String text) throws Exception {
        // File contents are polled every 100 ms for up to 20 seconds, since the client writes them
        // from its own process.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
            if (Files.exists(path) && Files.readString(path).contains(text)) return;
        throw new AssertionError(path + " never held " + text);
    }

    private static void await(Callable<Boolean> condition, String what) throws Exception {
        // The condition runs on the event thread every 50 ms for up to 20 seconds, so it sees
        // Swing state safely.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (edt(condition)) return;
        throw new AssertionError("Timed out waiting for " + what);
    }

    private static <T> T edt(Callable<T> call) throws Exception {
        // On the event thread invokeAndWait would throw, so the call then runs directly.
        if (SwingUtilities.isEventDispatchThread()) return call.call();
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try { result[0] = call.call(); } catch (Exception e) { error[0] = e; }
        });
        // An exception from the call is rethrown on the test thread rather than being lost inside
        // the event thread.
        if (error[0] != null) throw error[0];
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    private static void run(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    private static void key(LauncherFrame frame, int code) throws Exception {
        run(() -> {
            JRootPane root = frame.getRootPane();
            // The key is looked up in the root pane's window-wide bindings and its action is run
            // directly, so the test needs no keyboard focus.
            Object name = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(code, 0));
            root.getActionMap().get(name).actionPerformed(null);
        });
    }

    private static void press(JComponent target, int clicks) throws Exception {
        run(() -> {
            // The click count rises with each press, so clicks = 2 sends a single press and then a
            // double press.
            for (int count = 1; count <= clicks; count++)
                target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, count, false, MouseEvent.BUTTON1));
        });
    }

    private static String status(LauncherFrame frame) throws Exception {
        // The status is the hero's private status text area, read through reflection.
        return edt(() -> ((JTextArea) field(all(frame, HeroPanel.class).get(0), "status")).getText());
    }

    /** Whether two of the hero's parts are laid out without overlapping. */
    private static boolean apart(HeroPanel hero, String one, String other) {
        return !((Component) field(hero, one)).getBounds().intersects(((Component) field(hero, other)).getBounds());
    }

    private static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The search is depth-first and includes the root itself, so results follow the component
        // tree's order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container container)
            for (Component child : container.getComponents()) found.addAll(all(child, type));
        return found;
    }

    private static JButton button(Component root, String text) {
        // The first button with exactly this text wins, and a missing button fails the test.
        return all(root, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("No button " + text));
    }

    private static boolean label(LauncherFrame frame, String text) {
        // Only the glass pane is searched, where dialog labels such as form errors appear.
        return all(frame.getGlassPane(), JLabel.class).stream().anyMatch(l -> text.equals(l.getText()));
    }

    /** Rail rows (ClientNav) and world rows (WorldRow) by the name of their client or world. */
    private static JComponent find(LauncherFrame frame, String kind, String name) throws Exception {
        return edt(() -> parts(frame, kind).stream().filter(c -> name.equals(rowName(c))).findFirst()
                .orElseThrow(() -> new AssertionError("No " + kind + " " + name)));
    }

    private static List<String> names(LauncherFrame frame, String kind) {
        return parts(frame, kind).stream().map(JobsTest::rowName).toList();
    }

    private static String rowName(JComponent row) {
        // A ClientNav holds its definition in "client" and every other row in "world"; both have a
        // "name".
        Object def = field(row, row.getClass().getSimpleName().equals("ClientNav") ? "client" : "world");
        return (String) field(def, "name");
    }

    private static List<String> newsTitles(LauncherFrame frame) {
        // A card's title is its first LineLabel.
        return parts(frame, "NewsCard").stream().map(card -> text(parts(card, "LineLabel").get(0))).toList();
    }

    /** The package-private parts of the window (rows, cards, labels) by their class name. */
    private static List<JComponent> parts(Component root, String kind) {
        // Matching on the simple class name reaches classes the test cannot refer to by type.
        return all(root, JComponent.class).stream().filter(c -> c.getClass().getSimpleName().equals(kind)).toList();
    }

    private static String text(Object lineLabel) {
        return (String) field(lineLabel, "text");
    }

    private static Object field(Object target, String name) {
        // The walk goes up the superclass chain, so fields declared in a parent class are found
        // too.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No field " + name);
    }
}
