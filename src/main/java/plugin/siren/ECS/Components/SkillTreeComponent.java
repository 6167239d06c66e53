package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A player's skill tree: the unlocked node ids, unspent points, and the debt left when more
 * points are taken back (on demotion) than are unspent; later points pay the debt off first.
 */
public class SkillTreeComponent implements Component<EntityStore> {

    public static final BuilderCodec<SkillTreeComponent> CODEC = BuilderCodec.builder(SkillTreeComponent.class, SkillTreeComponent::new)
            .append(new KeyedCodec<>("AvailablePoints", Codec.INTEGER),
                    (c, v) -> c.availablePoints = v,
                    c -> c.availablePoints)
            .add()
            .append(new KeyedCodec<>("PointDebt", Codec.INTEGER),
                    (c, v) -> c.pointDebt = v,
                    c -> c.pointDebt)
            .add()
            .append(new KeyedCodec<>("Unlocked", Codec.STRING),
                    SkillTreeComponent::setUnlockedString,
                    c -> String.join(",", c.unlocked))
            .add()
            .build();

    private int availablePoints;
    private int pointDebt;
    private final Set<String> unlocked = new LinkedHashSet<>();

    @Nullable
    private static volatile ComponentType<EntityStore, SkillTreeComponent> TYPE;

    /** Called once by Cultivation with the type it registered for this component. */
    public static void init(@Nullable ComponentType<EntityStore, SkillTreeComponent> type) {
        TYPE = type;
    }

    public static ComponentType<EntityStore, SkillTreeComponent> getComponentType() {
        return TYPE;
    }

    public SkillTreeComponent() {
    }

    public SkillTreeComponent(SkillTreeComponent other) {
        this.availablePoints = other.availablePoints;
        this.pointDebt = other.pointDebt;
        this.unlocked.addAll(other.unlocked);
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new SkillTreeComponent(this);
    }

    public int getAvailablePoints() {
        return availablePoints;
    }

    public int getPointDebt() {
        return pointDebt;
    }

    /** Adds points, paying off any debt first. */
    public void addPoints(int points) {
        if (points <= 0) return;
        int paid = Math.min(pointDebt, points);
        pointDebt -= paid;
        availablePoints += points - paid;
    }

    /** Takes points back; what the unspent points cannot cover becomes debt. */
    public void revokePoints(int points) {
        if (points <= 0) return;
        int taken = Math.min(availablePoints, points);
        availablePoints -= taken;
        pointDebt += points - taken;
    }

    public boolean hasPoints(int points) {
        return availablePoints >= points;
    }

    /** Spends points if there are enough; returns whether it did. */
    public boolean spendPoints(int points) {
        if (points < 0 || availablePoints < points) return false;
        availablePoints -= points;
        return true;
    }

    public boolean isUnlocked(@Nonnull String nodeId) {
        return unlocked.contains(nodeId);
    }

    public void unlock(@Nonnull String nodeId) {
        unlocked.add(nodeId);
    }

    /** Unlocks a node granted for free (by a manual): it is held like any other unlocked node. */
    public void unlockGranted(@Nonnull String nodeId) {
        unlocked.add(nodeId);
    }

    /** The ids of every unlocked node, read-only. */
    @Nonnull
    public Set<String> getUnlockedNodeIds() {
        return java.util.Collections.unmodifiableSet(unlocked);
    }

    private void setUnlockedString(@Nullable String value) {
        unlocked.clear();
        if (value == null || value.isBlank()) return;
        for (String id : value.split(",")) {
            String trimmed = id.trim();
            if (!trimmed.isEmpty()) unlocked.add(trimmed);
        }
    }
}
