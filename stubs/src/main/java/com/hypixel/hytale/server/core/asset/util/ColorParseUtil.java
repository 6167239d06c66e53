/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.asset.util;

import com.hypixel.hytale.protocol.Color;

public final class ColorParseUtil {
    private ColorParseUtil() {
    }

    /** The colour as an opaque 0xAARRGGBB int. */
    public static int colorToARGBInt(Color color) {
        return 0xFF000000 | ((color.red & 0xFF) << 16) | ((color.green & 0xFF) << 8) | (color.blue & 0xFF);
    }
}
