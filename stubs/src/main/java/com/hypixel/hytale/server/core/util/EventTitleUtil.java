/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import javax.annotation.Nullable;

/** Big on-screen titles (a primary line and a secondary line). */
public final class EventTitleUtil {
    private EventTitleUtil() {
    }

    public static void showEventTitleToPlayer(PlayerRef playerRef, Message primaryTitle, Message secondaryTitle, boolean isMajor) {
        HytaleServer.print("[title " + playerRef.getUsername() + "] " + primaryTitle.toPlainString() + " - " + secondaryTitle.toPlainString());
    }

    public static void showEventTitleToUniverse(Message primaryTitle, Message secondaryTitle, boolean isMajor, @Nullable String icon,
                                                float duration, float fadeInDuration, float fadeOutDuration) {
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            showEventTitleToPlayer(playerRef, primaryTitle, secondaryTitle, isMajor);
        }
    }
}
