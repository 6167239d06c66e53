/*
 * Decides what two parent beasts produce: the inherited element, the offspring species, a lineage
 * trait tag and the hatch XP bonus. The chances and multipliers come from BreedingConfig.
 * rollOffspringSpecies calls resolveElement to bias the species roll toward a parent's element.
 * rollTraits compares the chosen offspring's element with the parents' elements, and its
 * comma-separated result is the traits text that hatchXpBonus later scans.
 */
package plugin.siren.Utils.Beast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Config.BreedingConfig;

public final class BeastLineageTraits {
    /**
     * These ids are written into an egg's comma-separated traits string.
     */
    public static final String FAVORS_PARENT_A = "favorsParentA";
    public static final String FAVORS_PARENT_B = "favorsParentB";
    public static final String HYBRID_VIGOR = "hybridVigor";

    private BeastLineageTraits() {
    }

    @Nullable
    public static DaoElement resolveElement(@Nonnull BeastSpecies parentA,
                                            @Nonnull BeastSpecies parentB) {
        DaoElement aElem = parentA.getElement();
        DaoElement bElem = parentB.getElement();
        // A parent with no element loses without a roll. If both parents lack one, the result is
        // null.
        if (aElem == null) return bElem;
        if (bElem == null) return aElem;
        BreedingConfig config = Cultivation.getBreedingConfig().get();
        // With a parent-A chance of 0.7, parent A's element is picked on about 70% of calls.
        return ThreadLocalRandom.current().nextFloat() < config.getTraitInheritanceParentAChance()
            ? aElem
            : bElem;
    }

    @Nullable
    public static BeastSpecies rollOffspringSpecies(@Nonnull BeastSpecies parentA,
                                                     @Nonnull BeastSpecies parentB,
                                                     int realmOrdinal) {
        BreedingConfig config = Cultivation.getBreedingConfig().get();
        // Failing this roll, a null inherited element, or no eligible match all fall through to
        // the registry's plain egg roll.
        if (ThreadLocalRandom.current().nextFloat() < config.getTraitInheritanceSpeciesMatchChance()) {
            DaoElement inherited = resolveElement(parentA, parentB);
            if (inherited != null) {
                List<BeastSpecies> matching = new ArrayList<>();
                float totalWeight = 0f;
                for (BeastSpecies species : BeastRegistry.all()) {
                    // The negated comparison skips weights that are zero, negative or NaN, as well
                    // as species whose minimum realm exceeds the given ordinal.
                    if (!(species.getEggWeight() > 0f) || species.getMinRealm() > realmOrdinal) {
                        continue;
                    }
                    if (inherited == species.getElement()) {
                        matching.add(species);
                        totalWeight += species.getEggWeight();
                    }
                }
                if (!matching.isEmpty() && totalWeight > 0f) {
                    // Weighted pick: with weights 2 and 3 the total is 5. A roll of 2.5 drops to
                    // 0.5 after the first species, which is still positive, and then to -2.5, so
                    // the second species is chosen.
                    float roll = ThreadLocalRandom.current().nextFloat() * totalWeight;
                    for (BeastSpecies species : matching) {
                        roll -= species.getEggWeight();
                        if (roll <= 0f) {
                            return species;
                        }
                    }
                    // Reached only if float rounding leaves the roll slightly above zero after the
                    // last subtraction.
                    return matching.get(matching.size() - 1);
                }
            }
        }
        return BeastRegistry.rollEgg(realmOrdinal);
    }

    @Nonnull
    public static String rollTraits(@Nonnull BeastSpecies parentA,
                                    @Nonnull BeastSpecies parentB,
                                    @Nonnull BeastSpecies offspringSpecies) {
        List<String> traits = new ArrayList<>();
        DaoElement aElem = parentA.getElement();
        DaoElement bElem = parentB.getElement();
        DaoElement offspringElem = offspringSpecies.getElement();

        // Shared non-null elements give no trait even when the offspring's element differs. If
        // both parents lack an element, no branch matches. Fire and water parents with an earth
        // offspring get hybridVigor.
        if (aElem != null && aElem == bElem) {
            // Same element parents: no lineage trait.
        } else if (offspringElem != null && offspringElem == aElem) {
            traits.add(FAVORS_PARENT_A);
        } else if (offspringElem != null && offspringElem == bElem) {
            traits.add(FAVORS_PARENT_B);
        } else if (aElem != null && bElem != null) {
            traits.add(HYBRID_VIGOR);
        }

        // An empty trait list becomes an empty string.
        return String.join(",", traits);
    }

    public static float hatchXpBonus(float quality, @Nullable String traitsCsv) {
        BreedingConfig config = Cultivation.getBreedingConfig().get();
        // Quality is clamped to 0..1. With a base of 10 and quality 0.4 the bonus is 4, and a
        // hybrid-vigor multiplier of 1.5 raises it to 6.
        float clampedQuality = Math.max(0f, Math.min(1f, quality));
        float bonus = config.getHatchXpBonusBase() * clampedQuality;
        // This is a substring test on the raw text, not an exact match against split ids.
        if (traitsCsv != null && traitsCsv.contains(HYBRID_VIGOR)) {
            bonus *= config.getHybridVigorXpMultiplier();
        }
        return bonus;
    }
}
