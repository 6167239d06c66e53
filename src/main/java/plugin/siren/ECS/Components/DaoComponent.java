package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;

/**
 * Persistent Dao state on an entity: the chosen {@link DaoElement}, per-element
 * affinities, the Yin/Yang balance, the last switch time, karma and a few
 * one-time flags.
 *
 * <p><b>Encoding note:</b> the chosen element and the affinities persist as
 * string fields: the element name ({@code ChosenElement}) plus an
 * {@code "Element:value,..."} affinities list ({@code Affinities}).
 *
 * <p>A fresh component has every affinity implicitly {@code 0}, a centered
 * Yin/Yang balance (see {@link #getYinPercent()}), and no chosen element.
 */
public class DaoComponent implements Component<EntityStore> {

    /**
     * Persistence codec. The element and affinities are stored as strings
     * (element name, and a compact {@code "Element:value,..."} string), mirroring
     * the string helpers below.
     */
    public static final BuilderCodec<DaoComponent> CODEC = BuilderCodec.builder(DaoComponent.class, DaoComponent::new).append(new KeyedCodec<String>("ChosenElement", Codec.STRING)
            , (component, value) -> component.chosenElement = value, component -> component.chosenElement).add().append(new KeyedCodec<String>("Affinities", Codec.STRING)
            , (component, value) -> component.setAffinitiesString(value), component -> component.getAffinitiesString()).add().append(new KeyedCodec<Float>("Yin", Codec.FLOAT)
            , (component, value) -> component.yin = value, component -> component.yin).add().append(new KeyedCodec<Float>("Yang"
            , Codec.FLOAT), (component, value) -> component.yang = value, component -> component.yang).add().append(new KeyedCodec<Long>("LastSwitchMillis", Codec.LONG)
            , (component, value) -> component.lastSwitchMillis = value, component -> component.lastSwitchMillis).add().append(new KeyedCodec<String>("DriftWarnedElement", Codec.STRING)
            , (component, value) -> component.driftWarnedElement = value, component -> component.driftWarnedElement).add().append(new KeyedCodec<String>("AnnouncedPath"
            , Codec.STRING), (component, value) -> component.announcedPath = value, component -> component.announcedPath).add().append(new KeyedCodec<Float>("Karma"
            , Codec.FLOAT), (component, value) -> component.karma = value, component -> component.karma).add().append(new KeyedCodec<Long>("KarmaDecayedMillis", Codec.LONG)
            , (component, value) -> component.karmaDecayedMillis = value, component -> component.karmaDecayedMillis).add().append(new KeyedCodec<Boolean>("MutantRootMigrated", Codec.BOOLEAN)
            , (component, value) -> component.mutantRootMigrated = value, component -> component.mutantRootMigrated).add().build();

    /** Returns the component type registered for {@code DaoComponent}. */
    public static ComponentType<EntityStore, DaoComponent> getComponentType() {
        return plugin.siren.Cultivation.get().getDaoComponentType();
    }

    /**
     * The element the entity has chosen to cultivate, stored as the
     * {@link DaoElement} name, or empty when unchosen.
     */
    private String chosenElement = "";

    /** Per-element affinity; absent elements read as {@code 0} via {@link #getAffinity(DaoElement)}. */
    private final Map<DaoElement, Float> affinities = new EnumMap(DaoElement.class);

    /** Yin balance, never below zero. */
    private float yin;

    /** Yang balance, never below zero. */
    private float yang;

    /** Epoch-millis of the most recent switch; {@code 0} by default. */
    private long lastSwitchMillis;

    /**
     * The element whose drift warning has already been sent, as
     * {@link DaoElement#name()}, or empty.
     */
    private String driftWarnedElement = "";

    /** The cultivation path that has already been announced, or empty if none yet. */
    private String announcedPath = "";

    /** Current karma balance. Never negative. */
    private float karma;

    /** Epoch-millis of the last time this player's karma was decayed; {@code 0} by default. */
    private long karmaDecayedMillis;

    /**
     * {@code true} once the one-time "Mutant" root migration has run for this
     * entity. Default {@code false}.
     */
    private boolean mutantRootMigrated;

    /**
     * Blank component: no chosen element, empty affinities, empty Yin/Yang (so
     * {@link #getYinPercent()} reports the 50/50 center).
     */
    public DaoComponent() {
    }

    /**
     * Copy constructor backing {@link #clone()}. Copies every field; affinities are
     * copied into this component's own map so the clone is independent of the
     * original.
     */
    public DaoComponent(DaoComponent other) {
        this.chosenElement = other.chosenElement;
        this.affinities.putAll(other.affinities);
        this.yin = other.yin;
        this.yang = other.yang;
        this.lastSwitchMillis = other.lastSwitchMillis;
        this.driftWarnedElement = other.driftWarnedElement;
        this.announcedPath = other.announcedPath;
        this.karma = other.karma;
        this.karmaDecayedMillis = other.karmaDecayedMillis;
        this.mutantRootMigrated = other.mutantRootMigrated;
    }

    /** {@inheritDoc} Copy via {@link #DaoComponent(DaoComponent)}. */
    @Override
    @Nullable
    public Component<EntityStore> clone() {
        return new DaoComponent(this);
    }

    /**
     * The chosen Dao element, or {@code null} when unchosen.
     * Decoded from the persisted {@link #chosenElement} string via
     * {@link DaoElement#fromName}.
     */
    @Nullable
    public DaoElement getChosenElement() {
        return DaoElement.fromName(chosenElement);
    }

