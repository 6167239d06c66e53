/*
 * Component that ties a summoned beast or mount entity to its owner through a nullable entity Ref.
 * The component type is kept in a static field after init. Cloning copies the same Ref object
 * rather than creating a new one.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/** Marks a summoned spirit beast (or mount) entity with the player who owns it. Not saved. */
public class BeastOwnerComponent implements Component<EntityStore> {

    /**
     * Volatile so that a type stored by init on one thread is visible to readers on others. It
     * stays null until init runs.
     */
    @Nullable
    private static volatile ComponentType<EntityStore, BeastOwnerComponent> TYPE;

    @Nullable
    private Ref<EntityStore> ownerRef;

    public BeastOwnerComponent() {
    }

    public static void init(@Nullable ComponentType<EntityStore, BeastOwnerComponent> type) {
        TYPE = type;
    }

    @Nullable
    public static ComponentType<EntityStore, BeastOwnerComponent> getComponentType() {
        return TYPE;
    }

    @Nullable
    public Ref<EntityStore> getOwnerRef() {
        return ownerRef;
    }

    public void setOwnerRef(@Nullable Ref<EntityStore> ownerRef) {
        this.ownerRef = ownerRef;
    }

    @Override
    public Component<EntityStore> clone() {
        // The copy shares this component's owner Ref object, so both components point at the same
        // owner entity.
        BeastOwnerComponent copy = new BeastOwnerComponent();
        copy.ownerRef = this.ownerRef;
        return copy;
    }
}
