package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Config.SpiritVeinConfig;

/**
 * Chunk spirit qi veins. A chunk's resting vein (tier, max qi, alignment) is a pure
 * roll of {@code (chunkIndex, worldSeed)}; the stored qi regenerates over time and is
 * drained on use.
 */
public class SpiritVeinManager {

    /** A chunk's vein state; {@code live} is true only when read from a stored, initialized vein. */
    public record VeinReading(int tier, float qi, float maxQi, int alignment, boolean live) {
        public float ratio() {
            return maxQi <= 0.0f ? 0.0f : Math.max(0.0f, Math.min(1.0f, qi / maxQi));
        }
    }

    /**
     * Fetch the chunk's vein component, creating it and seeding it from the roll when
     * missing or uninitialized, then apply the celestial meteor overlay.
     */
    public static SpiritVeinComponent getOrCreateVein(Store<ChunkStore> chunkDataStore, Ref<ChunkStore> chunkRef,
            long chunkIndex, long worldSeed) {
        SpiritVeinComponent vein = chunkDataStore.getComponent(chunkRef, SpiritVeinComponent.getComponentType());
        if (vein == null) {
            vein = new SpiritVeinComponent();
            chunkDataStore.putComponent(chunkRef, SpiritVeinComponent.getComponentType(), vein);
        }
        if (!vein.isInitialized()) {
            VeinReading seeded = roll(chunkIndex, worldSeed);
            vein.setTier(seeded.tier());
            vein.setMaxQi(seeded.maxQi());
            vein.setQi(seeded.qi());
            vein.setLastUpdateMillis(System.currentTimeMillis());
            vein.setAlignment(seeded.alignment());
        }
        CelestialManager.applyMeteorOverlay(vein, chunkIndex, worldSeed);
        return vein;
    }

    /**
     * Roll a chunk's resting vein from its seed: the tier by region-modulated chance,
     * max qi from the tier's band placed by terrain elevation plus jitter, and the
     * supply alignment. Starts full and not live.
     */
    @Nonnull
    private static VeinReading roll(long chunkIndex, long worldSeed) {
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        Random random = new Random(worldSeed ^ (chunkIndex * -7046029254386353131L));
        int chunkX = ChunkUtil.xOfChunkIndex(chunkIndex);
        int chunkZ = ChunkUtil.zOfChunkIndex(chunkIndex);
        float terrain = SpiritVeinNoise.elevation(chunkX, chunkZ, worldSeed);
        // Region modulation scales both rich and dragon chances.
        float region = SpiritVeinNoise.region(chunkX, chunkZ, worldSeed);
        float regionBoost = 0.2f + 1.6f * region;
        float tierRoll = random.nextFloat();
        float dragonShare = config.getSpiritVeinDragonChance() * regionBoost;
        float richShare = config.getSpiritVeinRichChance() * regionBoost;
        int tier;
        if (tierRoll < dragonShare) tier = 2;
        else if (tierRoll < dragonShare + richShare) tier = 1;
        else tier = 0;
        float tierMin;
        float tierMax;
        switch (tier) {
            case 2 -> {
                tierMin = config.getSpiritVeinDragonMinQi();
                tierMax = config.getSpiritVeinDragonMaxQi();
            }
            case 1 -> {
                tierMin = config.getSpiritVeinRichMinQi();
                tierMax = config.getSpiritVeinRichMaxQi();
            }
            default -> {
                tierMin = config.getSpiritVeinMinQi();
                tierMax = config.getSpiritVeinMaxQi();
            }
        }
        float range = Math.max(0.0f, tierMax - tierMin);
        float jitterPct = config.getSpiritVeinTerrainJitterPercent();
        float noise = (random.nextFloat() - 0.5f) * 2.0f * jitterPct / 100.0f; // ±jitter
        float placed = Math.max(0.0f, Math.min(1.0f, terrain + noise));
        float maxQi = tierMin + placed * range;
        // Alignment roll: 1 = evil supply, 0 = neutral.
        boolean evilSupply = random.nextFloat()
                < Cultivation.getDaoConfig().get().getChunkEvilQiChance();
        return new VeinReading(tier, maxQi, maxQi, evilSupply ? 1 : 0, false);
    }

