/*
 * Fetches launcher data and files. text reads short bodies such as bootstrap JSON, and json parses
 * them. file copies or downloads one target into a ".part" sibling while holding a ".lock"
 * sibling, checks the hash or the size, then moves the result over the destination. Every HTTP
 * connection comes from open, which sets redirects, timeouts and the User-Agent. text then
 * shortens both timeouts.
 */
package launcher.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import launcher.config.JsonConfig;

/** HTTP helpers for launcher config and file downloads. */
public final class Downloader {
    /**
     * 1 GiB (1,073,741,824 bytes), counted on bytes actually read rather than on Content-Length.
     */
    private static final long MAX_BYTES = 1024L * 1024 * 1024;

    private Downloader() {}

    public static String text(String url) throws IOException {
        // open sets 20-second and 60-second timeouts, which the next two lines override with 8
        // seconds each.
        HttpURLConnection c = open(URI.create(url).toURL());
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        try {
            int code = c.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                // Bodies longer than 1,000,000 bytes are cut at that length.
                byte[] b = in.readNBytes(1_000_000);
                return new String(b, StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }

    /** Downloads to a temp file, verifies it, then moves it over dest. */
    public static void file(
            String url,
            Path dest,
            String sha256,
            long expectedSize,
            Progress progress,
            String label
    ) throws IOException {
        // dest must have a parent folder, since getParent() is passed directly.
        Files.createDirectories(dest.getParent());
        // For client.jar these are client.jar.part and client.jar.lock. The lock file itself stays
        // on disk.
        Path tmp = dest.resolveSibling(dest.getFileName() + ".part");
        Path lock = dest.resolveSibling(dest.getFileName() + ".lock");
        try (FileChannel lockCh = FileChannel.open(lock,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // tryLock does not wait: a second process writing the same dest fails at once instead
            // of blocking.
            FileLock fileLock = lockCh.tryLock();
            if (fileLock == null) {
                throw new IOException("Another launcher is already updating this file.");
            }
            try {
                URL src = URI.create(url).toURL();
                // file: URLs are copied directly, so url may point at a local file.
                if ("file".equalsIgnoreCase(src.getProtocol())) {
                    try {
                        Files.copy(Path.of(src.toURI()), tmp, StandardCopyOption.REPLACE_EXISTING);
                    } catch (URISyntaxException e) {
                        throw new IOException("Could not read " + url, e);
                    }
                } else {
                    downloadHttp(src, tmp, progress, label);
                }

                long size = Files.size(tmp);
                String expect = Hashes.clean(sha256);
                // The hash takes precedence. Size is compared only when there is no hash and
                // expectedSize is positive, so expectedSize 0 means no size check.
                if (!expect.isEmpty()) {
                    String got = Hashes.sha256(tmp);
                    if (!expect.equals(got)) {
                        Files.deleteIfExists(tmp);
                        throw new IOException("Downloaded file failed the SHA-256 check.");
                    }
                } else if (expectedSize > 0 && size != expectedSize) {
                    Files.deleteIfExists(tmp);
                    throw new IOException("Downloaded file size does not match. Expected " + expectedSize + " bytes.");
                }

                try {
                    // Atomic replacement comes first. The plain move covers file systems that
                    // reject ATOMIC_MOVE, which surfaces as an IOException.
                    Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException atomicFailed) {
                    Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // Only the holder of the lock removes the partial file.
                Files.deleteIfExists(tmp);
                fileLock.release();
            }
        }
    }

    private static void downloadHttp(
            URL url,
            Path tmp,
            Progress progress,
            String label
    ) throws IOException {
        HttpURLConnection c = open(url);
        try {
            int code = c.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + url.getHost());
            }
            // -1 when the server sends no length, which makes frac -1.0, meaning an unknown
            // fraction.
            long total = c.getContentLengthLong();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[1 << 16];
                long done = 0L;
                long lastTick = 0L;
                try (OutputStream out = Files.newOutputStream(tmp)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        // Cancellation works by interrupting the downloading thread and is checked
                        // once per 64 KiB chunk.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new IOException("Cancelled.");
                        }
                        out.write(buf, 0, n);
                        done += n;
                        // The check runs after the write, so the .part file can exceed 1 GiB by up
                        // to one buffer before failing. file's finally block then deletes it.
                        if (done > MAX_BYTES) {
                            throw new IOException("Download exceeded 1 GB.");
                        }
                        long now = System.currentTimeMillis();
                        // Progress is reported at most about once every 80 ms. For example,
                        // 5,242,880 of 10,485,760 bytes shows "label  5.0 / 10.0 MB" with frac
                        // 0.5.
                        if (progress != null && now - lastTick > 80) {
                            lastTick = now;
                            double frac = total > 0 ? Math.min(1.0, (double) done / total) : -1.0;
                            progress.report(label + "  " + mb(done) + (total > 0 ? " / " + mb(total) + " MB" : " MB"), frac);
                        }
                    }
                }
            }
        } finally {
            c.disconnect();
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(20000);
        c.setReadTimeout(60000);
        c.setRequestProperty("User-Agent", "Launcher/1.0");
        return c;
    }

    private static String mb(long bytes) {
        // Locale.US keeps the decimal point as a dot regardless of the system locale.
        return String.format(Locale.US, "%.1f", bytes / 1_048_576.0);
    }

    public static <T> T json(String url, Class<T> type) throws IOException {
        return JsonConfig.fromString(text(url), type);
    }
}
