/*
 * Starts the launcher's Swing window, loads install configuration and branding, and carries out
 * the window's user actions. Startup runs on the event thread: it finds the install root, loads
 * config, builds theme, logo and background, shows the frame, then starts daemon threads for the
 * Java scan, player-count polling, the update check and news. Play and repair share one worker
 * path guarded by the busy flag: config is reloaded, a Java runtime is chosen, the client is
 * resolved with progress sent back through invokeLater, and a launch spawns a process whose output
 * is appended to a per-client log. Background threads reach the frame only through invokeLater.
 * With --screenshot the window is rendered to a PNG after a delay and the program exits.
 */
package launcher;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import launcher.config.Branding;
import launcher.config.ClientDef;
import launcher.config.ConfigStore;
import launcher.config.Install;
import launcher.config.NewsFeed;
import launcher.config.Settings;
import launcher.config.WorldDef;
import launcher.launch.ClientResolver;
import launcher.launch.Downloader;
import launcher.launch.JavaRuntime;
import launcher.launch.LaunchCommand;
import launcher.launch.Players;
import launcher.launch.UpdateCheck;
import launcher.ui.HeroPanel;
import launcher.ui.LauncherFrame;
import launcher.ui.Theme;
import launcher.ui.Ui;

public final class App {
  public static final String VERSION = "1.0.0";

  /**
   * Output PNG path from --screenshot; null means a normal interactive run with no timed capture.
   */
  private final Path screenshot;
  /**
   * Install root from --home; null lets Install.locate pick the root.
   */
  private final Path home;
  /**
   * Shared by the scan thread, the launch worker and javaFor on the event thread; javaFor reports
   * a missing runtime until ready() is true.
   */
  private final JavaRuntime javas = new JavaRuntime();

  private LauncherFrame frame;
  /**
   * Replaced by a fresh load on each play or repair; other actions change its settings and user
   * client list in place.
   */
  private ConfigStore.Loaded loaded;
  /**
   * Set when a play or repair starts and cleared only inside finish, so further clicks are ignored
   * until the worker reports back.
   */
  private volatile boolean busy;
  private Thread worker, poller;

  private App(String[] args) {
    Path shot = null, override = null;
    // A flag is taken only when a value follows it, and the index skips past that value, so
    // "--home dir --screenshot out.png" sets both; unknown arguments are ignored and a repeated
    // flag keeps its last value.
    for (int i = 0; i < args.length; i++)
      if ("--screenshot".equals(args[i]) && i + 1 < args.length) shot = Path.of(args[++i]);
      else if ("--home".equals(args[i]) && i + 1 < args.length) override = Path.of(args[++i]);
    this.screenshot = shot;
    this.home = override;
  }

  public static void main(String[] args) {
    // Set before any Swing work is queued so text rendering picks up anti-aliasing.
    System.setProperty("awt.useSystemAAFontSettings", "on");
    System.setProperty("swing.aatext", "true");
    SwingUtilities.invokeLater(() -> {
      try {
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        new App(args).start();
      } catch (Exception e) {
        e.printStackTrace();
        // Arguments are checked directly because the failure may come before the App exists; in
        // screenshot mode no dialog is shown, so the process can exit without user input.
        boolean shot = Arrays.asList(args).contains("--screenshot");
        if (!shot) JOptionPane.showMessageDialog(null, message(e), "Launcher", JOptionPane.ERROR_MESSAGE);
        System.exit(1);
      }
    });
  }

  private void start() throws Exception {
    Path root = home == null ? Install.locate() : home.toAbsolutePath().normalize();
    // Must run before load so a fresh install has a config to read.
    Install.ensureConfig(root);
    loaded = ConfigStore.load(root);
    Theme theme = new Theme(loaded.branding());
    BufferedImage logo = readImage(Install.resolve(root, loaded.configDir(), loaded.branding().logo));
    // Falls back to a generated 128-pixel letter tile when the logo is missing or unreadable; the
    // background may stay null.
    if (logo == null) logo = monogram(loaded.branding(), theme, 128);
    BufferedImage background = readImage(Install.resolve(root, loaded.configDir(), loaded.branding().backgroundImage));
    frame = new LauncherFrame(loaded, theme, logo, background, new Actions());
    frame.setVisible(true);
    scanJava();
    loadRemote();
    if (screenshot != null) {
      // One-shot delay of 2200 ms gives the background threads time to fill the window before it
      // is captured.
      javax.swing.Timer timer = new javax.swing.Timer(2200, event -> capture());
      timer.setRepeats(false);
      timer.start();
    }
  }

