/*
 * Lets a player set their personal Talisman Desk where they stand, when the interaction first
 * runs. firstRun gets the player, PlayerRef, world and transform from the command buffer and
 * returns quietly if any of them is missing. It then passes the player's UUID, the world name and
 * the coordinates to TalismanDeskManager.place. On a PLACED or MOVED result it spawns a particle
 * burst at that spot, takes one item from the held stack through consumeFlag and sends a localized
 * message; a DISABLED result only sends a message.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Utils.Talisman.TalismanDeskManager;
import plugin.siren.Utils.Text;

/**
 * The Talisman Desk Flag: places (or moves) the player's personal Talisman Desk to their exact
 * standing position ({@link TalismanDeskManager}). It spawns a particle and consumes one flag on a
 * successful place/move.
 */
public class TalismanDeskPlaceInteraction extends SimpleInstantInteraction {

    /** The particle burst spawned at the player's position on a successful place or move. */
    private static final String PLACE_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * Codec the interaction system builds this interaction from; it adds no fields to those of
     * SimpleInstantInteraction.CODEC, only documentation text.
     */
    public static final BuilderCodec<TalismanDeskPlaceInteraction> CODEC = BuilderCodec.builder(
                    TalismanDeskPlaceInteraction.class, TalismanDeskPlaceInteraction::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Places (or moves) the player's personal Talisman Desk to their exact standing position.")
            .build();

    /**
     * Every failed precondition returns before place is called, so a missing component neither
     * moves the desk nor spends a flag.
     */
    @Override
    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        Ref<EntityStore> ref = context.getEntity();
        // A null or stale entity reference cannot be read from, so the use ends with nothing done.
        if (ref == null || !ref.isValid()) return;

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // Both are needed: Player supplies the world, and a still-valid PlayerRef supplies the
        // UUID and receives the messages.
        if (player == null || playerRef == null || !playerRef.isValid()) return;

        World world = player.getWorld();
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (world == null || transform == null) return;

        // The exact, unrounded standing position is used both as the desk location and as the
        // particle origin.
        Vector3d pos = transform.getPosition();
        TalismanDeskManager.Result result = TalismanDeskManager.place(
                playerRef.getUuid(), world.getName(), pos.x, pos.y, pos.z);
        // PLACED and MOVED differ only in the message key and both spend a flag; DISABLED leaves
        // the held stack untouched.
        switch (result) {
            case PLACED -> {
                ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
                // The flag is spent only after place reports success, so a refused placement costs
                // nothing.
                consumeFlag(context);
                playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.deskPlaced"));
            }
            case MOVED -> {
                ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
                consumeFlag(context);
                playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.deskMoved"));
            }
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.disabled"));
        }
    }

    /** Consumes one flag from the held item stack after a successful place/move. */
    private static void consumeFlag(@Nonnull InteractionContext context) {
        ItemStack heldItem = context.getHeldItem();
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        // With no held item or no container there is nothing to take away, but the desk stays
        // where place put it.
        if (heldItem == null || heldItemContainer == null) return;

        // Takes a quantity of one from the held slot, whose index is narrowed to the short the
        // container call takes; a stack of 3 flags becomes 2.
        ItemStackSlotTransaction transaction = heldItemContainer.removeItemStackFromSlot(
                (short) context.getHeldItemSlot(), heldItem, 1);
        if (transaction.succeeded()) {
            // Points the context's held item at the slot's new stack so later steps of this
            // interaction see the smaller count; on failure it is left unchanged.
            context.setHeldItem(transaction.getSlotAfter());
        }
    }
}
