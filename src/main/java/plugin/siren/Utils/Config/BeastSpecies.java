package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Dao.DaoElement;

/**
 * Config entry describing a beast species, keyed by its NPC role id, with
 * optional arts, evolution, mount and flying settings.
 */
public class BeastSpecies {

    public static final BuilderCodec<BeastSpecies> CODEC = BuilderCodec
            .builder(BeastSpecies.class, BeastSpecies::new)
            .append(new KeyedCodec<>("RoleId", Codec.STRING),
                    (o, v) -> o.RoleId = v, o -> o.RoleId).add()
            .append(new KeyedCodec<>("SummonRoleId", Codec.STRING),
                    (o, v) -> o.SummonRoleId = v, o -> o.SummonRoleId).add()
            .append(new KeyedCodec<>("Kind", Codec.STRING),
                    (o, v) -> o.Kind = v, o -> o.Kind).add()
            .append(new KeyedCodec<>("Element", Codec.STRING),
                    (o, v) -> o.Element = v, o -> o.Element).add()
            .append(new KeyedCodec<>("TameChance", Codec.FLOAT),
                    (o, v) -> o.TameChance = v, o -> o.TameChance).add()
            .append(new KeyedCodec<>("MinRealm", Codec.INTEGER),
                    (o, v) -> o.MinRealm = v, o -> o.MinRealm).add()
            .append(new KeyedCodec<>("Power", Codec.FLOAT),
                    (o, v) -> o.Power = v, o -> o.Power).add()
            .append(new KeyedCodec<>("EggWeight", Codec.FLOAT),
                    (o, v) -> o.EggWeight = v, o -> o.EggWeight).add()
            // Optional — starter art IDs, comma-separated
            .append(new KeyedCodec<>("Arts", Codec.STRING),
                    (o, v) -> o.Arts = v, o -> o.Arts).add()
            // Evolution target: species id this beast evolves into; empty = no evolution
            .append(new KeyedCodec<>("EvolvesTo", Codec.STRING),
                    (o, v) -> o.EvolvesTo = v, o -> o.EvolvesTo).add()
            // Realm at which evolution triggers
            .append(new KeyedCodec<>("EvolveRealm", Codec.INTEGER),
                    (o, v) -> o.EvolveRealm = v, o -> o.EvolveRealm).add()
            // Mount lifecycle
            .append(new KeyedCodec<>("Mountable", Codec.BOOLEAN),
                    (o, v) -> o.Mountable = v, o -> o.Mountable).add()
            .append(new KeyedCodec<>("MountRealm", Codec.INTEGER),
                    (o, v) -> o.MountRealm = v, o -> o.MountRealm).add()
            .append(new KeyedCodec<>("MountRoleId", Codec.STRING),
                    (o, v) -> o.MountRoleId = v, o -> o.MountRoleId).add()
            // Flying
            .append(new KeyedCodec<>("Flying", Codec.BOOLEAN),
                    (o, v) -> o.Flying = v, o -> o.Flying).add()
            .append(new KeyedCodec<>("FlySpeedHorizontal", Codec.FLOAT),
                    (o, v) -> o.FlySpeedHorizontal = v, o -> o.FlySpeedHorizontal).add()
            .append(new KeyedCodec<>("FlySpeedVertical", Codec.FLOAT),
                    (o, v) -> o.FlySpeedVertical = v, o -> o.FlySpeedVertical).add()
            .build();

    /** Hytale NPC role id. */
    private String RoleId = "";

    /** Role used when summoning. If blank, uses RoleId. */
    private String SummonRoleId = "";

    /** BeastKind name; unknown names fall back to GUARDIAN. */
    private String Kind = BeastKind.GUARDIAN.name();

    /** DaoElement name. */
    private String Element = DaoElement.WOOD.name();

    /** Taming probability. */
    private float TameChance = 0.35f;

    /** Minimum realm for this species. */
    private int MinRealm = 0;

    /** Power multiplier. */
    private float Power = 1.0f;

