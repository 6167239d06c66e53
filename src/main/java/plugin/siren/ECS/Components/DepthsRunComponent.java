package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Transient Dao-Depths per-run state on a player: the run id, floor depth and
 * phase. Not a codec component, so it is not persisted.
 */
public class DepthsRunComponent implements Component<EntityStore> {
    /** Active run's id, or {@code null} when the entity is not in a run. */
    @Nullable
    private String runId;
    /** Current floor; meaningless when {@link #runId} is null. */
    private int depth;
    /** Phase name; {@code null} when not in a run. */
    @Nullable
    private String phase;

    /** Component-type accessor. */
    public static ComponentType<EntityStore, DepthsRunComponent> getComponentType() {
        return Cultivation.get().getDepthsRunComponentType();
    }

    /** Writes the entity's run snapshot. */
    public void sync(@Nullable String runId, int depth, @Nullable String phase) {
        this.runId = runId;
        this.depth = depth;
        this.phase = phase;
    }

    /** Marks the entity as not in a run. */
    public void clear() {
        this.runId = null;
        this.depth = 0;
        this.phase = null;
    }

    /** Active run's id, or {@code null} when not in a run. */
    @Nullable
    public String getRunId() {
        return this.runId;
    }

    /** Current Depths floor. */
    public int getDepth() {
        return this.depth;
    }

    /** Current run phase name, or {@code null} when not in a run. */
    @Nullable
    public String getPhase() {
        return this.phase;
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    public Component<EntityStore> clone() {
        DepthsRunComponent copy = new DepthsRunComponent();
        copy.runId = this.runId;
        copy.depth = this.depth;
        copy.phase = this.phase;
        return copy;
    }
}
