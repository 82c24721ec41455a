/*
 * Passes fixed strings and runtime lists to static helpers in UpdateCheck, Players and
 * JavaRuntime, and checks each return value.
 */
package launcher.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Version comparison, the player-count feed and the choice of Java. */
class LaunchRulesTest {
    @Test
    void isNewerComparesNumericSegments() {
        // Segments compare as numbers, so 10 beats 9, and a trailing ".0" counts as equal. Per
        // these cases, "2.0-rc3" beats "2.0", any version beats "", and a blank version is never
        // newer.
        assertTrue(UpdateCheck.isNewer("1.10", "1.9"));
        assertFalse(UpdateCheck.isNewer("1.2", "1.2.0"));
        assertFalse(UpdateCheck.isNewer("1.0.0", "1.0.1"));
        assertTrue(UpdateCheck.isNewer("2.0-rc3", "2.0"));
        assertTrue(UpdateCheck.isNewer("0.1", ""));
        assertFalse(UpdateCheck.isNewer(" ", "1.0"));
    }

    @Test
    void playersParseTotalsAndPerWorldCounts() {
        // "online" gives the total. The "-" entry is left out of byWorld. Without a total, the
        // world counts are summed, 2+3=5. "online" wins over "count", and a bare number is read
        // directly. Unknown keys or empty input give null, and malformed JSON throws.
        Players both = Players.parse("{\"online\":14,\"worlds\":{\"Classic\":8,\"Creative\":6,\"Closed\":\"-\"}}");
        assertEquals(14, both.total);
        assertEquals(Map.of("Classic", 8, "Creative", 6), both.byWorld);
        assertEquals(5, Players.parse("{\"worlds\":{\"A\":2,\"B\":3}}").total);
        assertEquals(5, Players.parse("{\"count\":3,\"online\":5}").total);
        assertEquals(7, Players.parse(" 7 ").total);
        assertNull(Players.parse("{\"status\":\"up\"}"));
        assertNull(Players.parse(""));
        assertThrows(RuntimeException.class, () -> Players.parse("{"));
    }

    @Test
    void majorReadsOldAndNewVersionStrings() {
        // The major is taken from the quoted version: "17.0.15" gives 17, and the old "1.8.0_292"
        // form gives 8. Output with no quoted version gives 0.
        assertEquals(17, JavaRuntime.major("openjdk version \"17.0.15\" 2025-04-15"));
        assertEquals(8, JavaRuntime.major("java version \"1.8.0_292\""));
        assertEquals(21, JavaRuntime.major("openjdk version \"21\" 2023-09-19"));
        assertEquals(0, JavaRuntime.major("command not found"));
    }

    @Test
    void chooseFromPrefersAFittingManualPickThenTheNewestInRange() {
        JavaRuntime.Info java8 = new JavaRuntime.Info("/jdk8/bin/java", 8, true, "");
        JavaRuntime.Info java17 = new JavaRuntime.Info("/jdk17/bin/java", 17, true, "");
        JavaRuntime.Info java21 = new JavaRuntime.Info("/jdk21/bin/java", 21, true, "");
        List<JavaRuntime.Info> all = List.of(java8, java17, java21);
        // Bounds of 0 mean no limit, so the newest (21) wins, and 11..17 picks 17. A manual path,
        // matched ignoring case, wins only when it fits, so 8 loses to a minimum of 17. Nothing at
        // 22 or above gives found false with a message. An unknown major of 0 is accepted even
        // within 22..22.
        assertEquals(java21, JavaRuntime.chooseFrom(all, "", 0, 0));
        assertEquals(java17, JavaRuntime.chooseFrom(all, "", 11, 17));
        assertEquals(java8, JavaRuntime.chooseFrom(all, "/JDK8/bin/java", 0, 0));
        assertEquals(java21, JavaRuntime.chooseFrom(all, "/jdk8/bin/java", 17, 0));
        JavaRuntime.Info none = JavaRuntime.chooseFrom(all, "", 22, 0);
        assertFalse(none.found);
        assertEquals("This client needs Java 22+.", none.problem);
        JavaRuntime.Info unknown = new JavaRuntime.Info("/custom/java", 0, true, "");
        assertEquals(unknown, JavaRuntime.chooseFrom(List.of(unknown), "", 22, 22));
    }
}
