/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

/** The argument types commands declare. */
public final class ArgTypes {
    public static final ArgumentType<String> STRING = new ArgumentType<>("string", token -> token);
    public static final ArgumentType<Integer> INTEGER = new ArgumentType<>("integer", token -> {
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a whole number");
        }
    });
    public static final ArgumentType<Float> FLOAT = new ArgumentType<>("float", token -> {
        try {
            return Float.parseFloat(token);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number");
        }
    });
    public static final ArgumentType<PlayerRef> PLAYER_REF = new ArgumentType<>("player", token -> {
        PlayerRef player = Universe.get().getPlayerByUsername(token, NameMatching.EXACT_IGNORE_CASE);
        if (player == null) throw new IllegalArgumentException("no online player is named " + token);
        return player;
    });

    private ArgTypes() {
    }
}
