/*
 * Checks Settings.load against files written into a temp directory. rotateSeconds is raised to at
 * least 30, overlapSeconds is kept between 5 and 30, and blank providers fall back to the default
 * list. A file with a bad number changes nothing, not even its valid keys.
 */
package valnedor.ecopenlan.config;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SettingsTest {
    @TempDir
    Path dir;

    void load(String text) throws Exception {
        Files.writeString(dir.resolve("ecopenlan.properties"), text);
        Settings.load(dir.toFile());
    }

    @Test
    void valuesAreClamped() throws Exception {
        load("rotateSeconds=10\noverlapSeconds=1\nproviders=  \n");
        // 10 is below the bound and becomes 30.
        assertEquals(30, Settings.rotateSeconds);
        assertEquals(5, Settings.overlapSeconds);
        assertEquals("pinggy,bore,serveo", Settings.providers);

        load("rotateSeconds=60\noverlapSeconds=90\nproviders=bore\n");
        assertEquals(60, Settings.rotateSeconds);
        // 90 is above the bound and becomes 30.
        assertEquals(30, Settings.overlapSeconds);
        assertEquals("bore", Settings.providers);
    }

    @Test
    void aBadNumberKeepsTheValuesLoadedBefore() throws Exception {
        load("rotateSeconds=100\noverlapSeconds=20\n");
        load("rotateSeconds=soon\noverlapSeconds=7\n");
        // The valid overlapSeconds=7 is ignored too, because "soon" discards the whole file.
        assertEquals(100, Settings.rotateSeconds);
        assertEquals(20, Settings.overlapSeconds);
    }
}
