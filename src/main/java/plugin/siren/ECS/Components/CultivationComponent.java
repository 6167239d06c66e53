/*
 * Holds one entity's cultivation progress for the ECS. It stores the realm and stage as enum
 * ordinals, plus a qi amount, a seclusion start time, and personal-best and solo-meditation
 * statistics, all written and read through CODEC. A separate provider view is set by
 * setProviderView and is never serialised; while present it overrides the stored realm in
 * getRealm. getStoredRealm and getStage always read the stored ordinals. The copy constructor
 * carries every field across, including the provider view, so clone yields a separate copy whose
 * fields can change without touching this instance.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;

/**
 * Component that tracks a player's cultivation state including
 * realm, stage, and qi amount.
 */
public class CultivationComponent implements Component<EntityStore> {

    /**
     * Each key pairs a setter lambda with a getter lambda on the same field. Realm and stage
     * persist as int ordinals, so reordering the CultivationRealm or CultivationStage constants
     * would change what saved values decode to. The three provider fields have no key, so a
     * component built by the codec starts with providerCached false until setProviderView is
     * called.
     */
    public static final BuilderCodec<CultivationComponent> CODEC =
            BuilderCodec.builder(CultivationComponent.class, CultivationComponent::new)
                    .append(new KeyedCodec<>("Realm", Codec.INTEGER),
                            (c, v) -> c.realm = v,
                            c -> c.realm)
                    .add()
                    .append(new KeyedCodec<>("Stage", Codec.INTEGER),
                            (c, v) -> c.stage = v,
                            c -> c.stage)
                    .add()
                    .append(new KeyedCodec<>("Qi", Codec.FLOAT),
                            (c, v) -> c.qi = v,
                            c -> c.qi)
                    .add()
                    .append(new KeyedCodec<>("SeclusionStartMillis", Codec.LONG),
                            (c, v) -> c.seclusionStartMillis = v,
                            c -> c.seclusionStartMillis)
                    .add()
                    .append(new KeyedCodec<>("FastestBreakthroughSeconds", Codec.FLOAT),
                            (c, v) -> c.fastestBreakthroughSeconds = v,
                            c -> c.fastestBreakthroughSeconds)
                    .add()
                    .append(new KeyedCodec<>("LongestMeditationStreakSeconds", Codec.FLOAT),
                            (c, v) -> c.longestMeditationStreakSeconds = v,
                            c -> c.longestMeditationStreakSeconds)
                    .add()
                    .append(new KeyedCodec<>("SoloLifetimeMeditationHours", Codec.FLOAT),
                            (c, v) -> c.soloLifetimeMeditationHours = v,
                            c -> c.soloLifetimeMeditationHours)
                    .add()
                    .append(new KeyedCodec<>("SoloStreakDays", Codec.INTEGER),
                            (c, v) -> c.soloStreakDays = v,
                            c -> c.soloStreakDays)
                    .add()
                    .append(new KeyedCodec<>("SoloLastMeditationDayEpoch", Codec.LONG),
                            (c, v) -> c.soloLastMeditationDayEpoch = v,
                            c -> c.soloLastMeditationDayEpoch)
                    .add()
                    .build();

    /**
     * Ordinal into CultivationRealm; getRealm ignores it while a provider view is cached.
     */
    private int realm;
    private int stage;
    private float qi;
    /**
     * Zero means not secluded; isSecluded treats any positive value as an active seclusion start.
     */
    private long seclusionStartMillis;
    /** Personal bests; -1 means no breakthrough recorded yet. */
    private float fastestBreakthroughSeconds = -1f;
    private float longestMeditationStreakSeconds;
    private float soloLifetimeMeditationHours;
    private int soloStreakDays;
    /**
     * Day counter paired with soloStreakDays; this class stores it without checking or deriving
     * it.
     */
    private long soloLastMeditationDayEpoch;

    // Not serialised by CODEC: cached provider view.
    private boolean providerCached;
    /**
     * Realm ordinal and level from the provider view, meaningful only while providerCached is
     * true, though setProviderView writes them whatever present is.
     */
    private int providerRealm;
    private int providerLevel;

    public static ComponentType<EntityStore, CultivationComponent> getComponentType() {
        return Cultivation.get().getCultivationComponentType();
    }

