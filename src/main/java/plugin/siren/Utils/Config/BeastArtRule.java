package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Balance data for one beast art (an entry of the beast config's Beast-Arts): id, whether it is on,
 * the realm a beast must reach to perform it, its cooldown, its damage type and free-form params.
 */
public class BeastArtRule {

    public static final BuilderCodec<BeastArtRule> CODEC = BuilderCodec.builder(BeastArtRule.class, BeastArtRule::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (r, v) -> r.Id = v, r -> r.Id).add()
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (r, v) -> r.Enabled = v, r -> r.Enabled).add()
            .append(new KeyedCodec<>("Unlock-Realm", Codec.STRING), (r, v) -> r.UnlockRealm = v, r -> r.UnlockRealm).add()
            .append(new KeyedCodec<>("Cooldown-Seconds", Codec.FLOAT), (r, v) -> r.CooldownSeconds = v, r -> r.CooldownSeconds).add()
            .append(new KeyedCodec<>("Damage-Type", Codec.STRING), (r, v) -> r.DamageType = v, r -> r.DamageType).add()
            .append(new KeyedCodec<>("Params", ArrayCodec.ofBuilderCodec(TechniqueParam.CODEC, TechniqueParam[]::new)), (r, v) -> r.Params = v, r -> r.Params).add()
            .build();

    private String Id = "";
    private boolean Enabled = true;
    private String UnlockRealm = "BODY_REFINEMENT";
    private float CooldownSeconds = 0.0f;
    private String DamageType = "";
    private TechniqueParam[] Params = new TechniqueParam[0];

    /** Codec-only constructor. */
    public BeastArtRule() {
    }

    public BeastArtRule(String id, boolean enabled, String unlockRealm, float cooldownSeconds, String damageType,
                        TechniqueParam[] params) {
        this.Id = id;
        this.Enabled = enabled;
        this.UnlockRealm = unlockRealm;
        this.CooldownSeconds = cooldownSeconds;
        this.DamageType = damageType;
        this.Params = params;
    }

    public String getId() {
        return Id;
    }

    public boolean isEnabled() {
        return Enabled;
    }

    /** Name of the realm a beast must reach to perform this art. */
    public String getUnlockRealm() {
        return UnlockRealm;
    }

    public float getCooldownSeconds() {
        return CooldownSeconds;
    }

    /** Damage cause id of the art's strikes; blank for physical. */
    public String getDamageType() {
        return DamageType == null ? "" : DamageType;
    }

    /** The value of a named param (key compared ignoring case), or {@code fallback}. */
    public float getParam(String key, float fallback) {
        if (Params == null) return fallback;
        for (TechniqueParam param : Params) {
            if (param != null && key.equalsIgnoreCase(param.getKey())) return param.getValue();
        }
        return fallback;
    }
}
