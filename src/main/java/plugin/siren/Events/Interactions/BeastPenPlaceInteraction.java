/*
 * Moves or places a player's Beast Pen when they use an item. firstRun checks in turn the acting
 * entity, the command buffer, the Player and PlayerRef components, the world and the transform,
 * and stops silently at the first one missing. It then passes the player's UUID, world name and
 * position to BeastPenManager.place. The returned Result decides whether particles appear, one
 * held item is removed through consumeFlag, and which message the player gets.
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

import plugin.siren.Utils.Beast.BeastPenManager;
import plugin.siren.Utils.Text;

/**
 * Places (or relocates) the player's personal Beast Pen at their exact standing position. One
 * interaction serves both intents: when no pen exists it places one; otherwise it moves the
 * existing pen here. One held item is consumed on a successful place or move.
 */
public class BeastPenPlaceInteraction extends SimpleInstantInteraction {

    /** Particle burst shown where the pen is placed or moved. */
    private static final String PLACE_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * Built on the SimpleInstantInteraction codec so the base interaction fields are inherited;
     * instances come from the no-argument constructor.
     */
    public static final BuilderCodec<BeastPenPlaceInteraction> CODEC = BuilderCodec.builder(BeastPenPlaceInteraction.class,
            BeastPenPlaceInteraction::new, SimpleInstantInteraction.CODEC)
            .documentation("Places (or moves) the player's personal Beast Pen to their exact standing position.").build();

    @Override
    protected void firstRun(@Nonnull final InteractionType interactionType, @Nonnull final InteractionContext context,
            @Nonnull final CooldownHandler cooldownHandler) {
        // Any failed guard from here down returns without telling the player anything.
        final Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid())
            return;

        final CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null)
            return;

        final Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        final PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid())
            return;

        final World world = player.getWorld();
        final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (world == null || transform == null)
            return;

        // Checked before place so a disabled feature sends its message without touching pen state.
        if (!BeastPenManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.disabled"));
            return;
        }

        // The raw double coordinates are passed on unrounded, so the pen sits at the exact
        // standing point rather than a block corner.
        final Vector3d pos = transform.getPosition();
        final BeastPenManager.Result result = BeastPenManager.place(playerRef.getUuid(), world.getName(),
                pos.x, pos.y, pos.z);

        // Only PLACED and MOVED spawn particles and consume an item; both share the same steps and
        // differ only in the message key.
        switch (result) {
            case PLACED -> {
                ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
                consumeFlag(context);
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.penPlaced"));
            }
            case MOVED -> {
                ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
                consumeFlag(context);
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.penMoved"));
            }
            // Gives the same message as the early check, for when place itself reports the feature
            // as disabled.
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.disabled"));
            // Any other result sends no message and leaves the held item untouched.
            default -> {
            }
        }
    }

    /**
     * Removes one unit from the held slot and syncs the context. For example, a stack of 3 becomes
     * 2.
     */
    private static void consumeFlag(@Nonnull final InteractionContext context) {
        final ItemStack heldItem = context.getHeldItem();
        final ItemContainer heldItemContainer = context.getHeldItemContainer();
        // With no held item or container the pen change stands but nothing is consumed.
        if (heldItem == null || heldItemContainer == null)
            return;
        final ItemStackSlotTransaction transaction = heldItemContainer.removeItemStackFromSlot((short) context.getHeldItemSlot(),
                heldItem, 1);
        // The context's held item is replaced only after a successful removal, so later reads see
        // the reduced stack.
        if (transaction.succeeded())
            context.setHeldItem(transaction.getSlotAfter());
    }
}