    /**
     * fastestBreakthroughSeconds keeps its -1 initialiser and the other statistics start at zero,
     * so a new component reads as not secluded with no records.
     */
    public CultivationComponent() {
        // Fresh players start at the first realm and stage.
        this.realm = CultivationRealm.BODY_REFINEMENT.ordinal();
        this.stage = CultivationStage.EARLY.ordinal();
        this.qi = 0f;
    }

    public CultivationComponent(CultivationComponent other) {
        this.realm = other.realm;
        this.stage = other.stage;
        this.qi = other.qi;
        this.seclusionStartMillis = other.seclusionStartMillis;
        this.fastestBreakthroughSeconds = other.fastestBreakthroughSeconds;
        this.longestMeditationStreakSeconds = other.longestMeditationStreakSeconds;
        this.soloLifetimeMeditationHours = other.soloLifetimeMeditationHours;
        this.soloStreakDays = other.soloStreakDays;
        this.soloLastMeditationDayEpoch = other.soloLastMeditationDayEpoch;
        this.providerCached = other.providerCached;
        this.providerRealm = other.providerRealm;
        this.providerLevel = other.providerLevel;
    }

    public long getSeclusionStartMillis() {
        return seclusionStartMillis;
    }

    public void setSeclusionStartMillis(long millis) {
        this.seclusionStartMillis = millis;
    }

    /**
     * Strict greater-than: zero or a negative start time reads as not secluded, e.g. the 0 left by
     * the no-argument constructor.
     */
    public boolean isSecluded() {
        return seclusionStartMillis > 0;
    }

    public float getFastestBreakthroughSeconds() {
        return fastestBreakthroughSeconds;
    }

    public void setFastestBreakthroughSeconds(float seconds) {
        this.fastestBreakthroughSeconds = seconds;
    }

    public float getLongestMeditationStreakSeconds() {
        return longestMeditationStreakSeconds;
    }

    public void setLongestMeditationStreakSeconds(float seconds) {
        this.longestMeditationStreakSeconds = seconds;
    }

    public float getSoloLifetimeMeditationHours() {
        return soloLifetimeMeditationHours;
    }

    public void setSoloLifetimeMeditationHours(float hours) {
        this.soloLifetimeMeditationHours = hours;
    }

    public int getSoloStreakDays() {
        return soloStreakDays;
    }

    public void setSoloStreakDays(int days) {
        this.soloStreakDays = days;
    }

    public long getSoloLastMeditationDayEpoch() {
        return soloLastMeditationDayEpoch;
    }

    public void setSoloLastMeditationDayEpoch(long dayEpoch) {
        this.soloLastMeditationDayEpoch = dayEpoch;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new CultivationComponent(this);
    }

    public CultivationRealm getRealm() {
        // Example: stored realm 0 with setProviderView(true, 2, 5) resolves ordinal 2; after
        // setProviderView(false, ...) it falls back to 0. Stage is never taken from the provider.
        return CultivationRealm.get(providerCached ? providerRealm : realm);
    }

    /**
     * Stored realm. Unlike {@link #getRealm()} this never prefers the provider-cached view.
     */
    public CultivationRealm getStoredRealm() {
        return CultivationRealm.get(realm);
    }

    /**
     * Writes only the stored ordinal. While a provider view is cached, getRealm keeps returning
     * the provider realm, so the change shows there only once the view is cleared or updated.
     */
    public void setRealm(CultivationRealm realm) {
        this.realm = realm.ordinal();
    }

    // Provider-authoritative view.
    public void setProviderView(boolean present, int realmOrdinal, int level) {
        this.providerCached = present;
        this.providerRealm = realmOrdinal;
        this.providerLevel = level;
    }

    public boolean hasProviderView() {
        return providerCached;
    }

    public int getProviderLevel() {
        return providerLevel;
    }

    public CultivationStage getStage() {
        return CultivationStage.get(stage);
    }

    public void setStage(CultivationStage stage) {
        this.stage = stage.ordinal();
    }

    public float getQi() {
        return qi;
    }

    public void setQi(float qi) {
        this.qi = qi;
    }

    /**
     * Adds without clamping, so a negative amount lowers qi and may take it below zero.
     */
    public void addQi(float amount) {
        this.qi += amount;
    }
}
