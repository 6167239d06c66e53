/*
 * Describes one rule that combines two parent techniques into a result technique, gated by a
 * required realm and priced in Qi, failure chance and cooldown. It is built through CODEC or the
 * full constructor. The getters clamp numbers on each read, and getParam looks up extra named
 * float values in the Params array.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;

public class TechniqueFusionRule {

    /**
     * Params is decoded as an array of TechniqueParam objects through ArrayCodec, using each
     * element's own CODEC.
     */
    public static final BuilderCodec<TechniqueFusionRule> CODEC =
            BuilderCodec.builder(TechniqueFusionRule.class, TechniqueFusionRule::new)
                    .append(new KeyedCodec<>("Id", Codec.STRING),
                            (r, s) -> r.Id = s, r -> r.Id).add()
                    .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN),
                            (r, b) -> r.Enabled = b, r -> r.Enabled).add()
                    .append(new KeyedCodec<>("ParentA", Codec.STRING),
                            (r, s) -> r.ParentA = s, r -> r.ParentA).add()
                    .append(new KeyedCodec<>("ParentB", Codec.STRING),
                            (r, s) -> r.ParentB = s, r -> r.ParentB).add()
                    .append(new KeyedCodec<>("ResultTechnique", Codec.STRING),
                            (r, s) -> r.ResultTechnique = s, r -> r.ResultTechnique).add()
                    .append(new KeyedCodec<>("Required-Realm", Codec.STRING),
                            (r, s) -> r.RequiredRealm = s, r -> r.RequiredRealm).add()
                    .append(new KeyedCodec<>("Qi-Cost", Codec.FLOAT),
                            (r, f) -> r.QiCost = f, r -> r.QiCost).add()
                    .append(new KeyedCodec<>("Failure-Chance-Percent", Codec.FLOAT),
                            (r, f) -> r.FailureChancePercent = f, r -> r.FailureChancePercent).add()
                    .append(new KeyedCodec<>("Cooldown-Seconds", Codec.FLOAT),
                            (r, f) -> r.CooldownSeconds = f, r -> r.CooldownSeconds).add()
                    .append(new KeyedCodec<>("Consume-Parents", Codec.BOOLEAN),
                            (r, b) -> r.ConsumeParents = b, r -> r.ConsumeParents).add()
                    .append(new KeyedCodec<>("Params", ArrayCodec.ofBuilderCodec(TechniqueParam.CODEC, TechniqueParam[]::new)),
                            (r, a) -> r.Params = a, r -> r.Params).add()
                    .build();

    /**
     * Empty strings are the defaults for the technique ids and the realm name. Numeric costs
     * default to 0, so a rule that leaves them unset costs nothing and never fails.
     */
    private String Id = "";
    private boolean Enabled = true;
    private String ParentA = "";
    private String ParentB = "";
    private String ResultTechnique = "";
    private String RequiredRealm = "";
    private float QiCost = 0f;
    private float FailureChancePercent = 0f;
    private float CooldownSeconds = 0f;
    private boolean ConsumeParents = true;
    /**
     * Starts as an empty array, so getParam falls back to its default value when no parameters
     * were given.
     */
    private TechniqueParam[] Params = new TechniqueParam[0];

    public TechniqueFusionRule() {
    }

    /**
     * Stores the params array reference as passed, and nothing here validates the values.
     */
    public TechniqueFusionRule(String id, boolean enabled, String parentA, String parentB,
                               String resultTechnique, String requiredRealm, float qiCost,
                               float failureChancePercent, float cooldownSeconds,
                               boolean consumeParents, TechniqueParam[] params) {
        this.Id = id;
        this.Enabled = enabled;
        this.ParentA = parentA;
        this.ParentB = parentB;
        this.ResultTechnique = resultTechnique;
        this.RequiredRealm = requiredRealm;
        this.QiCost = qiCost;
        this.FailureChancePercent = failureChancePercent;
        this.CooldownSeconds = cooldownSeconds;
        this.ConsumeParents = consumeParents;
        this.Params = params;
    }

    public String getId() {
        return Id;
    }

    public boolean isEnabled() {
        return Enabled;
    }

    public String getParentA() {
        return ParentA;
    }

    public String getParentB() {
        return ParentB;
    }

    public String getResultTechnique() {
        return ResultTechnique;
    }

    /**
     * Resolved from the stored text on every call, and it may be null. Callers must handle the
     * null case, which includes the default empty name if fromName finds no match for it.
     */
    @Nullable
    public CultivationRealm getRequiredRealm() {
        return CultivationRealm.fromName(RequiredRealm);
    }

    public float getQiCost() {
        // Negative costs read as 0.
        return Math.max(0f, QiCost);
    }

    public float getFailureChancePercent() {
        // Clamped into the range 0 to 100. For example, 150 reads as 100, -5 reads as 0, and 37.5
        // is unchanged.
        return Math.max(0f, Math.min(100f, FailureChancePercent));
    }

    public float getCooldownSeconds() {
        // Negative cooldowns read as 0 seconds.
        return Math.max(0f, CooldownSeconds);
    }

    public boolean isConsumeParents() {
        return ConsumeParents;
    }

    /**
     * Does a linear scan with a key match that ignores letter case. The first match wins if keys
     * repeat, and defaultValue is returned when Params is null or nothing matches. key must not be
     * null, because equalsIgnoreCase is called on it.
     */
    public float getParam(String key, float defaultValue) {
        if (Params == null) {
            return defaultValue;
        }
        for (TechniqueParam p : Params) {
            // Null entries are skipped. An entry whose key is null simply fails to match, since
            // equalsIgnoreCase returns false for a null argument.
            if (p != null && key.equalsIgnoreCase(p.getKey())) {
                return p.getValue();
            }
        }
        return defaultValue;
    }
}
