package plugin.siren.Utils;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/**
 * Localized notices sent to a player about their body tempering.
 */
public final class BodyTemperingNotices {
    private static final String KEY = "server.cultivation.bodyTempering.playerMsg.";

    private BodyTemperingNotices() {
    }

    /** Tells the player their body reached {@code level} after gaining {@code gained} levels from one hit; the top level has its own line. */
    public static void announceLevelUp(@Nonnull PlayerRef playerRef, int level, int gained) {
        boolean max = level >= BodyTemperingManager.getMaxLevel();
        playerRef.sendMessage(Text.of(KEY + (max ? "levelUpMax" : "levelUp"))
                .param("level", level)
                .param("gained", gained)
                .param("max", BodyTemperingManager.getMaxLevel()));
    }
}
