/*
 * Sends fixed chat notices about the Heavenly Realm to one player: each public method passes KEY
 * plus its own literal suffix to Text.of and hands the result to that player's sendMessage. The
 * methods share no state and take only the recipient, so callers build multi-line output, such as
 * a status readout, by calling several of them in turn.
 */
package plugin.siren.Utils.Heaven;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Text;

/**
 * Chat helpers for player-facing Heavenly Realm notices.
 */
public final class HeavenlyRealmNotices {

    /**
     * Common prefix for every notice; each method appends a literal suffix such as "notAscended",
     * so renaming a suffix changes the string passed to Text.of.
     */
    private static final String KEY = "server.cultivation.heaven.playerMsg.";

    /**
     * The private constructor keeps this a static-only holder.
     */
    private HeavenlyRealmNotices() {
    }

    public static void notAscended(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "notAscended"));
    }

    public static void realmDisabled(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "realmDisabled"));
    }

    public static void instanceMissing(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "instanceMissing"));
    }

    public static void entryFailed(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "entryFailed"));
    }

    public static void activeDuel(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "activeDuel"));
    }

    public static void returnFallback(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "returnFallback"));
    }

    public static void opening(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "opening"));
    }

    public static void entering(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "entering"));
    }

    public static void leaving(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "leaving"));
    }

    public static void alreadyThere(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "alreadyThere"));
    }

    public static void notThere(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "notThere"));
    }

    /**
     * statusHeader, statusAscendedYes, statusOpenedYes, statusOpenedNo and statusHint each send a
     * single line and none calls another, so the order of a status report is set entirely by the
     * caller.
     */
    public static void statusHeader(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "statusHeader"));
    }

    public static void statusAscendedYes(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "statusAscendedYes"));
    }

    public static void statusOpenedYes(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "statusOpenedYes"));
    }

    public static void statusOpenedNo(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "statusOpenedNo"));
    }

    public static void statusHint(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(Text.of(KEY + "statusHint"));
    }
}
