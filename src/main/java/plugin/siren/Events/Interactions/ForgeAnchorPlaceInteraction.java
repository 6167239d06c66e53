/*
 * Handles use of a forge anchor item. After confirming that the user is a live player with a world
 * and a position, and that the anchor feature is on, it passes the player's UUID, world name and
 * exact coordinates to ForgeAnchorManager.place. A PLACED or MOVED result spawns a particle burst
 * at the player, removes one item from the held stack through consumeFlag, and sends the matching
 * message. A DISABLED result only sends the disabled message, and any other result does nothing.
 * The item is taken only after the manager reports success, so a refused attempt leaves the stack
 * intact.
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

import plugin.siren.Utils.Forging.ForgeAnchorManager;
import plugin.siren.Utils.Text;

/**
 * Places (or moves) the player's personal Forge Anchor to their exact standing position
 * ({@link ForgeAnchorManager}). It spawns a particle and consumes one flag on a successful
 * place/move.
 */
public class ForgeAnchorPlaceInteraction extends SimpleInstantInteraction {

    /** The particle burst spawned at the player's position on a successful place or move. */
    private static final String PLACE_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * Lets item configs refer to this interaction; it declares no keys of its own, so every
     * setting comes from the SimpleInstantInteraction base codec.
     */
    public static final BuilderCodec<ForgeAnchorPlaceInteraction> CODEC = BuilderCodec.builder(
                    ForgeAnchorPlaceInteraction.class, ForgeAnchorPlaceInteraction::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Places (or moves) the player's personal Forge Anchor to their exact standing position.")
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        // Each guard below returns silently, so a use by a non-player, a stale reference, or an
        // entity without a world or transform does nothing and costs nothing.
        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) return;

        World world = player.getWorld();
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (world == null || transform == null) return;

        // Checking the switch here answers a disabled server before any anchor state is touched;
        // place can still return DISABLED, which the switch also handles.
        if (!ForgeAnchorManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.disabled"));
            return;
        }

        // The unrounded standing position becomes the anchor, and the same vector places the
        // particle, so the effect appears exactly where the anchor was set.
        Vector3d pos = transform.getPosition();
        ForgeAnchorManager.Result result = ForgeAnchorManager.place(
                playerRef.getUuid(), world.getName(), pos.x, pos.y, pos.z);
        switch (result) {
            case PLACED -> {
                ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
                consumeFlag(context);
                playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.anchorPlaced"));
            }
            case MOVED -> {
                ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
                consumeFlag(context);
                playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.anchorMoved"));
            }
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.disabled"));
            // Results other than the three named ones land here and produce no message, no
            // particle and no item loss.
            default -> { }
        }
    }

    /** Consumes one flag from the held item stack after a successful place/move. */
    private static void consumeFlag(@Nonnull InteractionContext context) {
        ItemStack heldItem = context.getHeldItem();
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        // Without a held stack or its container there is nothing to decrement, so the use still
        // succeeds but costs no item.
        if (heldItem == null || heldItemContainer == null) return;

        // Removes exactly one item from the held slot; the slot index is narrowed to short because
        // that is the type the container method takes.
        ItemStackSlotTransaction transaction = heldItemContainer.removeItemStackFromSlot(
                (short) context.getHeldItemSlot(), heldItem, 1);
        // Writing the post-removal slot back keeps the context's held item in step with the
        // inventory, so a stack of 3 is seen as 2. A failed removal leaves both unchanged.
        if (transaction.succeeded()) {
            context.setHeldItem(transaction.getSlotAfter());
        }
    }
}
