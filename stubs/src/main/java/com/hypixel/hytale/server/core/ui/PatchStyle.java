/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.ui;

import javax.annotation.Nullable;

/** A background style; here only its colour. */
public class PatchStyle {
    @Nullable
    private Value<String> color;

    public PatchStyle setColor(@Nullable Value<String> color) {
        this.color = color;
        return this;
    }

    @Override
    public String toString() {
        return "(Color: " + color + ")";
    }
}
