package plugin.siren.ECS.SkillTree;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One node of the skill tree.
 *
 * @param id                   unique id, e.g. {@code VITALITY_1} or {@code MIGHT_7B2}
 * @param branch               the branch it grows on
 * @param tier                 ring number, 1 (innermost) to 8
 * @param angleOffsetDegrees   offset from the branch direction (forked nodes sit to either side)
 * @param pointCost            skill points it costs to unlock
 * @param prerequisiteId       node that must be unlocked first, or null for a tier-1 node
 * @param secondPrerequisiteId a second required node, or null
 * @param bonuses              what it grants once unlocked
 */
public record SkillNode(@Nonnull String id,
                        @Nonnull SkillTreeBranch branch,
                        int tier,
                        int angleOffsetDegrees,
                        int pointCost,
                        @Nullable String prerequisiteId,
                        @Nullable String secondPrerequisiteId,
                        @Nonnull List<StatBonus> bonuses) {

    /** A flat or percent amount added to one stat. */
    public record StatBonus(@Nonnull SkillTreeStat stat, float amount) {
    }
}
