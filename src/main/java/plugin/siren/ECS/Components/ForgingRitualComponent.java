/*
 * Holds at most one forging ritual per player. start fills every field and resets progress to
 * zero, addProgress adds elapsed seconds, and clear ends the ritual. Every field, including the
 * item stack, is written through the codec, so a ritual in progress survives a save and reload.
 * The class never compares progress with targetDurationSeconds or applies the qi drain itself.
 * Those checks are left to whoever reads the getters. The static component type stays null until
 * init is called.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-player forging-ritual state: the anchor it runs at, the item taken from the player's
 * hand, the tier it is forged toward, the materials consumed, and the progress toward
 * {@code targetDurationSeconds} with its qi drain per second. It is saved with the player,
 * so an item on the anvil is not lost when the player leaves mid-ritual.
 */
public class ForgingRitualComponent implements Component<EntityStore> {

    /**
     * The codec writes each field straight through a lambda and never calls start, so a loaded
     * component keeps its saved progress instead of being reset to zero.
     */
    public static final BuilderCodec<ForgingRitualComponent> CODEC = BuilderCodec.builder(ForgingRitualComponent.class, ForgingRitualComponent::new)
            .append(new KeyedCodec<>("Active", Codec.BOOLEAN), (c, v) -> c.active = v, c -> c.active).add()
            .append(new KeyedCodec<>("AnchorWorld", Codec.STRING), (c, v) -> c.anchorWorld = v, c -> c.anchorWorld).add()
            .append(new KeyedCodec<>("AnchorX", Codec.DOUBLE), (c, v) -> c.anchorX = v, c -> c.anchorX).add()
            .append(new KeyedCodec<>("AnchorY", Codec.DOUBLE), (c, v) -> c.anchorY = v, c -> c.anchorY).add()
            .append(new KeyedCodec<>("AnchorZ", Codec.DOUBLE), (c, v) -> c.anchorZ = v, c -> c.anchorZ).add()
            .append(new KeyedCodec<>("TargetItem", ItemStack.CODEC), (c, v) -> c.targetItem = v, c -> c.targetItem).add()
            .append(new KeyedCodec<>("TargetTier", Codec.INTEGER), (c, v) -> c.targetTier = v, c -> c.targetTier).add()
            .append(new KeyedCodec<>("MaterialCount", Codec.INTEGER), (c, v) -> c.materialCount = v, c -> c.materialCount).add()
            .append(new KeyedCodec<>("ProgressSeconds", Codec.FLOAT), (c, v) -> c.progressSeconds = v, c -> c.progressSeconds).add()
            .append(new KeyedCodec<>("TargetDurationSeconds", Codec.FLOAT), (c, v) -> c.targetDurationSeconds = v, c -> c.targetDurationSeconds).add()
            .append(new KeyedCodec<>("QiDrainPerSecond", Codec.FLOAT), (c, v) -> c.qiDrainPerSecond = v, c -> c.qiDrainPerSecond).add()
            .build();

    /**
     * The field is volatile, so a type stored by init is visible to any thread that later calls
     * getComponentType.
     */
    @Nullable
    private static volatile ComponentType<EntityStore, ForgingRitualComponent> TYPE;

    private boolean active;
    /**
     * Starts as the empty string, and clear sets it back to that.
     */
    private String anchorWorld = "";
    private double anchorX;
    private double anchorY;
    private double anchorZ;
    /**
     * Null before the first start and again after clear.
     */
    @Nullable
    private ItemStack targetItem;
    private int targetTier;
    private int materialCount;
    private float progressSeconds;
    private float targetDurationSeconds;
    private float qiDrainPerSecond;

    public ForgingRitualComponent() {}

    public static void init(@Nullable ComponentType<EntityStore, ForgingRitualComponent> type) {
        TYPE = type;
    }

    @Nullable
    public static ComponentType<EntityStore, ForgingRitualComponent> getComponentType() {
        return TYPE;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * start does not check active, so calling it while a ritual is running overwrites the earlier
     * anchor, item reference and progress.
     */
    public void start(@Nonnull String anchorWorld, double anchorX, double anchorY, double anchorZ,
                      @Nonnull ItemStack targetItem, int targetTier, int materialCount,
                      float targetDurationSeconds, float qiDrainPerSecond) {
        this.active = true;
        this.anchorWorld = anchorWorld;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorZ = anchorZ;
        this.targetItem = targetItem;
        this.targetTier = targetTier;
        this.materialCount = materialCount;
        // Progress always restarts at zero, even though the other values come from the caller.
        this.progressSeconds = 0f;
        this.targetDurationSeconds = targetDurationSeconds;
        this.qiDrainPerSecond = qiDrainPerSecond;
    }

    /** Ends the ritual; the item is dropped from the state (the caller has returned or replaced it). */
    public void clear() {
        // Only active, the anchor world, item, tier, material count and progress are reset. The
        // anchor coordinates, target duration and drain rate keep their last values, so they are
        // only meaningful while isActive is true.
        this.active = false;
        this.anchorWorld = "";
        this.targetItem = null;
        this.targetTier = 0;
        this.materialCount = 0;
        this.progressSeconds = 0f;
    }

    @Nonnull
    public String getAnchorWorld() { return anchorWorld; }
    public double getAnchorX() { return anchorX; }
    public double getAnchorY() { return anchorY; }
    public double getAnchorZ() { return anchorZ; }
    @Nullable
    public ItemStack getTargetItem() { return targetItem; }
    public int getTargetTier() { return targetTier; }
    public float getProgressSeconds() { return progressSeconds; }
    /**
     * Progress is not clamped and can pass the target. For example, 9.9 plus a 0.2 second step
     * gives 10.1 against a target of 10.
     */
    public void addProgress(float dt) { this.progressSeconds += dt; }
    public float getTargetDurationSeconds() { return targetDurationSeconds; }
    public float getQiDrainPerSecond() { return qiDrainPerSecond; }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        // The copy is built field by field, and it refers to the same ItemStack object as the
        // original rather than a new stack.
        ForgingRitualComponent copy = new ForgingRitualComponent();
        copy.active = this.active;
        copy.anchorWorld = this.anchorWorld;
        copy.anchorX = this.anchorX;
        copy.anchorY = this.anchorY;
        copy.anchorZ = this.anchorZ;
        copy.targetItem = this.targetItem;
        copy.targetTier = this.targetTier;
        copy.materialCount = this.materialCount;
        copy.progressSeconds = this.progressSeconds;
        copy.targetDurationSeconds = this.targetDurationSeconds;
        copy.qiDrainPerSecond = this.qiDrainPerSecond;
        return copy;
    }
}
