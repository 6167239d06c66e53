/*
 * Holds a character's spirit reservoir, which loses value over time, and an optional pact partner
 * with a duration in seconds. The reservoir is stored with the time it was last settled.
 * getEffectiveReservoir computes the decayed amount on demand, and collapse writes that amount
 * back with the new time, so each interval is charged decay only once. hasPact treats an empty
 * partner string as no pact.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Per-character spirit state: a decaying reservoir plus a pact partner.
 *
 * <p>The reservoir is stored together with a timestamp and its decay is
 * applied lazily from that timestamp rather than each tick. The pact
 * duration is kept in seconds.</p>
 */
public class SpiritPactComponent implements Component<EntityStore> {

    public static final BuilderCodec<SpiritPactComponent> CODEC = BuilderCodec
            .builder(SpiritPactComponent.class, SpiritPactComponent::new)
            .append(new KeyedCodec<>("Reservoir", Codec.FLOAT),
                    (c, v) -> c.reservoir = v, c -> c.reservoir).add()
            .append(new KeyedCodec<>("ReservoirAtMillis", Codec.LONG),
                    (c, v) -> c.reservoirAtMillis = v, c -> c.reservoirAtMillis).add()
            .append(new KeyedCodec<>("PactPartner", Codec.STRING),
                    (c, v) -> c.pactPartner = v, c -> c.pactPartner).add()
            .append(new KeyedCodec<>("PactSeconds", Codec.FLOAT),
                    (c, v) -> c.pactSeconds = v, c -> c.pactSeconds).add()
            .build();

    private float reservoir;
    private long reservoirAtMillis;
    private String pactPartner = "";
    private float pactSeconds;

    public static ComponentType<EntityStore, SpiritPactComponent> getComponentType() {
        return Cultivation.get().getSpiritPactComponentType();
    }

    public SpiritPactComponent() {
    }

    public SpiritPactComponent(@Nonnull SpiritPactComponent other) {
        this.reservoir = other.reservoir;
        this.reservoirAtMillis = other.reservoirAtMillis;
        this.pactPartner = other.pactPartner;
        this.pactSeconds = other.pactSeconds;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new SpiritPactComponent(this);
    }

    public boolean hasPact() {
        return !pactPartner.isEmpty();
    }

    public float getReservoir() {
        return reservoir;
    }

    public void setReservoir(float value) {
        reservoir = Math.max(0.0f, value);
    }

    public long getReservoirAtMillis() {
        return reservoirAtMillis;
    }

    public void setReservoirAtMillis(long millis) {
        reservoirAtMillis = Math.max(0L, millis);
    }

    /** Returns what the reservoir would contain at {@code nowMillis} without mutating it. */
    public float getEffectiveReservoir(long nowMillis, float decayPerSecond) {
        // A NaN, infinite, zero or negative reservoir reads as empty. Otherwise decay is linear: a
        // reservoir of 10 settled at 0 ms, with decay of 0.5 per second, reads 8 at 4000 ms and 0
        // from 20000 ms on, because the result is floored at 0.
        if (!Float.isFinite(reservoir) || reservoir <= 0.0f) return 0.0f;
        // Elapsed time is clamped at 0, so a nowMillis earlier than the settle time returns the
        // stored amount with no decay.
        long elapsedMillis = Math.max(0L, nowMillis - reservoirAtMillis);
        float decayed = reservoir - decayPerSecond * (elapsedMillis / 1000.0f);
        return Math.max(0.0f, decayed);
    }

    /** Applies elapsed decay and stores the result as of {@code nowMillis}. */
    public float collapse(long nowMillis, float decayPerSecond) {
        // Reads the reservoir at the old timestamp before moving the timestamp to nowMillis.
        // Swapping these two lines would measure zero elapsed time and skip the decay.
        reservoir = getEffectiveReservoir(nowMillis, decayPerSecond);
        reservoirAtMillis = nowMillis;
        return reservoir;
    }

    @Nonnull
    public String getPactPartner() {
        return pactPartner;
    }

    public void setPactPartner(@Nullable String partner) {
        pactPartner = partner == null ? "" : partner;
    }

    public float getPactSeconds() {
        return pactSeconds;
    }

    public void setPactSeconds(float seconds) {
        pactSeconds = Math.max(0.0f, seconds);
    }

    /**
     * Clears both the reservoir and the pact, so hasPact also returns false afterwards.
     */
    public void reset() {
        reservoir = 0.0f;
        reservoirAtMillis = 0L;
        pactPartner = "";
        pactSeconds = 0.0f;
    }
}
