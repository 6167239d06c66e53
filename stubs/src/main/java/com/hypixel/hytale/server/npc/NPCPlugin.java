/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.npc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.builtin.npccombatactionevaluator.evaluator.CombatActionEvaluator;
import com.hypixel.hytale.builtin.npccombatactionevaluator.memory.TargetMemory;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.AssetMap;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.asset.builder.InstructionType;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.StateSupport;
import com.hypixel.hytale.server.npc.shop.BarterShop;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * NPC roles and spawning. Roles are the assets {@code Server/NPC/Roles/<Id>.json}; a role's
 * {@code "InteractionActions": [{"Type": "<core component name>", ...}]} are built through the
 * builders registered with {@link #registerCoreComponentType} and run by {@link #interact}.
 */
public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();

    /** A role asset: its id and JSON. */
    public record RoleAsset(String name, JsonObject json) {
    }

    /** Called with a freshly spawned NPC. */
    @FunctionalInterface
    public interface PostSpawn {
        void accept(NPCEntity npc, Ref<EntityStore> ref, Store<EntityStore> store);
    }

    private final AssetMap<RoleAsset> roles = new AssetMap<>("Server/NPC/Roles", RoleAsset::new);
    private final Map<String, Supplier<? extends BuilderActionBase>> coreComponents = new ConcurrentHashMap<>();

    private NPCPlugin() {
        // The host's own interaction action: a role may open a barter shop.
        registerCoreComponentType("OpenBarterShop", BarterShop.BuilderActionOpenBarterShop::new);
    }

    public static NPCPlugin get() {
        return INSTANCE;
    }

    /** Registers the builder of an action type by the name role assets use in "Type". */
    public <T extends BuilderActionBase> void registerCoreComponentType(String name, Supplier<T> builder) {
        coreComponents.put(name, builder);
    }

    /** The role's index, or {@link Integer#MIN_VALUE} for an unknown role. */
    public int getIndex(String roleName) {
        return roles.getIndex(roleName);
    }

    @Nullable
    public String getName(int roleIndex) {
        RoleAsset role = roles.getAsset(roleIndex);
        return role == null ? null : role.name();
    }

    /** Spawns an NPC of the role (the variant is not used here); null for an unknown role. */
    @Nullable
    public Pair<Ref<EntityStore>, INonPlayerCharacter> spawnNPC(Store<EntityStore> store, String roleName, @Nullable String variant,
                                                                 Vector3d position, Rotation3f rotation) {
        Pair<Ref<EntityStore>, NPCEntity> spawned = spawnEntity(store, getIndex(roleName), position, rotation, null, null);
        return spawned == null ? null : Pair.of(spawned.first(), spawned.second());
    }

    /** Adds the NPC entity (the spawn model is not used here), then runs postSpawn; null for an unknown role. */
    @Nullable
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position, Rotation3f rotation,
                                                         @Nullable String spawnModel, @Nullable PostSpawn postSpawn) {
        RoleAsset asset = roles.getAsset(roleIndex);
        if (asset == null) return null;
        NPCEntity npc = new NPCEntity(roleIndex, asset.name(), new Role(buildInteractionActions(asset)));
        Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
        holder.addComponent(NPCEntity.getComponentType(), npc);
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), rotation));
        holder.ensureComponent(UUIDComponent.getComponentType());
        holder.ensureComponent(EntityStatMap.getComponentType());
        holder.ensureComponent(TargetMemory.getComponentType());
        holder.ensureComponent(CombatActionEvaluator.getComponentType());
        Ref<EntityStore> ref = store.addEntity(holder, AddReason.SPAWN);
        if (postSpawn != null) postSpawn.accept(npc, ref, store);
        return Pair.of(ref, npc);
    }

    /** Runs the NPC's interaction actions for the player; false when it is no NPC or has none. */
    public boolean interact(Ref<EntityStore> npcRef, Ref<EntityStore> playerRef, Store<EntityStore> store) {
        NPCEntity npc = store.getComponent(npcRef, NPCEntity.getComponentType());
        if (npc == null || npc.getRole().getInteractionActions().isEmpty()) return false;
        StateSupport state = npc.getRole().getStateSupport();
        state.setInteractionIterationTarget(playerRef);
        try {
            for (Action action : npc.getRole().getInteractionActions()) action.execute(npcRef, npc.getRole(), 0.0, store);
        } finally {
            state.setInteractionIterationTarget(null);
        }
        return true;
    }

    private List<Action> buildInteractionActions(RoleAsset role) {
        List<Action> actions = new ArrayList<>();
        if (!(role.json().get("InteractionActions") instanceof com.google.gson.JsonArray configs)) return actions;
        for (JsonElement config : configs) {
            String type = config.getAsJsonObject().get("Type").getAsString();
            Supplier<? extends BuilderActionBase> factory = coreComponents.get(type);
            if (factory == null) {
                HytaleLogger.getLogger().atWarning().log("Role %s: no action type %s", role.name(), type);
                continue;
            }
            BuilderActionBase builder = factory.get().readConfig(config);
            if (builder.isAllowedIn(InstructionType.Interaction)) actions.add(builder.build(new BuilderSupport()));
            else HytaleLogger.getLogger().atWarning().log("Role %s: %s may not be an interaction action", role.name(), type);
        }
        return actions;
    }
}
