/*
 * Builds the chat lines for the abode commands. sendError maps five failure results of
 * DwellingManager.Result to one translation key each and stays silent for any other result.
 * sendStatus reads a Dwelling, asks DwellingManager for its derived pool cap, hourly rate and
 * upkeep timing, and reads the dwelling config to decide which upkeep line to send. It always
 * sends four lines in a fixed order.
 */
package plugin.siren.Commands.Cultivation.Abode;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Text;

/**
 * Shared player-facing text for the {@code /abode} family.
 */
public final class AbodeMessages {

    private AbodeMessages() {}

    /** Sends the chat line for a failed dwelling result; other results send nothing. */
    public static void sendError(@Nonnull PlayerRef playerRef, @Nonnull DwellingManager.Result result) {
        // Only these five results have a failure key; every other constant, success results
        // included, falls to null so the caller can pass any result without checking it first.
        Message message = switch (result) {
            case DISABLED -> Text.of("server.cultivation.dwelling.playerMsg.disabled");
            case NOT_CLAIMED -> Text.of("server.cultivation.dwelling.playerMsg.noAbode");
            case ALREADY_HERE_OTHER -> Text.of("server.cultivation.dwelling.playerMsg.groundTaken");
            case WARDED -> Text.of("server.cultivation.dwelling.playerMsg.warded");
            case HEAVENLY_REALM -> Text.of("server.cultivation.dwelling.playerMsg.heavenlyRealm");
            default -> null;
        };
        if (message != null) playerRef.sendMessage(message);
    }

    /**
     * Sends the standard dwelling status block — location, spring pool and generation, then
     * either the remaining upkeep hours (while sustained) or the grace countdown (after lapse).
     */
    public static void sendStatus(@Nonnull PlayerRef playerRef, @Nonnull Dwelling dwelling, long now) {
        // A sect dwelling gets a header that names its sect, and a personal dwelling gets the
        // plain header, so the header is the one line that differs by owner type.
        playerRef.sendMessage(dwelling.isSect()
                ? Text.of("server.cultivation.dwelling.playerMsg.headerSect").param("sect", dwelling.getSectName())
                : Text.of("server.cultivation.dwelling.playerMsg.header"));
        playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.location")
                .param("world", dwelling.getWorld())
                .param("chunkX", String.valueOf(dwelling.getChunkX()))
                .param("chunkZ", String.valueOf(dwelling.getChunkZ()))
                .param("radius", String.valueOf(dwelling.getRadiusChunks())));
        // The stored qi and the manager's cap and rate are decimals rounded to whole numbers for
        // display, so a pool of 12.6 qi with a cap of 99.5 shows as 13 and 100.
        playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.spring")
                .param("qi", String.valueOf(Math.round(dwelling.getSpringQi())))
                .param("cap", String.valueOf(Math.round(DwellingManager.getPoolCap(dwelling))))
                .param("rate", String.valueOf(Math.round(DwellingManager.getRatePerHour(dwelling)))));
        // The config check comes before the sustained check, so when upkeep is off neither the
        // remaining hours nor the grace countdown is ever computed or shown.
        if (!Cultivation.getDwellingConfig().get().isUpkeepEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.upkeepDisabled"));
        } else if (DwellingManager.isSustained(dwelling, now)) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.upkeep")
                    .param("hours", String.valueOf(Math.round(DwellingManager.getRemainingUpkeepHours(dwelling, now)))));
        } else {
            // This branch is reached only when upkeep is on and the dwelling is not sustained at
            // now, so the hours shown count down the grace period, not the upkeep.
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.upkeepLapsed")
                    .param("hours", String.valueOf(Math.round(DwellingManager.getRemainingGraceHours(dwelling, now)))));
        }
    }
}
