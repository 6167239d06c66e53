package plugin.siren.Utils.Beast;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Beast mounts: whether a bound beast can be ridden (its species is Mountable and the beast has
 * reached MountRealm), and summoning it as its rideable body, the species' mount role.
 */
public final class BeastMountManager {

    private BeastMountManager() {
    }

    /** Whether beasts and mounts are on. */
    public static boolean isEnabled() {
        return BeastManager.isEnabled() && Cultivation.getBeastConfig().get().isBeastMountsEnabled();
    }

    /** Whether this beast can carry a rider now. */
    public static boolean canBeRidden(@Nonnull SpiritBeastComponent beast, @Nullable BeastSpecies species) {
        return species != null && species.isMountable() && beast.hasBeast()
                && beast.getRealm().ordinal() >= species.getMountRealm();
    }

    /**
     * The language key of why the beast cannot be mounted, or null when it can. The species keys
     * take the params {@code beast} and {@code realm}.
     */
    @Nullable
    public static String getBlockReason(@Nonnull SpiritBeastComponent beast, @Nullable BeastSpecies species) {
        if (!isEnabled()) return "server.cultivation.beast.mount.playerMsg.disabled";
        if (!beast.hasBeast()) return "server.cultivation.beast.playerMsg.none";
        if (species == null) return "server.cultivation.beast.playerMsg.speciesGone";
        if (!species.isMountable()) return "server.cultivation.beast.mount.playerMsg.notMountable";
        if (!canBeRidden(beast, species)) return "server.cultivation.beast.mount.playerMsg.realmTooLow";
        return null;
    }

    /**
     * Spawns the species' mount role at the owner and marks it with its owner; {@code onSummoned}
     * gets the mount, or null when the owner has no transform or the role cannot be spawned. Runs
     * at once on a store, or at the end of the pass through a command buffer.
     */
    public static void summonMount(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> owner,
                                   @Nonnull BeastSpecies species, @Nonnull Consumer<Ref<EntityStore>> onSummoned) {
        if (store instanceof Store<EntityStore> s) {
            onSummoned.accept(spawnMount(s, owner, species));
        } else if (store instanceof CommandBuffer<EntityStore> buffer) {
            buffer.run(s -> onSummoned.accept(spawnMount(s, owner, species)));
        } else {
            onSummoned.accept(null);
        }
    }

    @Nullable
    private static Ref<EntityStore> spawnMount(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> owner,
                                               @Nonnull BeastSpecies species) {
        if (!owner.isValid()) return null;
        TransformComponent ownerTransform = store.getComponent(owner, TransformComponent.getComponentType());
        if (ownerTransform == null) return null;
        var result = NPCPlugin.get().spawnNPC(store, species.getMountRoleId(), null,
                new Vector3d(ownerTransform.getPosition()), new Rotation3f(ownerTransform.getRotation()));
        Ref<EntityStore> mountRef = result == null ? null : result.first();
        if (mountRef == null || !mountRef.isValid()) return null;
        store.ensureComponent(mountRef, EntityStore.REGISTRY.getNonSerializedComponentType());
        BeastOwnerComponent owned = new BeastOwnerComponent();
        owned.setOwnerRef(owner);
        store.putComponent(mountRef, BeastOwnerComponent.getComponentType(), owned);
        return mountRef;
    }
}
