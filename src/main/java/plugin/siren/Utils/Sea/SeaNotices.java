/*
 * Sends the sea's fixed player notices, with each static method building one localized text and
 * passing it straight to PlayerRef.sendMessage. Every message key is the shared prefix plus a
 * per-notice suffix, so the methods share no state beyond that constant. Only the realm and
 * landmark notices fill in placeholders; the rest send the bare key. The methods do not depend on
 * each other, so callers may use them in any order.
 */
package plugin.siren.Utils.Sea;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Text;

/**
 * Localized failure and state notices sent to players for the sea.
 */
public final class SeaNotices {
    /**
     * Every key sent here starts with this prefix, so changing it moves all sea notice lookups at
     * once.
     */
    private static final String KEY = "server.cultivation.sea.playerMsg.";

    /**
     * Private and empty so the class is used only through its static senders.
     */
    private SeaNotices() {
    }

    /**
     * Fills the "required" and "current" placeholders with the realms' display names as given, not
     * with further message keys.
     */
    public static void realmTooLow(@Nonnull PlayerRef playerRef, @Nonnull CultivationRealm required, @Nonnull CultivationRealm current) {
        playerRef.sendMessage(Text.of(KEY + "realmTooLow")
            .param("required", required.getDisplayName())
            .param("current", current.getDisplayName()));
    }

    public static void disabled(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "disabled"));
    }

    public static void alreadyThere(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "alreadyThere"));
    }

    public static void notThere(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "notThere"));
    }

    public static void activeDuel(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "activeDuel"));
    }

    public static void activeDepthsRun(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "activeDepthsRun"));
    }

    public static void activeRetreat(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "activeRetreat"));
    }

    public static void tooManyLoaded(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "tooManyLoaded"));
    }

    public static void entryFailed(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "entryFailed"));
    }

    public static void firstEverOpening(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "firstEverOpening"));
    }

    public static void entering(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "entering"));
    }

    public static void leaving(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "leaving"));
    }

    public static void exitFailedFallback(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "exitFailedFallback"));
    }

    public static void noDaoChosenYet(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "noDaoChosenYet"));
    }

    public static void landmarkUnlocked(@Nonnull PlayerRef playerRef, @Nonnull String landmarkNameKey) {
        // The landmark argument is a key, so it is wrapped in Text.of like the notice itself, not
        // inserted as the bare key string.
        playerRef.sendMessage(Text.of(KEY + "landmarkUnlocked")
            .param("landmark", Text.of(landmarkNameKey)));
    }

    public static void boundaryWarning(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "boundaryWarning"));
    }

    /**
     * Like the other parameterless notices, it sends only its suffix under the prefix, so the
     * suffix must match an existing message key exactly.
     */
    public static void boundaryTurnedBack(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "boundaryTurnedBack"));
    }
}
