/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** What the server hands a plugin it creates: its manifest and data folder. */
public record JavaPluginInit(PluginManifest manifest, Path dataDirectory) {
}
