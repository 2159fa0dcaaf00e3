/*
 * Loads tunnel timing and provider settings from a properties file in the given directory into
 * static volatile fields that other threads read. If the file is absent, it is first written with
 * the default values, so it exists for later runs. Parsed values are then clamped. A read or
 * number error is only printed, and any field not yet assigned keeps its current value.
 */
package valnedor.ecopenlan.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public final class Settings {
    public static volatile int rotateSeconds = 3300;
    public static volatile int overlapSeconds = 45;
    public static volatile String providers = "pinggy,bore,serveo";

    private Settings() {}

    public static void load(File dir) {
        File f = new File(dir, "ecopenlan.properties");
        Properties p = new Properties();
        try {
            if (f.exists()) {
                try (FileInputStream in = new FileInputStream(f)) { p.load(in); }
            } else {
                p.setProperty("rotateSeconds", "3300");
                p.setProperty("overlapSeconds", "45");
                p.setProperty("providers", "pinggy,bore,serveo");
                try (FileOutputStream out = new FileOutputStream(f)) {
                    p.store(out, "rotateSeconds: через сколько секунд пересоздавать туннель (для обычной игры поставь 3300). "
                            + "overlapSeconds: сколько секунд старый туннель живёт после запуска нового");
                }
            }
            // The minimums keep rotation at 30 seconds or more and overlap at 5 or more, so a
            // value of "10" for rotateSeconds becomes 30.
            rotateSeconds = Math.max(30, Integer.parseInt(p.getProperty("rotateSeconds", "3300").trim()));
            overlapSeconds = Math.max(5, Integer.parseInt(p.getProperty("overlapSeconds", "45").trim()));
            String pr = p.getProperty("providers", "pinggy,bore,serveo").trim();
            if (!pr.isEmpty()) providers = pr;
            // Overlap must stay shorter than rotation: rotate 3300 with overlap 4000 gives overlap
            // 1650.
            if (overlapSeconds >= rotateSeconds) overlapSeconds = rotateSeconds / 2;
        } catch (IOException | NumberFormatException e) {
            System.out.println("[ECOpenLan] не удалось прочитать конфиг: " + e);
        }
    }
}
