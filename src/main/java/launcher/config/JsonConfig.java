package launcher.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

/** Reads and writes the launcher's JSON files. Transient fields are never written. */
public final class JsonConfig {
    /** HTML escaping is off so values such as "--jav_config=" are saved as written. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private JsonConfig() {
    }

    /**
     * A missing, empty or blank file gives null. Text that is not valid JSON for the type throws
     * IOException naming the file.
     */
    public static <T> T read(Path path, Class<T> type) throws IOException {
        if (!Files.exists(path)) return null;
        String json = Files.readString(path, StandardCharsets.UTF_8);
        try {
            return fromString(json, type);
        } catch (IOException e) {
            throw new IOException(path.getFileName() + " could not be read. " + e.getMessage(), e);
        }
    }

    /** Creates the parent folders, then writes pretty-printed UTF-8 JSON. */
    public static void write(Path path, Object value) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Files.writeString(path, GSON.toJson(value), StandardCharsets.UTF_8);
    }

    /** Same rules as read: blank text gives null and malformed text throws IOException. */
    public static <T> T fromString(String json, Class<T> type) throws IOException {
        if (json == null || json.isBlank()) return null;
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
