/*
 * Holds one mastery stage's thresholds and multipliers as its codec reads and writes them. Its
 * getters floor every number at zero and resolve the required realm by name through
 * CultivationRealm.fromName.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;

/**
 * One stage of technique mastery: what reaching it requires (mastery XP, studied manuals, a realm)
 * and what it gives (multipliers on the technique's power, Qi cost and cooldown).
 */
public class MasteryStageRule {

    public static final BuilderCodec<MasteryStageRule> CODEC = BuilderCodec.builder(MasteryStageRule.class, MasteryStageRule::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (r, v) -> r.Id = v, r -> r.Id).add()
            .append(new KeyedCodec<>("Required-Realm", Codec.STRING), (r, v) -> r.RequiredRealm = v, r -> r.RequiredRealm).add()
            .append(new KeyedCodec<>("Required-Xp", Codec.FLOAT), (r, v) -> r.RequiredXp = v, r -> r.RequiredXp).add()
            .append(new KeyedCodec<>("Required-Manuals", Codec.INTEGER), (r, v) -> r.RequiredManuals = v, r -> r.RequiredManuals).add()
            .append(new KeyedCodec<>("Power-Multiplier", Codec.FLOAT), (r, v) -> r.PowerMultiplier = v, r -> r.PowerMultiplier).add()
            .append(new KeyedCodec<>("Qi-Cost-Multiplier", Codec.FLOAT), (r, v) -> r.QiCostMultiplier = v, r -> r.QiCostMultiplier).add()
            .append(new KeyedCodec<>("Cooldown-Multiplier", Codec.FLOAT), (r, v) -> r.CooldownMultiplier = v, r -> r.CooldownMultiplier).add()
            .build();

    private String Id = "";
    private String RequiredRealm = "";
    /**
     * With these defaults (no XP, no manuals, all multipliers 1), a stage asks for nothing, and
     * multiplying by its factors leaves a value unchanged.
     */
    private float RequiredXp = 0f;
    private int RequiredManuals = 0;
    private float PowerMultiplier = 1f;
    private float QiCostMultiplier = 1f;
    private float CooldownMultiplier = 1f;

    /** Codec-only constructor. */
    public MasteryStageRule() {
    }

    /**
     * Fills every field directly, with no clamping; the getters apply the floors when the values
     * are read.
     */
    public MasteryStageRule(String id, String requiredRealm, float requiredXp, int requiredManuals,
                            float powerMultiplier, float qiCostMultiplier, float cooldownMultiplier) {
        this.Id = id;
        this.RequiredRealm = requiredRealm;
        this.RequiredXp = requiredXp;
        this.RequiredManuals = requiredManuals;
        this.PowerMultiplier = powerMultiplier;
        this.QiCostMultiplier = qiCostMultiplier;
        this.CooldownMultiplier = cooldownMultiplier;
    }

    /** The realm the cultivator must have reached; null when any realm will do. */
    @Nullable
    public CultivationRealm getRequiredRealm() {
        // Resolved from the stored string on every call rather than cached.
        return CultivationRealm.fromName(RequiredRealm);
    }

    public float getRequiredXp() {
        // A negative threshold read from the file comes back as 0.
        return Math.max(0f, RequiredXp);
    }

    public int getRequiredManuals() {
        return Math.max(0, RequiredManuals);
    }

    public float getPowerMultiplier() {
        // Floored at 0 but not capped, so -0.5 reads as 0 and 2.5 stays 2.5. A multiplier of
        // exactly zero can therefore be passed on.
        return Math.max(0f, PowerMultiplier);
    }

    public float getQiCostMultiplier() {
        return Math.max(0f, QiCostMultiplier);
    }

    public float getCooldownMultiplier() {
        return Math.max(0f, CooldownMultiplier);
    }
}
