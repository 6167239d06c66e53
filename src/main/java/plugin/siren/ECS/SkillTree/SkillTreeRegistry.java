package plugin.siren.ECS.SkillTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The skill tree's nodes, built once from a fixed shape. Every branch has a chain of tiers 1-4
 * ({@code BRANCH_1}..{@code BRANCH_4}), forks at tier 5 into an A and a B path ({@code BRANCH_5A},
 * {@code BRANCH_5B}, then {@code _6A}/{@code _6B}), splits again at tier 7 ({@code _7A1}, {@code _7A2},
 * {@code _7B1}, {@code _7B2}) and closes in a tier-8 capstone ({@code BRANCH_8}) that needs both inner
 * tier-7 nodes ({@code _7A2} and {@code _7B1}). The chain and the A path raise the branch's stat, the
 * B path a second stat, the capstone both. The code names the ids, tiers, branches and stats; the
 * amounts, the B-path stats and the cost of 1 point per node are the plainest values and are chosen here.
 */
public final class SkillTreeRegistry {

    private static final Map<String, SkillNode> NODES = new LinkedHashMap<>();

    static {
        for (SkillTreeBranch branch : SkillTreeBranch.values()) {
            buildBranch(branch, secondaryStat(branch));
        }
    }

    private SkillTreeRegistry() {
    }

    /** Every node, branch by branch, inner tiers first. */
    @Nonnull
    public static Collection<SkillNode> all() {
        return Collections.unmodifiableCollection(NODES.values());
    }

    /** The node with this id (case-insensitive), or null. */
    @Nullable
    public static SkillNode get(@Nullable String id) {
        return id == null ? null : NODES.get(id.trim().toUpperCase(java.util.Locale.ROOT));
    }

    @Nullable
    public static SkillNode getPrerequisite(@Nonnull SkillNode node) {
        return get(node.prerequisiteId());
    }

    @Nullable
    public static SkillNode getSecondPrerequisite(@Nonnull SkillNode node) {
        return get(node.secondPrerequisiteId());
    }

    /** The id of a branch's node at {@code tier} on fork path {@code path} ("" for the chain and the capstone, "A", "B2", ...). */
    @Nonnull
    public static String forkNodeId(@Nonnull SkillTreeBranch branch, int tier, @Nonnull String path) {
        return branch.name() + "_" + tier + path;
    }

    private static void buildBranch(SkillTreeBranch branch, SkillTreeStat secondary) {
        SkillTreeStat primary = branch.getStat();
        String previous = null;
        for (int tier = 1; tier <= 4; tier++) {
            previous = add(branch, tier, "", 0, previous, null, bonus(primary, 1));
        }
        String a5 = add(branch, 5, "A", -8, previous, null, bonus(primary, 1));
        String b5 = add(branch, 5, "B", 8, previous, null, bonus(secondary, 1));
        String a6 = add(branch, 6, "A", -10, a5, null, bonus(primary, 1));
        String b6 = add(branch, 6, "B", 10, b5, null, bonus(secondary, 1));
        add(branch, 7, "A1", -14, a6, null, bonus(primary, 1));
        String a7 = add(branch, 7, "A2", -5, a6, null, bonus(primary, 1));
        String b7 = add(branch, 7, "B1", 5, b6, null, bonus(secondary, 1));
        add(branch, 7, "B2", 14, b6, null, bonus(secondary, 1));
        List<SkillNode.StatBonus> capstone = new ArrayList<>();
        capstone.addAll(bonus(primary, 2));
        capstone.addAll(bonus(secondary, 2));
        if (branch == SkillTreeBranch.INSIGHT) {
            capstone.add(new SkillNode.StatBonus(SkillTreeStat.VEIN_DRAIN_RADIUS, 1f));
        }
        add(branch, 8, "", 0, a7, b7, capstone);
    }

    private static String add(SkillTreeBranch branch, int tier, String path, int angleOffset,
                              @Nullable String prerequisite, @Nullable String secondPrerequisite,
                              List<SkillNode.StatBonus> bonuses) {
        String id = forkNodeId(branch, tier, path);
        NODES.put(id, new SkillNode(id, branch, tier, angleOffset, 1, prerequisite, secondPrerequisite, List.copyOf(bonuses)));
        return id;
    }

    private static List<SkillNode.StatBonus> bonus(SkillTreeStat stat, int steps) {
        return List.of(new SkillNode.StatBonus(stat, step(stat) * steps));
    }

    /** What one node adds to a stat. */
    private static float step(SkillTreeStat stat) {
        return switch (stat) {
            case HEALTH, MANA, BREATH, LIFEBOUND_XP_GAIN_PERCENT -> 5f;
            case STAMINA, QI_GAIN_PERCENT -> 2f;
            case MOVE_SPEED_PERCENT, DAMAGE_PERCENT, RITUAL_SPEED_PERCENT, DAMAGE_REDUCTION_PERCENT,
                 QI_COST_REDUCTION_PERCENT, VEIN_DRAIN_RADIUS -> 1f;
        };
    }

    /** The stat a branch's B path raises. */
    private static SkillTreeStat secondaryStat(SkillTreeBranch branch) {
        return switch (branch) {
            case VITALITY -> SkillTreeStat.STAMINA;
            case RESILIENCE, WARDING -> SkillTreeStat.HEALTH;
            case MIGHT -> SkillTreeStat.LIFEBOUND_XP_GAIN_PERCENT;
            case INSIGHT -> SkillTreeStat.RITUAL_SPEED_PERCENT;
            case HARMONY -> SkillTreeStat.QI_COST_REDUCTION_PERCENT;
            case SWIFTNESS -> SkillTreeStat.STAMINA;
            case ENDURANCE -> SkillTreeStat.BREATH;
            case SPIRIT -> SkillTreeStat.QI_GAIN_PERCENT;
        };
    }
}
