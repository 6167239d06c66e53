/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.common.plugin;

/** A plugin's {@code Group:Name}. */
public record PluginIdentifier(String group, String name) {
    public static PluginIdentifier fromString(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? new PluginIdentifier("", text) : new PluginIdentifier(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return group + ":" + name;
    }
}
