package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * Tags a Dao-Depths beast bound to one run and the floor it was spawned for.
 */
public class DepthsBeastComponent implements Component<EntityStore> {
	/** The {@link plugin.siren.ECS.Components.DepthsRunComponent} run this beast guards. */
	private String runId = "";
	/** The Depths floor the beast was spawned for. */
	private int floor;

	/** Component-type accessor. */
	public static ComponentType<EntityStore, DepthsBeastComponent> getComponentType() {
		return Cultivation.get().getDepthsBeastComponentType();
	}

	/** No-arg constructor. */
	public DepthsBeastComponent() {
	}

	/** Binds the beast to the run {@code runId} it guards, for the given {@code floor}. */
	public DepthsBeastComponent(@Nonnull String runId, int floor) {
		this.runId = runId;
		this.floor = floor;
	}

	/** The {@link DepthsRunComponent} run this beast guards. */
	@Nonnull
	public String getRunId() {
		return this.runId;
	}

	/** Sets the run id this beast guards. */
	public void setRunId(@Nonnull String runId) {
		this.runId = runId;
	}

	/** The Dao-Depths floor the beast was spawned for. */
	public int getFloor() {
		return this.floor;
	}

	/** Sets the Dao-Depths floor the beast was spawned for. */
	public void setFloor(int floor) {
		this.floor = floor;
	}

	/** {@inheritDoc} Copy of the run id + floor. */
	@Nonnull
	@Override
	public Component<EntityStore> clone() {
		DepthsBeastComponent copy = new DepthsBeastComponent();
		copy.runId = this.runId;
		copy.floor = this.floor;
		return copy;
	}
}
