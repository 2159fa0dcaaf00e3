// Stand-in for the loader's game folders: the config folder under the stand-in client's --gameDir.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    /** Set by the stand-in client from --gameDir. */
    public static volatile Path gameDir = Path.of(".");

    public Path get() { return gameDir.resolve("config"); }
}
