/*
 * Persists a player's ascension record and carries a short-lived ritual attempt beside it. CODEC
 * saves four fields: the count, the true-ascension flag, the cooldown time in milliseconds and the
 * starting-technique flag. clone goes through the copy constructor, which copies the same four.
 * The attempt state (attempting, prestige request, progress seconds, vein block notice) is neither
 * saved nor cloned. startAttempt sets it up with zero progress, addProgress accumulates time, and
 * resetAttempt clears it.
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

public class AscensionComponent implements Component<EntityStore> {

    /**
     * Each append pairs a stored key with lambdas that write and read the field directly. The key
     * strings form the saved format, so renaming one stops values stored under the old key from
     * loading into that field.
     */
    public static final BuilderCodec<AscensionComponent> CODEC = BuilderCodec.builder(AscensionComponent.class, AscensionComponent::new)
            .append(
                    new KeyedCodec<>("AscensionCount", Codec.INTEGER),
                    (component, value) -> component.ascensionCount = value,
                    component -> component.ascensionCount
            )
            .add()
            .append(
                    new KeyedCodec<>("TrueAscension", Codec.BOOLEAN),
                    (component, value) -> component.trueAscension = value,
                    component -> component.trueAscension
            )
            .add()
            .append(
                    new KeyedCodec<>("CooldownUntilMillis", Codec.LONG),
                    (component, value) -> component.cooldownUntilMillis = value,
                    component -> component.cooldownUntilMillis
            )
            .add()
            .append(
                    new KeyedCodec<>("StartingTechniqueGranted", Codec.BOOLEAN),
                    (component, value) -> component.startingTechniqueGranted = value,
                    component -> component.startingTechniqueGranted
            )
            .add()
            .build();

    private int ascensionCount = 0;
    private boolean trueAscension = false;
    private long cooldownUntilMillis = 0L;
    private boolean startingTechniqueGranted = false;

    // Ephemeral transcension state: not persisted (no CODEC entry) and not copied in clone.
    private boolean attempting = false;
    private boolean prestigeRequested = false;
    private float progressSeconds = 0f;

    // Also ephemeral: no CODEC entry, not copied in clone.
    private int veinBlockNotice = 0;

    public static ComponentType<EntityStore, AscensionComponent> getComponentType() {
        return Cultivation.get().getAscensionComponentType();
    }

    /**
     * Repeats the field initialisers for three fields; startingTechniqueGranted keeps its
     * initialiser value of false.
     */
    public AscensionComponent() {
        this.ascensionCount = 0;
        this.trueAscension = false;
        this.cooldownUntilMillis = 0L;
    }

    /**
     * veinBlockNotice is not copied either, so a copy always starts with attempting false,
     * prestigeRequested false, zero progress and a notice value of 0.
     */
    public AscensionComponent(AscensionComponent other) {
        this.ascensionCount = other.ascensionCount;
        this.trueAscension = other.trueAscension;
        this.cooldownUntilMillis = other.cooldownUntilMillis;
        this.startingTechniqueGranted = other.startingTechniqueGranted;
        // attempting / prestigeRequested / progressSeconds are deliberately
        // not copied — see note above.
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new AscensionComponent(this);
    }

    public int getAscensionCount() {
        return ascensionCount;
    }

    public void setAscensionCount(int ascensionCount) {
        this.ascensionCount = ascensionCount;
    }

    public boolean isTrueAscension() {
        return trueAscension;
    }

    public void setTrueAscension(boolean trueAscension) {
        this.trueAscension = trueAscension;
    }

    public long getCooldownUntilMillis() {
        return cooldownUntilMillis;
    }

    public void setCooldownUntilMillis(long cooldownUntilMillis) {
        this.cooldownUntilMillis = cooldownUntilMillis;
    }

    public boolean isStartingTechniqueGranted() {
        return startingTechniqueGranted;
    }

    public void setStartingTechniqueGranted(boolean startingTechniqueGranted) {
        this.startingTechniqueGranted = startingTechniqueGranted;
    }

    // ----- Ephemeral transcension state -----

    public boolean isAttempting() {
        return attempting;
    }

    public boolean isPrestigeRequested() {
        return prestigeRequested;
    }

    public float getProgressSeconds() {
        return progressSeconds;
    }

    /** Adds elapsed time to the ritual and returns the new total. */
    public float addProgress(float dt) {
        // Returning the new total lets a caller add and compare in one step, for example 1.5 plus
        // 0.5 returns 2.0.
        progressSeconds += dt;
        return progressSeconds;
    }

    public int getVeinBlockNotice() {
        return veinBlockNotice;
    }

    public void setVeinBlockNotice(int veinBlockNotice) {
        this.veinBlockNotice = veinBlockNotice;
    }

    /** Begins a fresh run; resets accumulated progress. */
    public void startAttempt(boolean prestigeRequested) {
        // Also zeroes veinBlockNotice. Calling this while an attempt is already running restarts
        // it and replaces the prestige request.
        this.attempting = true;
        this.prestigeRequested = prestigeRequested;
        this.progressSeconds = 0f;
        this.veinBlockNotice = 0;
    }

    /** Clears in-flight ritual state. */
    public void resetAttempt() {
        // Touches only the attempt fields; the count, flags and cooldown stay as they are.
        this.attempting = false;
        this.prestigeRequested = false;
        this.progressSeconds = 0f;
        this.veinBlockNotice = 0;
    }
}
