package plugin.siren.Utils.Tide;

import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;

/**
 * Penalties drawn from a target's own Spring after a Beast Tide.
 */
public final class TidePenalties {

    /** Fraction of the pool cap drawn when an abode is lost. */
    private static final float ABODE_LOSS_PENALTY_POOL_FRACTION = 0.15F;

    private TidePenalties() {}

    /**
     * Draws the loss penalty from the owner's personal Dwelling Spring.
     *
     * <p>Non-abode targets, keys without the {@code uuid:} prefix, malformed UUIDs and owners
     * without a personal Dwelling draw nothing.</p>
     */
    public static void applyAbodeLossPenalty(@Nonnull TideAssault assault) {
        if (!assault.isAbode()) return;
        String targetKey = assault.getTargetKey();

        final String prefix = "uuid:";
        if (!targetKey.startsWith(prefix)) return;
        UUID owner;
        try { owner = UUID.fromString(targetKey.substring(prefix.length())); }
        catch (IllegalArgumentException ex) { return; }

        Dwelling dwelling = DwellingManager.getPersonal(owner);
        if (dwelling == null) return;

        float penalty = DwellingManager.getPoolCap(dwelling) * ABODE_LOSS_PENALTY_POOL_FRACTION;
        if (penalty > 0f) DwellingManager.drawFromSpring(dwelling, penalty);
    }

}