  private void scanJava() {
    // Scans off the event thread, honoring the configured Java path, then refreshes the frame's
    // Java display on the event thread.
    Thread scan = new Thread(() -> {
      javas.scan(loaded.installDir(), loaded.settings().javaPath);
      SwingUtilities.invokeLater(() -> { if (frame != null) frame.refreshJava(); });
    }, "java-scan");
    scan.setDaemon(true);
    scan.start();
  }

  private void loadRemote() {
    Branding branding = loaded.branding();
    if (branding.playersUrl != null && !branding.playersUrl.isBlank()) {
      // Runs only when a players URL is configured, fetching every 20 seconds; an interrupt during
      // the sleep ends the loop.
      poller = new Thread(() -> {
        while (!Thread.currentThread().isInterrupted()) {
          Players population = Players.fetch(branding.playersUrl);
          SwingUtilities.invokeLater(() -> frame.setPopulation(population));
          try { Thread.sleep(20000); } catch (InterruptedException e) { return; }
        }
      }, "players");
      poller.setDaemon(true);
      poller.start();
    }
    // Update check and news run once in one thread; news is skipped without a URL, any news
    // failure is ignored, and an empty feed leaves the frame's news untouched.
    Thread remote = new Thread(() -> {
      UpdateCheck.Offer offer = UpdateCheck.fetch(branding.updateUrl, branding.displayVersion(VERSION));
      if (offer != null) SwingUtilities.invokeLater(() ->
          frame.setUpdate("Update " + offer.version(), () -> browse(offer.url())));
      if (branding.newsUrl == null || branding.newsUrl.isBlank()) return;
      try {
        NewsFeed feed = Downloader.json(branding.newsUrl, NewsFeed.class);
        if (feed == null) return;
        feed.normalize();
        if (!feed.items.isEmpty()) SwingUtilities.invokeLater(() -> frame.setNews(feed.items));
      } catch (Exception ignored) {}
    }, "remote");
    remote.setDaemon(true);
    remote.start();
  }

  private void play(ClientDef client, WorldDef world) { launch(client, world, false); }
  /**
   * Repair uses the world currently selected in the frame and forces the client check.
   */
  private void repair(ClientDef client) { launch(client, frame.selectedWorld(), true); }

