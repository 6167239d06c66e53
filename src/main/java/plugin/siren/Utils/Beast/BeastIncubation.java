/*
 * Schedules egg incubation and grants the hatch XP reward. rollHatchAtMillis produces the hatch
 * timestamp that a BeastEggMetadata stores. remainingMinutes turns that timestamp into a
 * countdown. applyHatchBonus passes the egg's quality and raw traits to
 * BeastLineageTraits.hatchXpBonus, then hands any sizeable result to BeastManager.addXp.
 */
package plugin.siren.Utils.Beast;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Config.BreedingConfig;

public final class BeastIncubation {
    private BeastIncubation() {
    }

    public static long rollHatchAtMillis(long nowMillis) {
        BreedingConfig config = Cultivation.getBreedingConfig().get();
        float minHours = config.getIncubationHoursMin();
        float maxHours = config.getIncubationHoursMax();
        // A minimum at or above the maximum is used as is. Otherwise, min 2 and max 4 with a draw
        // of 0.5 give 3 hours, which adds 10,800,000 ms to now.
        float hours = minHours >= maxHours
            ? minHours
            : minHours + ThreadLocalRandom.current().nextFloat() * (maxHours - minHours);
        // hours to milliseconds
        return nowMillis + (long) (hours * 3_600_000.0f);
    }

    public static long remainingMinutes(@Nonnull BeastEggMetadata meta, long nowMillis) {
        long remaining = Math.max(0L, meta.getHatchAtMillis() - nowMillis);
        // Floor division with a floor of one: 90 seconds left gives 1, and an overdue egg also
        // reports 1 rather than 0.
        return Math.max(1L, remaining / 60_000L);
    }

    public static void applyHatchBonus(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull Ref<EntityStore> ownerRef,
                                       @Nonnull SpiritBeastComponent beast,
                                       @Nonnull BeastEggMetadata meta,
                                       @Nullable PlayerRef playerRef) {
        float bonus = BeastLineageTraits.hatchXpBonus(meta.getQuality(), meta.getTraitsRaw());
        // Bonuses below 0.5 are skipped, so an egg with zero quality grants no XP.
        if (bonus < 0.5f) {
            return;
        }
        BeastManager.addXp(commandBuffer, ownerRef, beast, bonus, playerRef);
    }
}