    /** Resting vein of a chunk from its seed alone, touching no component. */
    @Nonnull
    public static VeinReading predict(long chunkIndex, long worldSeed) {
        return roll(chunkIndex, worldSeed);
    }

    /**
     * Read one chunk's vein without writing anything: a stored, initialized vein is
     * returned with its qi regenerated up to {@code nowMillis}; otherwise the seed roll.
     */
    @Nonnull
    public static VeinReading read(@Nonnull Store<ChunkStore> chunkDataStore,
            @Nullable Ref<ChunkStore> chunkRef, long chunkIndex, long worldSeed, long nowMillis) {
        if (chunkRef == null || !chunkRef.isValid()) {
            return roll(chunkIndex, worldSeed);
        }
        SpiritVeinComponent vein = chunkDataStore.getComponent(chunkRef, SpiritVeinComponent.getComponentType());
        if (vein == null || !vein.isInitialized()) {
            return roll(chunkIndex, worldSeed);
        }
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        float qi = vein.getQi();
        long elapsedMillis = nowMillis - vein.getLastUpdateMillis();
        if (elapsedMillis > 0) {
            float regenAmount = (elapsedMillis / 1000.0f) * config.getSpiritVeinRegenPerSecond()
                    * getRegenMultiplier(vein, config);
            if (regenAmount > 0) qi = Math.min(vein.getMaxQi(), qi + regenAmount);
        }
        return new VeinReading(vein.getTier(), qi, vein.getMaxQi(), vein.getAlignment(), true);
    }

    /** Per-tier regen multiplier of a vein. */
    public static float getRegenMultiplier(SpiritVeinComponent vein, SpiritVeinConfig config) {
        return getRegenMultiplier(vein.getTier(), config);
    }

    public static float getRegenMultiplier(int tier, SpiritVeinConfig config) {
        float base = switch (tier) {
            case 2 -> config.getSpiritVeinDragonRegenMultiplier();
            case 1 -> config.getSpiritVeinRichRegenMultiplier();
            default -> 1.0f;
        };
        return base * CelestialManager.veinRegenMultiplier();
    }

    /**
     * Regenerate the stored qi up to {@code nowMillis}, capped at max qi, and move the
     * vein's clock to {@code nowMillis}.
     */
    public static void regenerate(SpiritVeinComponent vein, long nowMillis) {
        long elapsedMillis = nowMillis - vein.getLastUpdateMillis();
        if (elapsedMillis <= 0) return;

        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        float seconds = elapsedMillis / 1000.0f;
        float regenAmount = seconds * config.getSpiritVeinRegenPerSecond() * getRegenMultiplier(vein, config);
        if (regenAmount > 0) vein.setQi(Math.min(vein.getMaxQi(), vein.getQi() + regenAmount));
        vein.setLastUpdateMillis(nowMillis);
    }

    /**
     * Remove qi from the vein.
     *
     * @param vein the vein component
     * @param amountQi the amount of qi to remove
     * @return the amount actually credited, limited by the available qi
     */
    public static float drain(SpiritVeinComponent vein, float amountQi) {
        return drain(vein, amountQi, 1.0f);
    }

    /**
     * Remove qi from the vein with an extraction multiplier: the vein loses
     * {@code min(available, amountQi * extractionMultiplier)}, while the caller is
     * credited {@code min(available, amountQi)}.
     *
     * @param vein the vein component to drain
     * @param amountQi the amount of qi requested
     * @param extractionMultiplier factor applied to the qi taken from the vein
     * @return the amount credited, limited by the available qi
     */
    public static float drain(SpiritVeinComponent vein, float amountQi, float extractionMultiplier) {
        float available = vein.getQi();
        float credited = Math.min(available, amountQi);
        float charge = Math.min(available, amountQi * extractionMultiplier);
        vein.setQi(available - charge);
        return credited;
    }
}
