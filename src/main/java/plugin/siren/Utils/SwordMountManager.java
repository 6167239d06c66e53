package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import it.unimi.dsi.fastutil.Pair;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;

/**
 * The sword a Sword Flight rides: an NPC of the role {@value #ROLE_ID} summoned under the flier,
 * which they mount. It is no combat target (it has no stats). {@link #dismiss} sends it away.
 */
public final class SwordMountManager {

    /** NPC role of the flying sword (Server/NPC/Roles/Cultivation_FlyingSword.json). */
    public static final String ROLE_ID = "Cultivation_FlyingSword";

    private SwordMountManager() {}

    /**
     * Summons the sword under the rider once the current pass of their world is over, mounts them
     * on it and hands it to {@code onSpawned}. Nothing is summoned if the flight ended meanwhile or
     * the role is missing.
     */
    public static void spawn(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> riderRef,
                             @Nonnull Consumer<Ref<EntityStore>> onSpawned) {
        World world = accessor.getExternalData().getWorld();
        if (world == null) return;
        world.execute(() -> {
            if (!riderRef.isValid()) return;
            Store<EntityStore> store = riderRef.getStore();
            if (!SwordFlightManager.isFlying(store, riderRef)) return;
            TransformComponent transform = store.getComponent(riderRef, TransformComponent.getComponentType());
            if (transform == null) return;
            int roleIndex = NPCPlugin.get().getIndex(ROLE_ID);
            if (roleIndex == Integer.MIN_VALUE) {
                Cultivation.LOGGER.atWarning().log("Sword Flight: no NPC role %s, flying without a sword.", ROLE_ID);
                return;
            }
            Pair<Ref<EntityStore>, NPCEntity> spawned = NPCPlugin.get().spawnEntity(store, roleIndex,
                    new Vector3d(transform.getPosition()), new Rotation3f(transform.getRotation()), null, null);
            if (spawned == null) return;
            Ref<EntityStore> mountRef = spawned.first();
            store.removeComponentIfExists(mountRef, EntityStatMap.getComponentType());
            Player rider = store.getComponent(riderRef, Player.getComponentType());
            if (rider != null) rider.setMountEntityId(mountRef.getIndex());
            onSpawned.accept(mountRef);
        });
    }

    /** Dismounts the rider from the sword and removes it. */
    public static void dismiss(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> riderRef,
                               @Nullable Ref<EntityStore> mountRef) {
        if (mountRef == null) return;
        Player rider = riderRef.isValid() ? accessor.getComponent(riderRef, Player.getComponentType()) : null;
        if (rider != null && rider.getMountEntityId() == mountRef.getIndex()) rider.setMountEntityId(-1);
        if (mountRef.isValid()) accessor.removeEntity(mountRef, RemoveReason.REMOVE);
    }

    /** Keeps the sword under its rider. */
    public static void follow(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> riderRef,
                              @Nullable Ref<EntityStore> mountRef) {
        if (mountRef == null || !mountRef.isValid()) return;
        TransformComponent rider = accessor.getComponent(riderRef, TransformComponent.getComponentType());
        TransformComponent sword = accessor.getComponent(mountRef, TransformComponent.getComponentType());
        if (rider != null && sword != null) sword.teleportPosition(new Vector3d(rider.getPosition()));
    }
}
