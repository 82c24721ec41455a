/*
 * Holds bundled announcements. normalize drops null items and items with a blank title, trims
 * titles, and turns null dates and bodies into empty strings.
 */
package launcher.config;

import java.util.ArrayList;
import java.util.List;

/** An optional list of bundled announcements. */
public final class NewsFeed {
    public List<Item> items = new ArrayList<>();

    public static final class Item {
        public String title = "";
        public String date = "";
        public String body = "";
    }

    public void normalize() {
        if (items == null) items = new ArrayList<>();
        items.removeIf(candidate -> candidate == null || candidate.title == null || candidate.title.isBlank());
        for (Item item : items) {
            // The title can't be null here because removeIf filtered those items out.
            item.title = item.title.trim();
            item.date = item.date == null ? "" : item.date.trim();
            item.body = item.body == null ? "" : item.body.trim();
        }
    }
}
