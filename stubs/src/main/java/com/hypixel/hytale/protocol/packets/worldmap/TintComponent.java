/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.protocol.Color;

/** A map marker's tint colour. */
public record TintComponent(Color color) {
    @Override
    public String toString() {
        return String.format("#%02X%02X%02X", color.red & 0xFF, color.green & 0xFF, color.blue & 0xFF);
    }
}
