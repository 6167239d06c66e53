/*
 * Carries out the effect of the inscribed talisman a player holds, then spends one of its charges.
 * firstRun checks the entity, command buffer, held item, PlayerRef and the talisman metadata read
 * from the item. It then finds the talisman id by comparing the held item id with
 * TalismanManager.talismanItemIdForId for each known id. It dispatches on that id to the matching
 * TalismanEffects method, passing grade and element from the metadata where the effect takes them.
 * Only when the effect reports that it acted does it call consumeCharge, and then it either takes
 * one item from the held slot or replaces the stack with the one consumeCharge returns.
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

import plugin.siren.Utils.Talisman.TalismanEffects;
import plugin.siren.Utils.Talisman.TalismanManager;
import plugin.siren.Utils.Talisman.TalismanMetadata;

/**
 * Uses the inscribed talisman in hand ({@link TalismanEffects}); when its effect acted, one charge is
 * spent ({@link TalismanManager#consumeCharge}) and the last one takes the talisman.
 */
public class TalismanUseInteraction extends SimpleInstantInteraction {

    /**
     * Built from config with the base SimpleInstantInteraction fields; only documentation is
     * added.
     */
    public static final BuilderCodec<TalismanUseInteraction> CODEC = BuilderCodec.builder(
                    TalismanUseInteraction.class, TalismanUseInteraction::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Uses the inscribed talisman in hand, spending one of its charges.")
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        Ref<EntityStore> ref = context.getEntity();
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        ItemStack held = context.getHeldItem();
        // Without a held item there is no metadata or item id to work from, so the use stops here.
        if (ref == null || !ref.isValid() || commandBuffer == null || held == null) return;
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        TalismanMetadata meta = TalismanManager.readMetadata(held);
        // If readMetadata returns null, the item carries no talisman data and the use ends without
        // effect.
        if (playerRef == null || !playerRef.isValid() || meta == null) return;

        String talismanId = null;
        // Scans every id without stopping, and the last id whose talisman item id equals the held
        // item id is kept; if none matches, talismanId stays null.
        for (String id : TalismanManager.TALISMAN_IDS) {
            if (held.getItemId().equals(TalismanManager.talismanItemIdForId(id))) talismanId = id;
        }
        if (talismanId == null) return;

        // Each effect returns whether it actually did something; default covers an id with no case
        // here and spends nothing.
        boolean acted = switch (talismanId) {
            case TalismanManager.EFFECT_EXPLOSIVE -> TalismanEffects.explosive(commandBuffer, ref, playerRef, meta.getGrade(), meta.getElement());
            case TalismanManager.EFFECT_FLYING_SWORD_RECALL -> TalismanEffects.flyingSwordRecall(commandBuffer, ref, playerRef);
            case TalismanManager.EFFECT_BARRIER -> TalismanEffects.barrier(commandBuffer, ref, playerRef, meta.getGrade());
            case TalismanManager.EFFECT_FORMATION_FLAG -> TalismanEffects.formationFlag(commandBuffer, ref, playerRef, meta.getGrade());
            case TalismanManager.EFFECT_BREATH_CONCEALING -> TalismanEffects.breathConcealing(commandBuffer, ref, playerRef, meta.getGrade());
            case TalismanManager.EFFECT_CONCEALING -> TalismanEffects.concealing(commandBuffer, ref, playerRef, meta.getGrade());
            case TalismanManager.EFFECT_CLOUDSTEP -> TalismanEffects.cloudstep(commandBuffer, ref, playerRef, meta.getGrade());
            default -> false;
        };
        ItemContainer container = context.getHeldItemContainer();
        if (!acted || container == null) return;
        // remaining is null when the charge just spent was the last one, and then one item is
        // taken from the slot; otherwise the updated stack goes back in its place.
        ItemStack remaining = TalismanManager.consumeCharge(held, talismanId);
        short slot = (short) context.getHeldItemSlot();
        if (remaining == null) {
            // Takes a quantity of one rather than the whole stack.
            container.removeItemStackFromSlot(slot, held, 1);
        } else {
            // Swaps the held stack for the updated one, so the new charge state is stored on the
            // item in that slot.
            container.replaceItemStackInSlot(slot, held, remaining);
        }
    }
}
