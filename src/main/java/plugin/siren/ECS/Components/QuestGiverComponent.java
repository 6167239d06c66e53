/*
 * Tags an entity with a quest chain id string. Its component type is held in a static slot that
 * init must fill before getComponentType returns anything other than null.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class QuestGiverComponent implements Component<EntityStore> {

    /**
     * The field is volatile so that a type set by init on one thread is seen by readers on other
     * threads. It stays null until init runs, and init(null) clears it again.
     */
    @Nullable
    private static volatile ComponentType<EntityStore, QuestGiverComponent> TYPE;

    private String chainId = "";

    public QuestGiverComponent() {}

    public QuestGiverComponent(@Nonnull String chainId) {
        this.chainId = chainId;
    }

    public static void init(@Nullable ComponentType<EntityStore, QuestGiverComponent> type) {
        TYPE = type;
    }

    @Nullable
    public static ComponentType<EntityStore, QuestGiverComponent> getComponentType() {
        return TYPE;
    }

    @Nonnull
    public String getChainId() {return chainId;}

    public void setChainId(@Nonnull String chainId) {this.chainId = chainId;}

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        QuestGiverComponent copy = new QuestGiverComponent();
        copy.chainId = this.chainId;
        return copy;
    }
}
