package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;

/**
 * Balance data for a single technique: cost, cooldown, element affinity,
 * damage tag, race lock, gating flags and free-form numeric params.
 */
public class TechniqueRule {

    public static final BuilderCodec<TechniqueRule> CODEC = BuilderCodec.builder(TechniqueRule.class, TechniqueRule::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (r, v) -> r.Id = v, r -> r.Id).add()
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (r, v) -> r.Enabled = v, r -> r.Enabled).add()
            .append(new KeyedCodec<>("Dao-Specific", Codec.BOOLEAN), (r, v) -> r.DaoSpecific = v, r -> r.DaoSpecific).add()
            .append(new KeyedCodec<>("Required-Element", Codec.STRING), (r, v) -> r.RequiredElement = v, r -> r.RequiredElement).add()
            .append(new KeyedCodec<>("RequiredRace", Codec.STRING), (r, v) -> r.RequiredRace = v, r -> r.RequiredRace).add()
            .append(new KeyedCodec<>("Elements", Codec.STRING), (r, v) -> r.Elements = v, r -> r.Elements).add()
            .append(new KeyedCodec<>("Damage-Type", Codec.STRING), (r, v) -> r.DamageType = v, r -> r.DamageType).add()
            .append(new KeyedCodec<>("Requires-Unlock", Codec.BOOLEAN), (r, v) -> r.RequiresUnlock = v, r -> r.RequiresUnlock).add()
            .append(new KeyedCodec<>("Charged", Codec.BOOLEAN), (r, v) -> r.Charged = v, r -> r.Charged).add()
            .append(new KeyedCodec<>("Requires-Unarmed", Codec.BOOLEAN), (r, v) -> r.RequiresUnarmed = v, r -> r.RequiresUnarmed).add()
            .append(new KeyedCodec<>("Requires-Gates", Codec.STRING), (r, v) -> r.RequiresGates = v, r -> r.RequiresGates).add()
            .append(new KeyedCodec<>("Fusion-Only", Codec.BOOLEAN), (r, v) -> r.FusionOnly = v, r -> r.FusionOnly).add()
            .append(new KeyedCodec<>("Pact-Only", Codec.BOOLEAN), (r, v) -> r.PactOnly = v, r -> r.PactOnly).add()
            .append(new KeyedCodec<>("Unlock-Realm", Codec.STRING), (r, v) -> r.UnlockRealm = v, r -> r.UnlockRealm).add()
            .append(new KeyedCodec<>("Qi-Cost", Codec.FLOAT), (r, v) -> r.QiCost = v, r -> r.QiCost).add()
            .append(new KeyedCodec<>("Cooldown-Seconds", Codec.FLOAT), (r, v) -> r.CooldownSeconds = v, r -> r.CooldownSeconds).add()
            .append(new KeyedCodec<>("Params", ArrayCodec.ofBuilderCodec(TechniqueParam.CODEC, TechniqueParam[]::new)), (r, v) -> r.Params = v, r -> r.Params).add()
            .build();

    // Mutable fields filled by the codec; these initial values apply
    // whenever a key is missing from the config.
    private String Id = "";
    private boolean Enabled = true;
    private boolean DaoSpecific = false;
    private String RequiredElement = "";
    private String RequiredRace = "";
    private String Elements = "";
    private String DamageType = "";
    private boolean RequiresUnlock = true;
    private boolean Charged = false;
    private boolean RequiresUnarmed = false;
    private String RequiresGates = "";
    private boolean FusionOnly = false;
    private boolean PactOnly = false;
    private String UnlockRealm = "QI_CONDENSATION";
    private float QiCost = 0.0f;
    private float CooldownSeconds = 0.0f;
    private TechniqueParam[] Params = new TechniqueParam[0];

    /** Codec-only constructor. */
    public TechniqueRule() {
    }

    /** Manual constructor for rules declared in code. */
    public TechniqueRule(String id, boolean enabled, boolean daoSpecific, String requiredElement, String elements,
                         String damageType, String unlockRealm, float qiCost, float cooldownSeconds, TechniqueParam[] params) {
        this.Id = id;
        this.Enabled = enabled;
        this.DaoSpecific = daoSpecific;
        this.RequiredElement = requiredElement;
        this.Elements = elements;
        this.DamageType = damageType;
        this.UnlockRealm = unlockRealm;
        this.QiCost = qiCost;
        this.CooldownSeconds = cooldownSeconds;
        this.Params = params;
    }

    public String getId() {
        return Id;
    }

    public boolean isEnabled() {
        return Enabled;
    }

    public boolean isDaoSpecific() {
        return DaoSpecific;
    }

    /** The DAO element required to use this technique, resolved by name;
     *  null when the configured name does not resolve. */
    @Nullable
    public DaoElement getRequiredElement() {
        return DaoElement.fromName(RequiredElement);
    }

    /**
     * Race ID required to use this technique.
     *
     * @return the race ID, or null if no race gate
     */
    @Nullable
    public String getRequiredRace() {
        return (RequiredRace != null && !RequiredRace.isBlank()) ? RequiredRace : null;
    }

    /**
     * Sets the race required to use this technique.
     *
     * @param raceId the required race ID
     * @return this rule (mutated in place, chained)
     */
    public TechniqueRule forRace(String raceId) {
        this.RequiredRace = raceId;
        return this;
    }

    /** Distinct elements parsed from the comma-separated Elements value;
     *  names that don't resolve are skipped. */
    public List<DaoElement> getElements() {
        List<DaoElement> out = new ArrayList<>();
        if (Elements == null || Elements.isBlank()) return out;
        for (String token : Elements.split(",")) {
            DaoElement element = DaoElement.fromName(token);
            if (element != null && !out.contains(element)) out.add(element);
        }
        return out;
    }

    public String getDamageType() {
        return DamageType == null ? "" : DamageType;
    }

    /** Whether this technique must be unlocked before use. */
    public boolean isRequiresUnlock() {
        return RequiresUnlock;
    }

    /** Opts out of the unlock requirement. */
    public TechniqueRule freelyAvailable() {
        this.RequiresUnlock = false;
        return this;
    }

    /** Flags this technique as a charged ability. */
    public TechniqueRule charged() {
        this.Charged = true;
        return this;
    }

    public boolean isCharged() {
        return Charged;
    }

    /** Flags this technique as usable only while unarmed. */
    public TechniqueRule unarmedOnly() {
        this.RequiresUnarmed = true;
        return this;
    }

    public boolean isRequiresUnarmed() {
        return RequiresUnarmed;
    }

    /** Distinct, trimmed gate IDs from the comma-separated Requires-Gates
     *  value. Empty means no gate requirement. */
    public List<String> getRequiredGates() {
        List<String> out = new ArrayList<>();
        if (RequiresGates == null || RequiresGates.isBlank()) return out;
        for (String token : RequiresGates.split(",")) {
            String trimmed = token.trim();
            if (!trimmed.isEmpty() && !out.contains(trimmed)) out.add(trimmed);
        }
        return out;
    }

    public TechniqueRule requiresGates(String... gateIds) {
        this.RequiresGates = gateIds == null ? "" : String.join(",", gateIds);
        return this;
    }

    /** Flags this technique as usable only in fusion mode. */
    public TechniqueRule fusionOnly() {
        this.FusionOnly = true;
        return this;
    }

    public boolean isFusionOnly() {
        return FusionOnly;
    }

    /** Flags this technique as usable only in pact mode. */
    public TechniqueRule pactOnly() {
        this.PactOnly = true;
        return this;
    }

    public boolean isPactOnly() {
        return PactOnly;
    }

    /** Name of the earliest realm at which this technique is unlocked. */
    public String getUnlockRealm() {
        return UnlockRealm;
    }

    /** Qi cost of casting this technique. */
    public float getQiCost() {
        return QiCost;
    }

    /** Cooldown window in seconds after a cast. */
    public float getCooldownSeconds() {
        return CooldownSeconds;
    }

    /**
     * Returns the value of a named parameter (key compared ignoring case),
     * or the supplied fallback when no matching entry exists in {@link #Params}.
     */
    public float getParam(String key, float fallback) {
        if (Params == null) return fallback;
        for (TechniqueParam param : Params) {
            if (param == null) continue;
            if (key.equalsIgnoreCase(param.getKey())) return param.getValue();
        }
        return fallback;
    }
}
