package plugin.siren.ECS.SkillTree;

import javax.annotation.Nonnull;

/**
 * The nine branches of the skill tree, spread evenly around the centre (40 degrees apart,
 * clockwise from the top). Each branch's chain raises its stat.
 */
public enum SkillTreeBranch {

    VITALITY(0, SkillTreeStat.HEALTH),
    RESILIENCE(40, SkillTreeStat.BREATH),
    MIGHT(80, SkillTreeStat.DAMAGE_PERCENT),
    WARDING(120, SkillTreeStat.DAMAGE_REDUCTION_PERCENT),
    INSIGHT(160, SkillTreeStat.QI_GAIN_PERCENT),
    HARMONY(200, SkillTreeStat.RITUAL_SPEED_PERCENT),
    SWIFTNESS(240, SkillTreeStat.MOVE_SPEED_PERCENT),
    ENDURANCE(280, SkillTreeStat.STAMINA),
    SPIRIT(320, SkillTreeStat.MANA);

    private final int angleDegrees;
    private final SkillTreeStat stat;

    SkillTreeBranch(int angleDegrees, SkillTreeStat stat) {
        this.angleDegrees = angleDegrees;
        this.stat = stat;
    }

    /** Direction of the branch on the tree page, in degrees clockwise from the top. */
    public int getAngleDegrees() {
        return angleDegrees;
    }

    /** The stat the branch's chain raises. */
    @Nonnull
    public SkillTreeStat getStat() {
        return stat;
    }
}
