/*
 * Tracks each injury in two EnumMaps, one for magnitude and one for remaining recovery seconds,
 * plus a spill rate and a count of injuries ever taken. The two map setters delete an entry when
 * given zero or less. As a result the maps hold only positive values, and a missing key reads as
 * 0. Both maps are saved as "id:value" strings through writeMap and readMap, and readMap also
 * drops non-positive values. The two message timestamps are not in the codec, so they are 0 after
 * a load.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Meridian.MeridianInjury;

/**
 * The meridian injuries a player carries: per injury a magnitude (0..1) and a recovery timer in
 * seconds (an injury is carried while its timer is above zero), plus the Cracked Dantian spill rate.
 */
public class MeridianInjuryComponent implements Component<EntityStore> {

    /**
     * Each map has its own string key. readMap clears the target map before filling it, so loading
     * replaces the current entries rather than adding to them.
     */
    public static final BuilderCodec<MeridianInjuryComponent> CODEC = BuilderCodec.builder(MeridianInjuryComponent.class, MeridianInjuryComponent::new)
            .append(new KeyedCodec<>("Magnitudes", Codec.STRING),
                    (c, v) -> readMap(v, c.magnitude),
                    c -> writeMap(c.magnitude))
            .add()
            .append(new KeyedCodec<>("RemainingSeconds", Codec.STRING),
                    (c, v) -> readMap(v, c.remainingSeconds),
                    c -> writeMap(c.remainingSeconds))
            .add()
            .append(new KeyedCodec<>("SpillRatePerSecond", Codec.FLOAT),
                    (c, v) -> c.spillRatePerSecond = v,
                    c -> c.spillRatePerSecond)
            .add()
            .append(new KeyedCodec<>("EverInjuredCount", Codec.INTEGER),
                    (c, v) -> c.everInjuredCount = v,
                    c -> c.everInjuredCount)
            .add()
            .build();

    /**
     * The magnitude and timer maps are keyed separately. Nothing here keeps them in step, so an
     * injury can have a magnitude with no timer, or a timer with no magnitude.
     */
    private final Map<MeridianInjury, Float> magnitude = new EnumMap<>(MeridianInjury.class);
    private final Map<MeridianInjury, Float> remainingSeconds = new EnumMap<>(MeridianInjury.class);
    private float spillRatePerSecond;
    private int everInjuredCount;

    // Ephemeral message throttles: not persisted.
    private long lastReminderMillis;
    /**
     * These timestamps are left out of the codec, so they start at 0 after every load.
     */
    private long lastDantianCeilingMsgMillis;

    @Nullable
    private static volatile ComponentType<EntityStore, MeridianInjuryComponent> TYPE;

    /** Called once by Cultivation with the type it registered for this component. */
    public static void init(@Nullable ComponentType<EntityStore, MeridianInjuryComponent> type) {
        TYPE = type;
    }

    public static ComponentType<EntityStore, MeridianInjuryComponent> getComponentType() {
        return TYPE;
    }

    public MeridianInjuryComponent() {
    }

    /**
     * The copy constructor also copies the unsaved timestamps. A clone therefore keeps them, even
     * though a reload would reset them.
     */
    public MeridianInjuryComponent(MeridianInjuryComponent other) {
        this.magnitude.putAll(other.magnitude);
        this.remainingSeconds.putAll(other.remainingSeconds);
        this.spillRatePerSecond = other.spillRatePerSecond;
        this.everInjuredCount = other.everInjuredCount;
        this.lastReminderMillis = other.lastReminderMillis;
        this.lastDantianCeilingMsgMillis = other.lastDantianCeilingMsgMillis;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new MeridianInjuryComponent(this);
    }

    public float getMagnitude(@Nonnull MeridianInjury injury) {
        return magnitude.getOrDefault(injury, 0f);
    }

    public void setMagnitude(@Nonnull MeridianInjury injury, float value) {
        // Removing the entry instead of storing 0 keeps zero values out of the map, so writeMap
        // never writes them.
        if (value <= 0f) magnitude.remove(injury);
        else magnitude.put(injury, value);
    }

    public float getRemainingSeconds(@Nonnull MeridianInjury injury) {
        return remainingSeconds.getOrDefault(injury, 0f);
    }

    public void setRemainingSeconds(@Nonnull MeridianInjury injury, float seconds) {
        // Example: if a tick takes 0.5 seconds from a timer of 0.3, the result of -0.2 removes the
        // entry. getRemainingSeconds then reads 0 and the injury is no longer carried.
        if (seconds <= 0f) remainingSeconds.remove(injury);
        else remainingSeconds.put(injury, seconds);
    }

    public float getSpillRatePerSecond() {
        return spillRatePerSecond;
    }

    public void setSpillRatePerSecond(float spillRatePerSecond) {
        // A negative rate is clamped to zero: -3 stores 0, which makes isSpilling false.
        this.spillRatePerSecond = Math.max(0f, spillRatePerSecond);
    }

    /** True while a carried Cracked Dantian is draining Qi down to its ceiling. */
    public boolean isSpilling() {
        // Both conditions must hold. A rate of 2 with the Cracked Dantian timer at 0 returns
        // false.
        return spillRatePerSecond > 0f && getRemainingSeconds(MeridianInjury.CRACKED_DANTIAN) > 0f;
    }

    public void incrementEverInjuredCount() {
        // Nothing in this class lowers the count.
        everInjuredCount++;
    }

    public long getLastReminderMillis() {
        return lastReminderMillis;
    }

    public void setLastReminderMillis(long lastReminderMillis) {
        this.lastReminderMillis = lastReminderMillis;
    }

    public long getLastDantianCeilingMsgMillis() {
        return lastDantianCeilingMsgMillis;
    }

    public void setLastDantianCeilingMsgMillis(long lastDantianCeilingMsgMillis) {
        this.lastDantianCeilingMsgMillis = lastDantianCeilingMsgMillis;
    }

    // "InjuryId:value,InjuryId:value"
    private static String writeMap(Map<MeridianInjury, Float> map) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<MeridianInjury, Float> entry : map.entrySet()) {
            if (builder.length() > 0) builder.append(',');
            // Keys are written with getId rather than the enum name, which matches readMap's
            // case-insensitive comparison against getId.
            builder.append(entry.getKey().getId()).append(':').append(entry.getValue());
        }
        return builder.toString();
    }

    private static void readMap(@Nullable String value, Map<MeridianInjury, Float> map) {
        map.clear();
        if (value == null || value.isBlank()) return;
        for (String entry : value.split(",")) {
            // lastIndexOf splits at the final colon. A separator index of 0 or -1 means the id is
            // empty or there is no colon, and the entry is skipped.
            int separator = entry.lastIndexOf(':');
            if (separator <= 0) continue;
            String id = entry.substring(0, separator).trim();
            // The trimmed id is compared against every injury, ignoring case. An id that matches
            // no injury adds nothing.
            for (MeridianInjury injury : MeridianInjury.values()) {
                if (!injury.getId().equalsIgnoreCase(id)) continue;
                try {
                    float parsed = Float.parseFloat(entry.substring(separator + 1));
                    // Only positive values are kept, so "id:0" and "id:-1" are dropped, which
                    // matches the rule the setters follow. Float.parseFloat ignores surrounding
                    // whitespace in the value.
                    if (parsed > 0f) map.put(injury, parsed);
                } catch (NumberFormatException ignored) {
                    // A corrupted entry is dropped rather than failing the whole load.
                }
            }
        }
    }
}