  private void launch(ClientDef client, WorldDef world, boolean force) {
    if (busy) return;
    try {
      // Reloads config so on-disk edits made since startup take effect; if this fails, the
      // previous config and the passed client and world are used.
      loaded = ConfigStore.load(loaded.installDir());
      frame.setClients(loaded.allClients());
      // The frame's current selection wins over the arguments.
      if (frame.selected() != null) client = frame.selected();
      if (frame.selectedWorld() != null) world = frame.selectedWorld();
    } catch (Exception ignored) {}

    // Copied into final locals so the worker lambda can capture them.
    final ClientDef launching = client;
    final WorldDef launchingWorld = world;
    busy = true;
    frame.setBusy(true);
    frame.setStatus(force ? "Checking " + client.name + "…" : "Starting " + client.name + "…", HeroPanel.Tone.BUSY);
    worker = new Thread(() -> {
      try {
        // Scans synchronously if the startup scan has not finished, so javaFor does not return its
        // placeholder missing result.
        if (!javas.ready()) javas.scan(loaded.installDir(), loaded.settings().javaPath);
        JavaRuntime.Info runtime = javaFor(launching);
        // A runtime that was not found becomes an IOException whose text is shown as the error
        // status by the catch below.
        if (!runtime.found) throw new IOException(runtime.problem);
        ClientResolver.Resolved resolved = ClientResolver.resolve(loaded.installDir(), loaded.configDir(), loaded.dataDir(), launching,
            (text, fraction) -> SwingUtilities.invokeLater(() -> {
              frame.setStatus(text, HeroPanel.Tone.BUSY);
              frame.setProgress(fraction);
            }), force);
        // Repair stops after resolving and never starts the client.
        if (force) {
          finish(resolved.note() == null ? launching.name + " is ready." : resolved.note(), HeroPanel.Tone.OK, false);
          return;
        }
        LaunchCommand.Request request = new LaunchCommand.Request();
        request.javaExe = runtime.executable;
        request.javaMajor = runtime.major;
        request.memoryMb = launching.memoryOr(loaded.settings().memoryMb);
        request.client = launching;
        request.world = launchingWorld;
        request.jar = resolved.jar();
        request.bootstrapJvm = resolved.bootstrapJvm();
        request.extraArgs = loaded.settings().extraArgs;
        List<String> command = LaunchCommand.build(request);
        // The per-client log is named from the sanitized id, for example id "a b" gives "a_b.log".
        Path log = loaded.dataDir().resolve("logs").resolve(safe(launching.id) + ".log");
        Files.createDirectories(log.getParent());
        // A timestamped header and the full command are appended before the process output, so
        // each run is separated in the log.
        Files.writeString(log, System.lineSeparator() + "--- " + Instant.now() + " ---" + System.lineSeparator()
            + String.join(" ", command) + System.lineSeparator(),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(Install.workingDirectory(loaded.installDir(), loaded.dataDir(), launching).toFile());
        builder.redirectErrorStream(true);
        // Standard error is merged into standard output and both are appended to the same
        // per-client log.
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()));
        // The process is not waited on; the launcher reports success once it has started.
        builder.start();
        logLine("Started " + launching.name);
        String status = resolved.note() == null ? "Started " + launching.name + "." : resolved.note();
        // Exits the launcher afterwards only when closeOnLaunch is set.
        finish(status, HeroPanel.Tone.OK, loaded.settings().closeOnLaunch);
      } catch (Exception e) {
        // An interrupted worker ends silently without logging or touching the status.
        if (Thread.currentThread().isInterrupted()) return;
        logLine(message(e));
        finish(message(e), HeroPanel.Tone.ERROR, false);
      }
    }, force ? "repair" : "launch");
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Always runs on the event thread; it clears busy, resets progress to -1, shows the message, and
   * with exit set disposes the frame and ends with status 0.
   */
  private void finish(String text, HeroPanel.Tone tone, boolean exit) {
    SwingUtilities.invokeLater(() -> {
      busy = false;
      frame.setBusy(false);
      frame.setProgress(-1);
      frame.setStatus(text, tone);
      if (exit) { frame.dispose(); System.exit(0); }
    });
  }

  private JavaRuntime.Info javaFor(ClientDef client) {
    if (!javas.ready()) return JavaRuntime.Info.missing("Checking Java…");
    String pinned = client.java;
    // A pinned Java path is resolved against the install and config dirs when possible, otherwise
    // passed on as written; choose then weighs it, the global Java path setting and the client's
    // min and max versions.
    if (pinned != null && !pinned.isBlank()) {
      Path path = Install.resolve(loaded.installDir(), loaded.configDir(), pinned);
      pinned = path == null ? pinned : path.toString();
    }
    return javas.choose(pinned, loaded.settings().javaPath, client.minJava, client.maxJava);
  }

  private void browse(String url) {
    if (url == null || url.isBlank()) return;
    String target = url.startsWith("http://") || url.startsWith("https://") ? url : "https://" + url;
    try {
      Desktop.getDesktop().browse(URI.create(target));
    } catch (Exception e) {
      frame.setStatus(message(e), HeroPanel.Tone.ERROR);
    }
  }

