/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.codec;

import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.protocol.Color;

public final class ProtocolCodecs {
    /** A colour as the JSON string "#RRGGBB". */
    public static final Codec<Color> COLOR = Codec.of(
            color -> new JsonPrimitive(String.format("#%02X%02X%02X", color.red & 0xFF, color.green & 0xFF, color.blue & 0xFF)),
            json -> {
                int rgb = Integer.parseInt(json.getAsString().replace("#", ""), 16);
                return new Color((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb);
            });

    private ProtocolCodecs() {
    }
}
