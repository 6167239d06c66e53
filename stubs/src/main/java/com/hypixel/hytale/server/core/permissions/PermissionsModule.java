/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.permissions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Player permissions from {@code permissions.json} in the server folder: group {@code op} for
 * operators, {@code default} for everybody else. A node {@code a.*} grants {@code a} and all below
 * it, {@code *} grants everything, and a node written {@code -a.b} is denied. The file is written
 * with a starting set when it is missing.
 */
public final class PermissionsModule {
    private static final Path FILE = Path.of("permissions.json");
    private static final Map<String, List<String>> STARTING = Map.of(
            "op", List.of("*"),
            "default", List.of("cultivation", "cultivation.*", "-cultivation.admin", "-cultivation.calamity", "-cultivation.land.bypass"));
    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private Map<String, List<String>> groups;

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public synchronized void load() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            if (!Files.isRegularFile(FILE)) Files.writeString(FILE, gson.toJson(STARTING));
            groups = gson.fromJson(Files.readString(FILE), new TypeToken<Map<String, List<String>>>() {}.getType());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized boolean hasPermission(PlayerRef player, String node) {
        if (groups == null) load();
        List<String> granted = groups.getOrDefault(player.isOperator() ? "op" : "default", List.of());
        boolean allowed = false;
        for (String entry : granted) {
            boolean deny = entry.startsWith("-");
            String pattern = deny ? entry.substring(1) : entry;
            if (matches(pattern, node)) {
                if (deny) return false;
                allowed = true;
            }
        }
        return allowed;
    }

    private static boolean matches(String pattern, String node) {
        if (pattern.equals("*") || pattern.equals(node)) return true;
        return pattern.endsWith(".*") && node.startsWith(pattern.substring(0, pattern.length() - 1));
    }
}
