package plugin.siren.ECS.SkillTree;

import javax.annotation.Nonnull;

/** A stat a skill node raises; percent stats are summed as percentages, the rest as flat amounts. */
public enum SkillTreeStat {

    HEALTH("server.cultivation.skillTree.stat.health", false),
    MANA("server.cultivation.skillTree.stat.mana", false),
    STAMINA("server.cultivation.skillTree.stat.stamina", false),
    BREATH("server.cultivation.skillTree.stat.breath", false),
    MOVE_SPEED_PERCENT("server.cultivation.skillTree.stat.moveSpeed", true),
    DAMAGE_PERCENT("server.cultivation.skillTree.stat.damage", true),
    QI_GAIN_PERCENT("server.cultivation.skillTree.stat.qiGain", true),
    RITUAL_SPEED_PERCENT("server.cultivation.skillTree.stat.ritualSpeed", true),
    DAMAGE_REDUCTION_PERCENT("server.cultivation.skillTree.stat.damageReduction", true),
    QI_COST_REDUCTION_PERCENT("server.cultivation.skillTree.stat.qiCostReduction", true),
    LIFEBOUND_XP_GAIN_PERCENT("server.cultivation.skillTree.stat.lifeBoundXpGain", true),
    /** Extra chunk rings a meditating cultivator may draw Spirit Vein Qi from. */
    VEIN_DRAIN_RADIUS("server.cultivation.skillTree.stat.veinDrainRadius", false);

    private final String translationKey;
    private final boolean percent;

    SkillTreeStat(String translationKey, boolean percent) {
        this.translationKey = translationKey;
        this.percent = percent;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }

    public boolean isPercent() {
        return percent;
    }
}
