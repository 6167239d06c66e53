/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.interaction;

import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** The interactions known by id (registered by the plugin loader), and running one for a player. */
public final class Interactions {
    private static final Map<String, BuilderCodec<? extends SimpleInstantInteraction>> CODECS = new ConcurrentHashMap<>();

    private Interactions() {
    }

    public static void register(String id, BuilderCodec<? extends SimpleInstantInteraction> codec) {
        CODECS.put(id, codec);
    }

    /** Runs the interaction for the player with no entity aimed at; see the other form. */
    public static boolean use(String id, Ref<EntityStore> playerRef, Store<EntityStore> store) {
        return use(id, playerRef, null, store);
    }

    /**
     * Makes the interaction from its codec and runs it, on the calling (world) thread, for the player
     * holding the item of their active hotbar slot (the hotbar being the held item's container), aimed
     * at the target if given. The type is the one under which the held item lists the id, else Primary.
     * False for an unknown id or a player gone.
     */
    public static boolean use(String id, Ref<EntityStore> playerRef, @Nullable Ref<EntityStore> targetRef, Store<EntityStore> store) {
        BuilderCodec<? extends SimpleInstantInteraction> codec = CODECS.get(id);
        if (codec == null || !playerRef.isValid()) return false;
        InventoryComponent.Hotbar hotbar = store.getComponent(playerRef, InventoryComponent.Hotbar.getComponentType());
        int slot = hotbar == null ? 0 : hotbar.getActiveSlot();
        ItemStack held = hotbar == null ? null : hotbar.getActiveItem();
        InteractionType type = typeOf(held, id);
        Item item = held == null ? null : held.getItem();
        SimpleInstantInteraction interaction = make(codec, item == null ? null : item.getInteractionSettings(type));
        store.forEachChunk(ref -> ref == playerRef, (chunk, buffer) -> interaction.run(type,
                new InteractionContext(playerRef, buffer, hotbar == null ? null : hotbar.getInventory(), slot, held, targetRef),
                new CooldownHandler()));
        return true;
    }

    /** The interaction with the fields the held item sets for it (those it does not set keep their defaults). */
    private static <T extends SimpleInstantInteraction> T make(BuilderCodec<T> codec, @Nullable JsonObject settings) {
        T interaction = codec.newInstance();
        if (settings != null) codec.decodeInto(settings, interaction);
        return interaction;
    }

    private static InteractionType typeOf(@Nullable ItemStack held, String id) {
        Item item = held == null ? null : held.getItem();
        if (item != null) {
            for (InteractionType type : InteractionType.values()) {
                if (id.equals(item.getInteraction(type))) return type;
            }
        }
        return InteractionType.Primary;
    }
}
