/*
 * Handles the instant interaction of reading a held cultivation manual. The held item id is looked
 * up in ManualRegistry for the technique and skill node the manual carries, and ManualManager.read
 * applies them to the player. The result then decides the item's fate: any result other than
 * LEARNED or MASTERY_STUDIED is reported through ManualManager.sendRefusal and the item stays. A
 * success removes one item only when the manual config says manuals are consumed on use.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Manual.ManualRegistry;

/**
 * Reads the manual in hand ({@link ManualManager#read}): what it teaches is learned, or studied into
 * mastery; a read manual is used up when Manual-Consumed-On-Use is on, a refused one is kept.
 */
public class ManualReadInteraction extends SimpleInstantInteraction {

    /**
     * Builds instances through the no-argument constructor and inherits the
     * SimpleInstantInteraction fields, adding none of its own.
     */
    public static final BuilderCodec<ManualReadInteraction> CODEC = BuilderCodec.builder(
                    ManualReadInteraction.class, ManualReadInteraction::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Reads the cultivation manual in hand.")
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        Ref<EntityStore> ref = context.getEntity();
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        ItemStack held = context.getHeldItem();
        ItemContainer container = context.getHeldItemContainer();
        // Any missing piece of context ends the interaction silently, with no message and nothing
        // spent.
        if (ref == null || !ref.isValid() || commandBuffer == null || held == null || container == null) return;
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // Returns null for an item id the registry does not know, so a non-manual item bound to
        // this interaction does nothing.
        ManualRegistry.Manual manual = ManualRegistry.byItemId(held.getItemId());
        if (playerRef == null || !playerRef.isValid() || manual == null) return;

        ManualManager.ReadResult result = ManualManager.read(commandBuffer, ref, playerRef, manual.techniqueId(), manual.skillNodeId());
        if (result != ManualManager.ReadResult.LEARNED && result != ManualManager.ReadResult.MASTERY_STUDIED) {
            ManualManager.sendRefusal(playerRef, result);
        } else if (Cultivation.getManualConfig().get().isManualConsumedOnUse()) {
            // Removes exactly one item from the held slot; the manual config is read again on
            // every use.
            container.removeItemStackFromSlot((short) context.getHeldItemSlot(), held, 1);
        }
    }
}
