/*
 * Holds an entity's pill effects: two multipliers that apply only until their own expiry time, and
 * three charge counters. The CODEC encodes all seven fields by key, and the copy constructor and
 * clone duplicate them. Callers pass the current time in milliseconds to the getActive methods.
 * These return a neutral 1.0 once a buff has lapsed. Charges are added under a cap the caller
 * gives and spent one at a time by the consume methods, which report whether a charge was there to
 * spend.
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

/**
 * Pill effect state attached to an entity.
 *
 * <p>Each effect is either a multiplier with its own expiry
 * (qi gain, ritual qi gain) or a finite charge count (tribulation
 * shield, clear mind, waking bell). All fields are persisted.</p>
 */
public class PillEffectComponent implements Component<EntityStore> {

    /**
     * Maps each of the seven fields to a named key with a setter and a getter lambda; a field not
     * listed here would not be encoded.
     */
    public static final BuilderCodec<PillEffectComponent> CODEC = BuilderCodec
            .builder(PillEffectComponent.class, PillEffectComponent::new)
            .append(new KeyedCodec<>("QiBuffMultiplier", Codec.FLOAT),
                    (c, v) -> c.qiBuffMultiplier = v, c -> c.qiBuffMultiplier).add()
            .append(new KeyedCodec<>("QiBuffExpiresAtMillis", Codec.LONG),
                    (c, v) -> c.qiBuffExpiresAtMillis = v, c -> c.qiBuffExpiresAtMillis).add()
            .append(new KeyedCodec<>("RitualBuffMultiplier", Codec.FLOAT),
                    (c, v) -> c.ritualBuffMultiplier = v, c -> c.ritualBuffMultiplier).add()
            .append(new KeyedCodec<>("RitualBuffExpiresAtMillis", Codec.LONG),
                    (c, v) -> c.ritualBuffExpiresAtMillis = v, c -> c.ritualBuffExpiresAtMillis).add()
            .append(new KeyedCodec<>("TribulationShieldCharges", Codec.INTEGER),
                    (c, v) -> c.tribulationShieldCharges = v, c -> c.tribulationShieldCharges).add()
            .append(new KeyedCodec<>("ClearMindCharges", Codec.INTEGER),
                    (c, v) -> c.clearMindCharges = v, c -> c.clearMindCharges).add()
            .append(new KeyedCodec<>("WakingBellCharges", Codec.INTEGER),
                    (c, v) -> c.wakingBellCharges = v, c -> c.wakingBellCharges).add()
            .build();

    /**
     * Both multipliers start at 1.0 and both expiry times at 0, so for any positive current time
     * the getActive methods return 1.0 until a set call installs a buff.
     */
    private float qiBuffMultiplier = 1.0f;
    private long qiBuffExpiresAtMillis;
    private float ritualBuffMultiplier = 1.0f;
    private long ritualBuffExpiresAtMillis;
    private int tribulationShieldCharges;
    private int clearMindCharges;
    private int wakingBellCharges;

    public static ComponentType<EntityStore, PillEffectComponent> getComponentType() {
        return Cultivation.get().getPillEffectComponentType();
    }

    public PillEffectComponent() {
    }

    public PillEffectComponent(PillEffectComponent other) {
        this.qiBuffMultiplier = other.qiBuffMultiplier;
        this.qiBuffExpiresAtMillis = other.qiBuffExpiresAtMillis;
        this.ritualBuffMultiplier = other.ritualBuffMultiplier;
        this.ritualBuffExpiresAtMillis = other.ritualBuffExpiresAtMillis;
        this.tribulationShieldCharges = other.tribulationShieldCharges;
        this.clearMindCharges = other.clearMindCharges;
        this.wakingBellCharges = other.wakingBellCharges;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new PillEffectComponent(this);
    }

    /**
     * The expiry test is a strict less-than: a multiplier of 1.5 expiring at 10000 gives 1.5 at
     * now 9999 and 1.0 at now 10000. A negative stored multiplier reads as 0 while it is active.
     */
    public float getActiveQiMultiplier(long now) {
        return now < qiBuffExpiresAtMillis ? Math.max(0.0f, qiBuffMultiplier) : 1.0f;
    }

    /**
     * Stores both values as given, with no clamp; bounds apply only when reading. A new call
     * replaces the previous buff rather than stacking with it.
     */
    public void setQiBuff(float multiplier, long expiresAtMillis) {
        this.qiBuffMultiplier = multiplier;
        this.qiBuffExpiresAtMillis = expiresAtMillis;
    }

    /**
     * Uses the same expiry rule as the qi multiplier, but floors the active value at 0.05 instead
     * of 0, so an installed ritual buff of 0 still yields 0.05.
     */
    public float getActiveRitualMultiplier(long now) {
        return now < ritualBuffExpiresAtMillis ? Math.max(0.05f, ritualBuffMultiplier) : 1.0f;
    }

    public void setRitualBuff(float multiplier, long expiresAtMillis) {
        this.ritualBuffMultiplier = multiplier;
        this.ritualBuffExpiresAtMillis = expiresAtMillis;
    }

    public int getTribulationShieldCharges() {
        return tribulationShieldCharges;
    }

    /**
     * The sum is floored at 0 first and then capped, so a negative amount removes charges: with 2
     * charges and cap 4, amount 3 gives 4 and amount -5 gives 0. The other two adders follow the
     * same rule.
     */
    public void addTribulationShieldCharges(int amount, int cap) {
        this.tribulationShieldCharges = Math.min(cap, Math.max(0, tribulationShieldCharges + amount));
    }

    /**
     * Returns false and leaves the count unchanged when no charge remains; otherwise it spends
     * exactly one. The clear mind and waking bell consume methods behave the same way.
     */
    public boolean consumeTribulationShieldCharge() {
        if (tribulationShieldCharges <= 0) {
            return false;
        }
        tribulationShieldCharges--;
        return true;
    }

    public int getClearMindCharges() {
        return clearMindCharges;
    }

    public void addClearMindCharges(int amount, int cap) {
        this.clearMindCharges = Math.min(cap, Math.max(0, clearMindCharges + amount));
    }

    public boolean consumeClearMindCharge() {
        if (clearMindCharges <= 0) {
            return false;
        }
        clearMindCharges--;
        return true;
    }

    public int getWakingBellCharges() {
        return wakingBellCharges;
    }

    public void addWakingBellCharges(int amount, int cap) {
        this.wakingBellCharges = Math.min(cap, Math.max(0, wakingBellCharges + amount));
    }

    public boolean consumeWakingBellCharge() {
        if (wakingBellCharges <= 0) {
            return false;
        }
        wakingBellCharges--;
        return true;
    }
}