    /** Relative weight used by random species rolls. */
    private float EggWeight = 1.0f;

    /** Comma-separated starter art IDs. */
    private String Arts = "";

    /** Species id this beast evolves into. Empty = no evolution. */
    private String EvolvesTo = "";

    /** Realm at which evolution triggers. */
    private int EvolveRealm = 3;

    // ── Mount fields ──

    /** Whether this species can be ridden. */
    private boolean Mountable = false;

    /** Minimum realm to mount. */
    private int MountRealm = 3;

    /** Mount role id override. Empty = "Cultivation_Mount_&lt;RoleId&gt;". */
    private String MountRoleId = "";

    // ── Flying fields ──

    /** Whether this species can fly. */
    private boolean Flying = false;

    /** Horizontal fly speed. */
    private float FlySpeedHorizontal = 8.0f;

    /** Vertical fly speed. */
    private float FlySpeedVertical = 6.0f;

    public BeastSpecies() {}

    public BeastSpecies(String roleId, String summonRoleId, BeastKind kind, DaoElement element,
            float tameChance, int minRealm, float power, float eggWeight) {
        this.RoleId = roleId;
        this.SummonRoleId = summonRoleId;
        this.Kind = kind.name();
        this.Element = element.name();
        this.TameChance = tameChance;
        this.MinRealm = minRealm;
        this.Power = power;
        this.EggWeight = eggWeight;
    }

    // ── Getters ──

    public String getRoleId() { return RoleId; }
    public String getSummonRoleId() { return SummonRoleId == null || SummonRoleId.isBlank() ? RoleId : SummonRoleId; }
    public BeastKind getKind() { BeastKind k = BeastKind.fromName(Kind); return k != null ? k : BeastKind.GUARDIAN; }
    @Nullable public DaoElement getElement() { return DaoElement.fromName(Element); }
    public float getTameChance() { return TameChance; }
    public int getMinRealm() { return MinRealm; }
    public float getPower() { return Power; }
    public float getEggWeight() { return EggWeight; }

    // ── Builder helpers ──

    /** Sets the art IDs as a comma-separated string. */
    public BeastSpecies withArts(String... artIds) {
        this.Arts = String.join(",", artIds);
        return this;
    }

    /** Sets the evolution target species + realm. */
    public BeastSpecies evolvesTo(String targetSpeciesId, int atRealm) {
        this.EvolvesTo = targetSpeciesId;
        this.EvolveRealm = atRealm;
        return this;
    }

    public BeastSpecies mountable(int mountRealm) {
        this.Mountable = true;
        this.MountRealm = mountRealm;
        return this;
    }

    public BeastSpecies flying(float horizontal, float vertical) {
        this.Flying = true;
        this.FlySpeedHorizontal = horizontal;
        this.FlySpeedVertical = vertical;
        return this;
    }

    /** Returns the art IDs as a list. */
    public List<String> getArtIds() {
        if (Arts == null || Arts.isBlank()) return List.of();
        List<String> ids = new ArrayList<>();
        for (String s : Arts.split(",")) {
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) ids.add(trimmed);
        }
        return ids;
    }

    // ── Evolution ──

    @Nullable public String getEvolvesTo() {
        return EvolvesTo == null || EvolvesTo.isBlank() ? null : EvolvesTo;
    }
    public int getEvolveRealm() { return EvolveRealm; }

    // ── Mount getters ──

    public boolean isMountable() { return Mountable; }
    public int getMountRealm() { return MountRealm; }
    public String getMountRoleId() {
        return MountRoleId == null || MountRoleId.isBlank() ? "Cultivation_Mount_" + RoleId : MountRoleId;
    }

    // ── Flying getters ──

    public boolean isFlying() { return Flying; }
    public float getFlySpeedHorizontal() { return FlySpeedHorizontal; }
    public float getFlySpeedVertical() { return FlySpeedVertical; }

    /** Translation key for the beast species display name. */
    public String getTranslationKey() {
        return "server.cultivation.beast.species." + RoleId;
    }
}
