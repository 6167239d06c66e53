package plugin.siren.Utils.Fields;

import com.hypixel.hytale.server.core.util.Config;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Formation.FormationManager;

/**
 * Spirit Field plots: one per personal abode. Like the Spirit Spring the field is lazy:
 * {@link #sweep} folds the elapsed (upkeep-paid) time into each plot's banked herb progress at
 * {@link #getRatePerHour} times the plot's weather resonance, up to {@link #getPoolCap}. A plot
 * whose owner no longer holds an abode is dropped.
 */
public final class FieldsManager {

    private static final long MILLIS_PER_HOUR = 3_600_000L;

    private static final List<FieldPlot> PLOTS = new CopyOnWriteArrayList<>();
    private static Config<FieldsData> dataFile;

    public enum Result { PLANTED, ALREADY_PLANTED, NO_ABODE, DISABLED, UNKNOWN_VARIETY }

    /** How the plot's last weather reading relates to its variety's element. */
    public enum ResonanceState { RESONANT, AMBIENT, STILL }

    /** Whole herbs taken from a plot, and their quality (0-1). */
    public record HarvestResult(String itemId, int count, float quality) {}

    private FieldsManager() {}

    public static void init(@Nonnull Config<FieldsData> file) {
        dataFile = file;
        PLOTS.clear();
        PLOTS.addAll(Arrays.asList(file.get().getPlots()));
        sweep(System.currentTimeMillis());
        Cultivation.LOGGER.atInfo().log("Loaded %d spirit field plot(s).", PLOTS.size());
    }

    public static boolean isEnabled() {
        return dataFile != null && DwellingManager.isEnabled() && config().isFieldsEnabled();
    }

    @Nullable
    public static FieldPlot getPersonal(@Nonnull UUID owner) {
        String key = owner.toString();
        for (FieldPlot plot : PLOTS) {
            if (plot.getOwnerUuid().equalsIgnoreCase(key)) return plot;
        }
        return null;
    }

    /** Plants the base Spirit Herb. */
    @Nonnull
    public static Result plant(@Nonnull UUID owner) {
        return plant(owner, HerbVariety.BASE.getId());
    }

    @Nonnull
    public static synchronized Result plant(@Nonnull UUID owner, @Nullable String varietyId) {
        if (!isEnabled()) return Result.DISABLED;
        HerbVariety variety = HerbVariety.fromId(varietyId);
        if (variety == null) return Result.UNKNOWN_VARIETY;
        long now = System.currentTimeMillis();
        sweep(now);
        if (DwellingManager.getPersonal(owner) == null) return Result.NO_ABODE;
        if (getPersonal(owner) != null) return Result.ALREADY_PLANTED;
        PLOTS.add(new FieldPlot(owner.toString(), variety.getId(), now));
        persist();
        return Result.PLANTED;
    }

    /** Takes every whole herb banked on the player's plot; null when there is none to take. */
    @Nullable
    public static synchronized HarvestResult harvest(@Nonnull UUID owner) {
        if (!isEnabled()) return null;
        sweep(System.currentTimeMillis());
        FieldPlot plot = getPersonal(owner);
        Dwelling home = DwellingManager.getPersonal(owner);
        if (plot == null || home == null) return null;
        int count = (int) Math.floor(plot.getBankedProgress());
        if (count < 1) return null;
        plot.setBankedProgress(plot.getBankedProgress() - count);
        persist();
        return new HarvestResult(HerbVariety.forPlot(plot.getVariety()).getItemId(), count, computeHerbQuality(home));
    }

    /** Puts back on the player's plot the herbs of a harvest that their pack could not hold. */
    public static synchronized void returnHerbs(@Nonnull UUID owner, int count) {
        FieldPlot plot = getPersonal(owner);
        if (plot == null) return;
        plot.setBankedProgress(plot.getBankedProgress() + count);
        persist();
    }

    /** Records the element of the weather the owner stands in now (null = clear or unmapped). */
    public static synchronized void sampleResonance(@Nonnull UUID owner, @Nullable DaoElement element, long nowMillis) {
        if (!isEnabled()) return;
        FieldPlot plot = getPersonal(owner);
        if (plot == null) return;
        plot.setSample(element == null ? "" : element.name(), nowMillis);
        persist();
    }

