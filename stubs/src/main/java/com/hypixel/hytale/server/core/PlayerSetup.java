/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The components the server gives every player entity when they join. */
final class PlayerSetup {
    private PlayerSetup() {}

    static Holder<EntityStore> newPlayerHolder(PlayerRef playerRef, Player player, Transform spawn) {
        Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
        holder.addComponent(PlayerRef.getComponentType(), playerRef);
        holder.addComponent(Player.getComponentType(), player);
        holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(playerRef.getUuid()));
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(spawn.getPosition(), spawn.getRotation()));
        holder.addComponent(EntityStatMap.getComponentType(), new EntityStatMap());
        holder.addComponent(MovementManager.getComponentType(), new MovementManager());
        holder.addComponent(EffectControllerComponent.getComponentType(), new EffectControllerComponent());
        WeatherTracker weather = new WeatherTracker();
        weather.setEnvironmentId(Environment.getAssetMap().getIndex("Default"));
        holder.addComponent(WeatherTracker.getComponentType(), weather);
        holder.addComponent(InventoryComponent.Hotbar.getComponentType(), new InventoryComponent.Hotbar());
        holder.addComponent(InventoryComponent.Storage.getComponentType(), new InventoryComponent.Storage());
        holder.addComponent(InventoryComponent.Armor.getComponentType(), new InventoryComponent.Armor());
        holder.addComponent(InventoryComponent.Tool.getComponentType(), new InventoryComponent.Tool());
        return holder;
    }
}