    /** Chooses (or, with {@code null}, clears) the element being cultivated. Stores the name. */
    public void setChosenElement(@Nullable DaoElement element) {
        chosenElement = element == null ? "" : element.name();
    }

    /** Affinity for {@code element}; elements never trained read as {@code 0}. */
    public float getAffinity(DaoElement element) {
        return affinities.getOrDefault(element, 0.0F);
    }

    /** Raises {@code element} affinity by {@code amount} (merge-sums with any existing value). */
    public void addAffinity(DaoElement element, float amount) {
        affinities.merge(element, amount, Float::sum);
    }

    /**
     * The element with the highest positive affinity, or {@code null} if none is
     * above zero. Ties keep the first one found, since the comparison uses strict
     * {@code >}.
     */
    @Nullable
    public DaoElement getStrongestAffinity() {
        DaoElement best = null;
        float bestValue = 0.0F;

        for (Map.Entry<DaoElement, Float> e : this.affinities.entrySet()) {
            if (e.getValue() > bestValue) {
                bestValue = e.getValue();
                best = e.getKey();
            }
        }

        return best;
    }

    /** Current Yin balance. */
    public float getYin() {
        return this.yin;
    }

    /** Current Yang balance. */
    public float getYang() {
        return this.yang;
    }

    /** Adds {@code amount} to Yin (negative amounts subtract), clamping the result to {@code >= 0}. */
    public void addYin(float amount) {
        this.yin = Math.max(0.0F, this.yin + amount);
    }

    /** Adds {@code amount} to Yang (negative amounts subtract), clamping the result to {@code >= 0}. */
    public void addYang(float amount) {
        this.yang = Math.max(0.0F, this.yang + amount);
    }

    /**
     * Yin % of the combined balance. A zero balance returns {@code 50} so a
     * fresh entity sits at the center. Range {@code [0,100]}.
     */
    public float getYinPercent() {
        float total = this.yin + this.yang;
        return total <= 0.0F ? 50.0F : this.yin / total * 100.0F;
    }

    /** Epoch-millis of the last switch. */
    public long getLastSwitchMillis() {
        return this.lastSwitchMillis;
    }

    /** Records the last switch time (epoch-millis). */
    public void setLastSwitchMillis(long millis) {
        this.lastSwitchMillis = millis;
    }

    /**
     * The drift-warning element this component has already warned about, or empty.
     */
    public String getDriftWarnedElement() {
        return this.driftWarnedElement;
    }

    /** Records the element whose drift warning has been sent; {@code null} is stored as empty. */
    public void setDriftWarnedElement(String element) {
        this.driftWarnedElement = element == null ? "" : element;
    }

    /** Current karma balance. Never negative. */
    public float getKarma() {
        return this.karma;
    }

    /** Adds {@code amount} to karma (negative amounts subtract), floored at zero. */
    public void addKarma(float amount) {
        this.karma = Math.max(0.0F, this.karma + amount);
    }

    /** Force-sets karma (clamped ≥ 0). */
    public void setKarma(float value) {
        this.karma = Math.max(0.0F, value);
    }

    /** Epoch-millis of the last karma decay, or {@code 0} if never set. */
    public long getKarmaDecayedMillis() {
        return this.karmaDecayedMillis;
    }

    /** Records the last karma-decay time (epoch-millis). */
    public void setKarmaDecayedMillis(long value) {
        this.karmaDecayedMillis = value;
    }

    /** The cultivation path already announced, or empty if none yet. */
    public String getAnnouncedPath() {
        return this.announcedPath;
    }

    /**
     * Records the announced cultivation path id. Stores {@code null} as empty.
     */
    public void setAnnouncedPath(String path) {
        this.announcedPath = path == null ? "" : path;
    }

    /** {@code true} once the "Mutant" migration has run for this player. */
    public boolean isMutantRootMigrated() {
        return this.mutantRootMigrated;
    }

    /** Records whether the "Mutant" migration has run for this player. */
    public void setMutantRootMigrated(boolean migrated) {
        this.mutantRootMigrated = migrated;
    }

    /**
     * Serializes {@link #affinities} to the compact persistence form
     * {@code "Element:value,Element:value,..."} (element name, colon, float),
     * in the map's enum-ordinal iteration order. An empty map yields the empty
     * string.
     */
    private String getAffinitiesString() {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<DaoElement, Float> e : this.affinities.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }

            sb.append(e.getKey().name()).append(':').append(e.getValue());
        }

        return sb.toString();
    }

    /**
     * Parses the {@code "Element:value,..."} persistence form into
     * {@link #affinities}, clearing any existing entries first. Skips blank/null
     * input, entries missing a colon, unknown element names (via
     * {@link DaoElement#fromName}), and unparseable float values
     * ({@link NumberFormatException} silently dropped).
     */
    private void setAffinitiesString(@Nullable String value) {
        this.affinities.clear();
        if (value != null && !value.isBlank()) {
            for (String entry : value.split(",")) {
                int colon = entry.indexOf(58);
                if (colon > 0) {
                    DaoElement element = DaoElement.fromName(entry.substring(0, colon));
                    if (element != null) {
                        try {
                            this.affinities.put(element, Float.parseFloat(entry.substring(colon + 1)));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }

        }
    }
}