    @Nonnull
    public static ResonanceState resonanceStateOf(@Nonnull FieldPlot plot, long nowMillis) {
        String sampled = plot.getSampledElement();
        long ttl = (long) (config().getFieldWeatherSampleTtlMinutes() * 60_000L);
        if (sampled == null || sampled.isEmpty() || nowMillis - plot.getSampledMillis() > ttl) {
            return ResonanceState.STILL;
        }
        DaoElement element = HerbVariety.forPlot(plot.getVariety()).getElement();
        return element != null && element.name().equals(sampled) ? ResonanceState.RESONANT : ResonanceState.AMBIENT;
    }

    /** Herbs per hour the abode's field grows before weather: base rate, vein tier, formation bonus. */
    public static float getRatePerHour(@Nonnull Dwelling home) {
        DwellingConfig config = config();
        float rate = config.getFieldHerbsPerHour();
        rate *= switch (home.getVeinTier()) {
            case 1 -> config.getFieldRichVeinMultiplier();
            case 2 -> config.getFieldDragonVeinMultiplier();
            default -> 1.0F;
        };
        return rate * (1.0F + formationBonus(home));
    }

    /** Quality of herbs harvested now: the vein tier's base plus the formation bonus, in 0-1. */
    public static float computeHerbQuality(@Nonnull Dwelling home) {
        DwellingConfig config = config();
        float base = switch (home.getVeinTier()) {
            case 1 -> config.getHerbQualityRichBase();
            case 2 -> config.getHerbQualityDragonBase();
            default -> config.getHerbQualityNormalBase();
        };
        return Math.max(0.0F, Math.min(1.0F, base + formationBonus(home)));
    }

    public static float getPoolCap() {
        return Math.max(0.0F, config().getFieldPoolCap());
    }

    /** Folds elapsed time into every plot and drops plots whose owner lost their abode. */
    public static synchronized void sweep(long nowMillis) {
        if (!isEnabled()) return;
        boolean dirty = false;
        for (FieldPlot plot : PLOTS) {
            Dwelling home = ownerHome(plot);
            if (home == null) {
                PLOTS.remove(plot);
                dirty = true;
                continue;
            }
            dirty |= accrue(plot, home, nowMillis);
        }
        if (dirty) persist();
    }

    private static boolean accrue(@Nonnull FieldPlot plot, @Nonnull Dwelling home, long nowMillis) {
        long last = plot.getLastAccrualMillis();
        long elapsed = nowMillis - last;
        if (elapsed <= 0L) return false;
        // Only the stretch the abode's upkeep paid for grows herbs.
        long covered = config().isUpkeepEnabled()
            ? Math.max(0L, Math.min(elapsed, home.getUpkeepUntilMillis() - last))
            : elapsed;
        if (covered > 0L) {
            float gained = covered / (float) MILLIS_PER_HOUR * getRatePerHour(home) * weatherMultiplier(plot, nowMillis);
            plot.setBankedProgress(Math.min(getPoolCap(), plot.getBankedProgress() + gained));
        }
        plot.setLastAccrualMillis(nowMillis);
        return true;
    }

    private static float weatherMultiplier(@Nonnull FieldPlot plot, long nowMillis) {
        return switch (resonanceStateOf(plot, nowMillis)) {
            case RESONANT -> config().getFieldWeatherMatchMultiplier();
            case AMBIENT -> config().getFieldWeatherAmbientMultiplier();
            case STILL -> 1.0F;
        };
    }

    /** A Qi Gathering formation over the abode lifts both yield and quality by this much. */
    private static float formationBonus(@Nonnull Dwelling home) {
        UUID owner;
        try {
            owner = UUID.fromString(home.getOwnerUuid());
        } catch (IllegalArgumentException e) {
            return 0.0F;
        }
        float multiplier = FormationManager.getMeditationRegenMultiplier(
            home.getWorld(), home.getChunkX(), home.getChunkZ(), owner);
        return Math.max(0.0F, multiplier - 1.0F) * config().getHerbQualityFormationBonusScale();
    }

    @Nullable
    private static Dwelling ownerHome(@Nonnull FieldPlot plot) {
        try {
            return DwellingManager.getPersonal(UUID.fromString(plot.getOwnerUuid()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nonnull
    private static DwellingConfig config() {
        return Cultivation.getDwellingConfig().get();
    }

    private static void persist() {
        if (dataFile == null) return;
        dataFile.get().setPlots(PLOTS.toArray(FieldPlot[]::new));
        dataFile.save();
    }
}