  private void open(Path path) {
    try {
      // The directory is created first so opening a folder that does not exist yet still works.
      Files.createDirectories(path);
      Desktop.getDesktop().open(path.toFile());
    } catch (Exception e) {
      // On failure the status shows only the path, not the exception text.
      frame.setStatus(path.toString(), HeroPanel.Tone.ERROR);
    }
  }

  private void addClient(ClientDef client) {
    try {
      List<ClientDef> users = new ArrayList<>(loaded.userClients());
      String id = client.id;
      // Suffixes start at 2, so a clashing id "mod" becomes "mod-2", then "mod-3"; the id is
      // changed on the passed object itself.
      int number = 2;
      // Append a numeric suffix until the id no longer clashes with an existing client.
      while (contains(loaded.allClients(), client.id) || contains(users, client.id)) client.id = id + "-" + number++;
      users.add(client);
      // Saved before the in-memory list is replaced, so a failed save leaves the loaded list
      // unchanged.
      ConfigStore.saveUserClients(loaded.dataDir(), users);
      loaded.userClients().clear();
      loaded.userClients().addAll(users);
      frame.setClients(loaded.allClients());
      frame.setStatus("Added " + client.name + ".", HeroPanel.Tone.OK);
    } catch (Exception e) {
      frame.setStatus(message(e), HeroPanel.Tone.ERROR);
    }
  }

  private void removeClient(ClientDef client) {
    // Only clients the user added can be removed; every entry with the same id is dropped.
    if (!client.userAdded) return;
    try {
      List<ClientDef> users = new ArrayList<>(loaded.userClients());
      users.removeIf(item -> item.id.equals(client.id));
      ConfigStore.saveUserClients(loaded.dataDir(), users);
      loaded.userClients().clear();
      loaded.userClients().addAll(users);
      frame.setClients(loaded.allClients());
    } catch (Exception e) {
      frame.setStatus(message(e), HeroPanel.Tone.ERROR);
    }
  }

  private void saveSettings(Settings settings) {
    try {
      // Normalized before saving; Java is rescanned afterwards so a changed Java path is picked
      // up.
      settings.normalize();
      ConfigStore.saveSettings(loaded.dataDir(), settings);
      scanJava();
    } catch (Exception e) {
      frame.setStatus(message(e), HeroPanel.Tone.ERROR);
    }
  }

  private void clearCache() {
    try {
      Path cache = loaded.dataDir().resolve("cache");
      if (Files.isDirectory(cache)) try (var stream = Files.walk(cache)) {
        // Reverse path order deletes children before their parents, including the cache folder
        // itself; a single failed delete is skipped.
        stream.sorted(Comparator.reverseOrder()).forEach(path -> { try { Files.deleteIfExists(path); } catch (Exception ignored) {} });
      }
      frame.setStatus("Cache cleared.", HeroPanel.Tone.OK);
    } catch (Exception e) {
      frame.setStatus(message(e), HeroPanel.Tone.ERROR);
    }
  }

  private String diagnostics() {
    ClientDef client = frame.selected();
    WorldDef world = frame.selectedWorld();
    // While the Java scan is still running, javaFor reports a missing runtime, so the line shows
    // that placeholder state.
    JavaRuntime.Info runtime = client == null ? null : javaFor(client);
    return String.join(System.lineSeparator(),
        "Launcher " + loaded.branding().displayVersion(VERSION),
        "Server " + loaded.branding().name,
        "Java " + (runtime == null ? "unknown" : runtime.label() + " " + runtime.executable),
        "Client " + (client == null ? "none" : client.name + " " + client.revisionLabel()),
        "World " + (world == null ? "none" : world.name + (world.publicAddress().isBlank() ? "" : " " + world.publicAddress())),
        "Install " + loaded.installDir(), "Config " + loaded.configDir(), "Data " + loaded.dataDir());
  }

  /**
   * Selections are saved immediately and any save failure is ignored.
   */
  private void selectClient(ClientDef client) { loaded.settings().lastClientId = client.id; persistQuiet(); }
  private void selectWorld(WorldDef world) { loaded.settings().lastWorldId = world.id; persistQuiet(); }

