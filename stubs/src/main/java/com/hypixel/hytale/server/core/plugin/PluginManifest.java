/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.hypixel.hytale.common.plugin.PluginIdentifier;

/** What a plugin's {@code manifest.json} says of it. */
public record PluginManifest(String group, String name, String version, String main) {
    public static PluginManifest fromJson(JsonObject json) {
        return new PluginManifest(json.get("Group").getAsString(), json.get("Name").getAsString(),
                json.get("Version").getAsString(), json.get("Main").getAsString());
    }

    public PluginIdentifier getIdentifier() {
        return new PluginIdentifier(group, name);
    }

    public String getVersion() {
        return version;
    }
}
