/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.common.util;

import java.nio.file.Path;

public final class PathUtil {
    private PathUtil() {}

    /** True when the path stays inside the server's folder (the working directory). */
    public static boolean isInTrustedRoot(Path path) {
        Path root = Path.of("").toAbsolutePath().normalize();
        return path.toAbsolutePath().normalize().startsWith(root);
    }
}
