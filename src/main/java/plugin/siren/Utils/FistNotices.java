package plugin.siren.Utils;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/**
 * Localized notices sent to a player about their fist art.
 */
public final class FistNotices {
    private static final String KEY = "server.cultivation.fist.playerMsg.";

    private FistNotices() {
    }

    /** Tells the player their fist art reached {@code level} after gaining {@code gained} levels from one blow; the top level has its own line. */
    public static void announceLevelUp(@Nonnull PlayerRef playerRef, int level, int gained) {
        boolean max = level >= FistManager.getMaxLevel();
        playerRef.sendMessage(Text.of(KEY + (max ? "levelUpMax" : "levelUp"))
                .param("level", level)
                .param("gained", gained)
                .param("max", FistManager.getMaxLevel()));
    }
}