  private void persistQuiet() {
    try { ConfigStore.saveSettings(loaded.dataDir(), loaded.settings()); } catch (Exception ignored) {}
  }

  private void capture() {
    try {
      if (screenshot.getParent() != null) Files.createDirectories(screenshot.getParent());
      // Paints the whole frame into an opaque RGB image of the frame's current size.
      BufferedImage image = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      frame.paintAll(g);
      g.dispose();
      ImageIO.write(image, "png", screenshot.toFile());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // The frame is disposed and the process exits with status 0 even when the capture failed.
      frame.dispose();
      System.exit(0);
    }
  }

  private void logLine(String line) {
    try {
      // Launcher-wide log kept beside the per-client logs; write failures are ignored.
      Path log = loaded.dataDir().resolve("launcher.log");
      Files.createDirectories(log.getParent());
      Files.writeString(log, Instant.now() + " " + line + System.lineSeparator(),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (Exception ignored) {}
  }

  private static boolean contains(List<ClientDef> clients, String id) {
    for (ClientDef client : clients) if (client.id.equals(id)) return true;
    return false;
  }

  private static String safe(String id) {
    // Blank or null ids become "client"; any character outside letters, digits, dot, underscore
    // and hyphen becomes "_", so "my client/1" gives "my_client_1".
    return (id == null || id.isBlank() ? "client" : id).replaceAll("[^a-zA-Z0-9._-]", "_");
  }

  private static String message(Throwable error) {
    String message = error.getMessage();
    // Exceptions without a useful message fall back to toString, which includes the class name.
    return message == null || message.isBlank() ? error.toString() : message;
  }

  private static BufferedImage readImage(Path path) {
    // Returns null for a null path, a missing or non-regular file, or any read error; ImageIO.read
    // also yields null for formats it cannot decode.
    if (path == null || !Files.isRegularFile(path)) return null;
    try (InputStream input = Files.newInputStream(path)) {
      return ImageIO.read(input);
    } catch (Exception e) {
      return null;
    }
  }

  private static BufferedImage monogram(Branding branding, Theme theme, int size) {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    Ui.quality(g);
    g.setColor(theme.accent);
    // Rounded square with corner arcs of a third of the size, 42 pixels for 128.
    g.fillRoundRect(0, 0, size, size, size / 3, size / 3);
    g.setColor(theme.accentInk);
    g.setFont(new Font(theme.family, Font.PLAIN, size / 2));
    // A blank branding name falls back to "L".
    String letter = branding.name.isBlank() ? "L" : branding.name.substring(0, 1).toUpperCase();
    FontMetrics metrics = g.getFontMetrics();
    // Centered horizontally by width; the baseline is (size minus text height) / 2 plus ascent,
    // which centers the full text height vertically at half-size font, 64 for 128.
    g.drawString(letter, (size - metrics.stringWidth(letter)) / 2f, (size - metrics.getHeight()) / 2f + metrics.getAscent());
    g.dispose();
    return image;
  }

  /**
   * Forwards each frame callback to the matching private method of the enclosing App.
   */
  private final class Actions implements LauncherFrame.Actions {
    public void play(ClientDef client, WorldDef world) { App.this.play(client, world); }
    public void repair(ClientDef client) { App.this.repair(client); }
    public void selectClient(ClientDef client) { App.this.selectClient(client); }
    public void selectWorld(WorldDef world) { App.this.selectWorld(world); }
    public void saveSettings(Settings settings) { App.this.saveSettings(settings); }
    public void addClient(ClientDef client) { App.this.addClient(client); }
    public void removeClient(ClientDef client) { App.this.removeClient(client); }
    public void open(Path path) { App.this.open(path); }
    public void browse(String url) { App.this.browse(url); }
    public void clearCache() { App.this.clearCache(); }
    public String diagnostics() { return App.this.diagnostics(); }
    public JavaRuntime.Info javaFor(ClientDef client) { return App.this.javaFor(client); }
  }
}
