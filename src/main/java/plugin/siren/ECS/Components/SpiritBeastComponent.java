package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;

/**
 * A cultivator's bound spirit beast, kept on the player: its species (the wild role id it was tamed
 * or hatched as), its own realm, stage and XP, and its evolution lineage. The summoned beast entity
 * and the arts' cooldowns are not saved: a beast is dismissed when its owner leaves.
 */
public class SpiritBeastComponent implements Component<EntityStore> {

    public static final BuilderCodec<SpiritBeastComponent> CODEC = BuilderCodec.builder(SpiritBeastComponent.class, SpiritBeastComponent::new)
            .append(new KeyedCodec<>("SpeciesRoleId", Codec.STRING), (c, v) -> c.speciesRoleId = v, c -> c.speciesRoleId).add()
            .append(new KeyedCodec<>("Realm", Codec.STRING),
                    (c, v) -> c.realm = orDefault(CultivationRealm.fromName(v), CultivationRealm.BODY_REFINEMENT), c -> c.realm.name()).add()
            .append(new KeyedCodec<>("Stage", Codec.STRING),
                    (c, v) -> c.stage = orDefault(CultivationStage.fromName(v), CultivationStage.EARLY), c -> c.stage.name()).add()
            .append(new KeyedCodec<>("Xp", Codec.FLOAT), (c, v) -> c.xp = v, c -> c.xp).add()
            .append(new KeyedCodec<>("OriginRoleId", Codec.STRING), (c, v) -> c.originRoleId = v, c -> c.originRoleId).add()
            .append(new KeyedCodec<>("Evolutions", Codec.INTEGER), (c, v) -> c.evolutions = v, c -> c.evolutions).add()
            .build();

    @Nullable
    private static volatile ComponentType<EntityStore, SpiritBeastComponent> TYPE;

    private String speciesRoleId = "";
    private CultivationRealm realm = CultivationRealm.BODY_REFINEMENT;
    private CultivationStage stage = CultivationStage.EARLY;
    private float xp = 0f;
    private String originRoleId = "";
    private int evolutions = 0;

    // Not saved: the summoned entity and when each art is ready again (epoch millis).
    @Nullable
    private Ref<EntityStore> beastRef;
    private final Map<String, Long> artReadyAtMillis = new HashMap<>();

    public SpiritBeastComponent() {
    }

    public static void init(@Nullable ComponentType<EntityStore, SpiritBeastComponent> type) {
        TYPE = type;
    }

    @Nullable
    public static ComponentType<EntityStore, SpiritBeastComponent> getComponentType() {
        return TYPE;
    }

    private static <T> T orDefault(@Nullable T value, T fallback) {
        return value == null ? fallback : value;
    }

    /** Whether a species is bound. */
    public boolean hasBeast() {
        return speciesRoleId != null && !speciesRoleId.isBlank();
    }

    @Nonnull
    public String getSpeciesRoleId() {
        return speciesRoleId == null ? "" : speciesRoleId;
    }

    /** Binds a fresh beast of this species: Body Refinement Early, no XP, no lineage. */
    public void bind(@Nonnull String roleId) {
        this.speciesRoleId = roleId;
        this.realm = CultivationRealm.BODY_REFINEMENT;
        this.stage = CultivationStage.EARLY;
        this.xp = 0f;
        this.originRoleId = "";
        this.evolutions = 0;
        this.artReadyAtMillis.clear();
    }

    /** Forgets the bound beast entirely (the summoned entity must be despawned first). */
    public void release() {
        bind("");
        this.beastRef = null;
    }

    /** The beast becomes {@code targetRoleId}, keeping its realm, stage and XP; the first form is kept as its origin. */
    public void evolveTo(@Nonnull String targetRoleId) {
        if (evolutions == 0 || originRoleId.isBlank()) {
            originRoleId = speciesRoleId;
        }
        speciesRoleId = targetRoleId;
        evolutions++;
    }

    public boolean hasEvolved() {
        return evolutions > 0;
    }

    /** The species the beast was first bound as (its own species when it never evolved). */
    @Nonnull
    public String getOriginRoleId() {
        return originRoleId == null || originRoleId.isBlank() ? getSpeciesRoleId() : originRoleId;
    }

    public int getEvolutions() {
        return evolutions;
    }

    @Nullable
    public Ref<EntityStore> getBeastRef() {
        return beastRef;
    }

    public void setBeastRef(@Nullable Ref<EntityStore> beastRef) {
        this.beastRef = beastRef;
    }

    /** Whether the beast is out in the world now. */
    public boolean isSummoned() {
        return beastRef != null && beastRef.isValid();
    }

    @Nonnull
    public CultivationRealm getRealm() {
        return realm;
    }

    public void setRealm(@Nonnull CultivationRealm realm) {
        this.realm = realm;
    }

    @Nonnull
    public CultivationStage getStage() {
        return stage;
    }

    public void setStage(@Nonnull CultivationStage stage) {
        this.stage = stage;
    }

    public float getXp() {
        return xp;
    }

    public void setXp(float xp) {
        this.xp = Math.max(0f, xp);
    }

    public void addXp(float amount) {
        setXp(xp + amount);
    }

    /** Realm and stage as one number: realm index times the stages per realm, plus the stage index. */
    public int getGlobalLevel() {
        return realm.ordinal() * CultivationStage.values().length + stage.ordinal();
    }

    /** When the art is ready again (epoch millis); 0 when it never was performed. */
    public long getArtReadyAtMillis(@Nonnull String artId) {
        Long readyAt = artReadyAtMillis.get(artId);
        return readyAt == null ? 0L : readyAt;
    }

    public void setArtReadyAtMillis(@Nonnull String artId, long readyAtMillis) {
        artReadyAtMillis.put(artId, readyAtMillis);
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        SpiritBeastComponent copy = new SpiritBeastComponent();
        copy.speciesRoleId = this.speciesRoleId;
        copy.realm = this.realm;
        copy.stage = this.stage;
        copy.xp = this.xp;
        copy.originRoleId = this.originRoleId;
        copy.evolutions = this.evolutions;
        return copy;
    }
}
