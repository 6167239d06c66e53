package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.BeastEvents;
import plugin.siren.API.BreedingEvents;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Beast.BeastEggMetadata;
import plugin.siren.Utils.Beast.BeastIncubation;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

/**
 * Hatches a Spirit Beast Egg in the player's hand into a bound Spirit Beast. Two kinds of egg
 * share this one interaction:
 * <ul>
 *   <li>a <b>bred</b> egg carries {@link BeastEggMetadata}; it only hatches once its incubation
 *       is due, and grants a hatch bonus;</li>
 *   <li>a <b>wild</b> egg carries no metadata; it hatches a species rolled for the player's
 *       realm and stays dormant (keeping the egg) if nothing is eligible.</li>
 * </ul>
 */
public class BeastEggHatchInteraction extends SimpleInstantInteraction {

    public static final BuilderCodec<BeastEggHatchInteraction> CODEC = BuilderCodec
            .builder(BeastEggHatchInteraction.class, BeastEggHatchInteraction::new, SimpleInstantInteraction.CODEC)
            .documentation("Hatches a Spirit Beast Egg into a random bound spirit beast.").build();

    @Override
    protected void firstRun(@Nonnull final InteractionType interactionType, @Nonnull final InteractionContext context,
            @Nonnull final CooldownHandler cooldownHandler) {
        final Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid())
            return;

        final CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null)
            return;

        final PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid())
            return;

        if (!BeastManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.disabled"));
            return;
        }

        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
            return;
        }

        final SpiritBeastComponent beast = BeastManager.getOrCreate(commandBuffer, ref);
        if (beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.alreadyBound")
                    .param("beast", BeastManager.nameOf(beast)));
            return;
        }

        final CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null)
            return;

        // Decide which egg this is, and from it the species (or a dormant bail).
        final ItemStack heldItemForMeta = context.getHeldItem();
        final BeastEggMetadata bredMeta = heldItemForMeta == null ? null
                : heldItemForMeta.getFromMetadataOrNull(BeastEggMetadata.KEYED_CODEC);

        final BeastSpecies species;
        if (bredMeta == null) {
            species = BeastRegistry.rollEgg(cultivation.getRealm().ordinal());
            if (species == null) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.eggDormant"));
                return;
            }
        } else {
            final long nowMillis = System.currentTimeMillis();
            if (!bredMeta.isDue(nowMillis)) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.stillIncubating")
                        .param("minutes", String.valueOf(BeastIncubation.remainingMinutes(bredMeta, nowMillis))));
                return;
            }
            species = BeastRegistry.get(bredMeta.getSpeciesRoleId());
            if (species == null || species.getMinRealm() > cultivation.getRealm().ordinal()) {
                // Unknown species or one above the player's realm: the egg stays dormant.
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.eggDormant"));
                return;
            }
            // Let a pre-hatch listener forbid the hatch (keeps the egg) before it is committed.
            if (!BreedingEvents.firePreBeastEggHatch(
                    new BreedingEvents.PreBeastEggHatchEvent(ref, playerRef, species, bredMeta))) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.eggDormant"));
                return;
            }
        }

        // Consume exactly one egg (a stack of >1 stays, hatching one at a time).
        if (!consumeEgg(context)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.eggDormant"));
            return;
        }

        if (!BeastManager.bind(commandBuffer, ref, species, BeastEvents.BindSource.HATCH)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.eggDormant"));
            return;
        }

        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.hatched")
                .param("beast", Text.of(species.getTranslationKey())));

        // Resonance message when the beast matches the player's chosen element.
        final DaoElement chosenDao = BeastManager.getChosenDao(commandBuffer, ref);
        if (chosenDao != null && chosenDao == species.getElement()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.resonance")
                    .param("element", Text.of(chosenDao.getTranslationKey())));
        }
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.summonHint"));

        // Bred egg only: the hatch bonus and the hatch event.
        if (bredMeta != null) {
            BeastIncubation.applyHatchBonus(commandBuffer, ref, beast, bredMeta, playerRef);
            BreedingEvents.fireBeastEggHatch(new BreedingEvents.BeastEggHatchEvent(ref, playerRef, species, bredMeta));
        }
    }

    /** Removes one held egg from the player's hand; false if none could be consumed. */
    private static boolean consumeEgg(@Nonnull final InteractionContext context) {
        final ItemStack heldItem = context.getHeldItem();
        final ItemContainer heldItemContainer = context.getHeldItemContainer();
        if (heldItem == null || heldItemContainer == null)
            return false;

        final ItemStackSlotTransaction transaction = heldItemContainer
                .removeItemStackFromSlot((short) context.getHeldItemSlot(), heldItem, 1);
        if (transaction.succeeded()) {
            context.setHeldItem(transaction.getSlotAfter());
            return true;
        }
        return false;
    }
}
