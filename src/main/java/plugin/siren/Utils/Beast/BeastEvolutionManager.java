package plugin.siren.Utils.Beast;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Beast evolution: the next form of a species (its EvolvesTo entry), the gates, the Qi cost and the
 * odds of the ritual (both worsening with each link the beast has already walked), and applying the
 * ritual's outcome. The ritual itself runs in the owner's meditation.
 */
public final class BeastEvolutionManager {

    private BeastEvolutionManager() {
    }

    /** Whether beasts and their evolution are on. */
    public static boolean isEnabled() {
        return BeastManager.isEnabled() && Cultivation.getBeastConfig().get().isBeastEvolutionEnabled();
    }

    /** The species this one evolves into, or null when it has no (known) next form. */
    @Nullable
    public static BeastSpecies getNextForm(@Nullable BeastSpecies species) {
        return species == null ? null : BeastRegistry.get(species.getEvolvesTo());
    }

    /**
     * The language key of why the beast cannot be put through the ritual, or null when it can (a
     * species without a next form passes here; the caller reports its final form). The realm key
     * takes the params {@code beast} and {@code realm}.
     */
    @Nullable
    public static String getBlockReason(@Nonnull SpiritBeastComponent beast, @Nullable BeastSpecies species) {
        if (!isEnabled()) return "server.cultivation.beast.evolve.playerMsg.disabled";
        if (!beast.hasBeast()) return "server.cultivation.beast.playerMsg.none";
        if (species == null) return "server.cultivation.beast.playerMsg.speciesGone";
        if (getNextForm(species) != null && beast.getRealm().ordinal() < species.getEvolveRealm()) {
            return "server.cultivation.beast.evolve.playerMsg.realmTooLow";
        }
        return null;
    }

    /** The owner's Qi the next evolution costs: the base cost plus the per-evolution rise for each link walked. */
    public static float getQiCost(@Nonnull SpiritBeastComponent beast) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        return cfg.getEvolutionQiCost() + cfg.getEvolutionQiCostPerEvolution() * beast.getEvolutions();
    }

    /** The odds of the next evolution: the base chance less the loss per link walked, never below the floor. */
    public static float getSuccessChance(@Nonnull SpiritBeastComponent beast) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        float chance = cfg.getEvolutionBaseSuccessChance() - cfg.getEvolutionSuccessChanceLossPerEvolution() * beast.getEvolutions();
        return Math.max(cfg.getEvolutionMinSuccessChance(), Math.min(1f, chance));
    }

    /** How long the ritual takes, in seconds of meditation. */
    public static float getDurationSeconds() {
        return Cultivation.getBeastConfig().get().getEvolutionDurationSeconds();
    }

    /** A successful ritual: the beast becomes the target species, keeping its realm, stage and XP. */
    public static void applySuccess(@Nonnull SpiritBeastComponent beast, @Nonnull BeastSpecies target) {
        beast.evolveTo(target.getRoleId());
    }

    /**
     * A failed ritual: with Evolution-Demote-On-Fail the beast loses one stage (and its XP towards
     * the next). Returns whether it was demoted; a beast at the very bottom cannot be.
     */
    public static boolean applyFailure(@Nonnull SpiritBeastComponent beast) {
        if (!Cultivation.getBeastConfig().get().isEvolutionDemoteOnFail()) return false;
        if (beast.getStage() != CultivationStage.EARLY) {
            beast.setStage(CultivationStage.get(beast.getStage().ordinal() - 1));
        } else if (beast.getRealm().ordinal() > 0) {
            beast.setRealm(CultivationRealm.get(beast.getRealm().ordinal() - 1));
            beast.setStage(CultivationStage.PEAK);
        } else {
            return false;
        }
        beast.setXp(0f);
        return true;
    }
}
