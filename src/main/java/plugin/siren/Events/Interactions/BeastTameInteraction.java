/*
 * Lets a player try to bind a weakened wild NPC whose role is registered as a beast species as
 * their Spirit Beast. firstRun runs a fixed chain of checks: feature enabled, not on an
 * expedition, no beast bound, a live NPC target of a known species, reach, realm and low enough
 * health. Each failed check sends a translated message and returns before any item is spent or the
 * target is touched. Once all pass, a random roll against a chance that pre-attempt listeners may
 * change decides the outcome. Success binds the species, removes the target entity and spends one
 * held item, while failure spends the item only when the beast config asks; consumeTalisman
 * performs both spends.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.util.InteractionValidation;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import plugin.siren.API.BeastEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

/**
 * Attempts to bind the targeted wild creature as the player's Spirit Beast. The held talisman is
 * consumed on success, and on failure only when the beast config says so.
 */
public class BeastTameInteraction extends SimpleInstantInteraction {

    /**
     * Builds on the parent SimpleInstantInteraction codec with the no-argument constructor, so
     * this interaction adds no configurable fields of its own.
     */
    public static final BuilderCodec<BeastTameInteraction> CODEC = BuilderCodec
            .builder(BeastTameInteraction.class, BeastTameInteraction::new, SimpleInstantInteraction.CODEC)
            .documentation("Attempts to bind the targeted wild creature as the user's spirit beast.").build();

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

        // A player away on an expedition cannot tame.
        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
            return;
        }

        // getOrCreate supplies the component for this early bound check and for the beast name in
        // the reply.
        final SpiritBeastComponent beast = BeastManager.getOrCreate(commandBuffer, ref);
        if (beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.alreadyBound")
                    .param("beast", BeastManager.nameOf(beast)));
            return;
        }

        final Ref<EntityStore> targetRef = context.getTargetEntity();
        if (targetRef == null || !targetRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.noTarget"));
            return;
        }

        // A target carrying a DeathComponent is treated as no target at all, so a dying creature
        // cannot be claimed.
        if (commandBuffer.getComponent(targetRef, DeathComponent.getComponentType()) != null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.noTarget"));
            return;
        }

        final NPCEntity npc = commandBuffer.getComponent(targetRef, NPCEntity.getComponentType());
        if (npc == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.notTameable"));
            return;
        }
        // The NPC's role index is turned into its role name, which is the key BeastRegistry looks
        // species up by; a role with no registered species is refused as not tameable.
        final String roleId = NPCPlugin.get().getName(npc.getRoleIndex());
        final BeastSpecies species = BeastRegistry.get(roleId);
        if (species == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.notTameable"));
            return;
        }

        // The player must be able to interact with the target (reach check).
        if (!InteractionValidation.canPlayerInteractWithEntity(ref, commandBuffer, context.getHeldItem(), targetRef)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.tooFar"));
            return;
        }

        // Re-check the stored beast component directly before committing.
        final SpiritBeastComponent existingBeast = commandBuffer.getComponent(ref,
                SpiritBeastComponent.getComponentType());
        // This re-check reads the component straight from the command buffer; a player with no
        // such component passes it.
        if (existingBeast != null && existingBeast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.alreadyBound")
                    .param("beast", BeastManager.nameOf(existingBeast)));
            return;
        }

        final CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null)
            return;

        // Realms compare by enum ordinal: a species with minRealm 3 refuses a player at ordinal 2
        // and accepts ordinal 3 or higher.
        if (cultivation.getRealm().ordinal() < species.getMinRealm()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.realmTooLow")
                    .param("beast", Text.of(species.getTranslationKey())));
            return;
        }

        // Only a sufficiently weakened target can be tamed.
        final EntityStatMap statMap = commandBuffer.getComponent(targetRef, EntityStatMap.getComponentType());
        final EntityStatValue health = statMap == null ? null : statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.notTameable"));
            return;
        }
        // BeastManager.isWeakEnough judges the target's current health against its maximum; the
        // refusal shows the configured tame max health percent rounded to a whole number, so 33.5
        // shows as 34.
        if (!BeastManager.isWeakEnough(health.get(), health.getMax())) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.tooStrong")
                    .param("percent", String.valueOf(Math.round(Cultivation.getBeastConfig().get().getTameMaxHealthPercent()))));
            return;
        }

        // The chosen Dao feeds the base tame chance here and, after a bind, decides the resonance
        // message.
        final DaoElement chosenDao = BeastManager.getChosenDao(commandBuffer, ref);
        // Pre-roll gate: cancelling keeps the talisman; the chance is read back from the event.
        final BeastEvents.PreBeastTameAttemptEvent preEvent = new BeastEvents.PreBeastTameAttemptEvent(
                ref, playerRef, species, BeastManager.getTameChance(species, cultivation.getRealm().ordinal(), chosenDao));
        // A cancelled pre-attempt event ends the interaction with no message to the player and
        // nothing consumed.
        if (!BeastEvents.firePreBeastTameAttempt(preEvent)) {
            return;
        }
        final float chance = preEvent.chance();
        // nextFloat is uniform in [0, 1), so a chance of 0.25 binds about one try in four, any
        // chance of 1 or more always binds, and 0 or less never does.
        final boolean bound = ThreadLocalRandom.current().nextFloat() < chance;
        final BeastConfig config = Cultivation.getBeastConfig().get();

        // The talisman is spent on success, and on a failed roll only if the config says so.
        if (!bound && config.isTameConsumeTalismanOnFailure()) {
            consumeTalisman(context);
        }
        // The attempt event fires for both outcomes, after any failure-time talisman spend but
        // before the failure message or the bind.
        BeastEvents.fireBeastTameAttempt(new BeastEvents.BeastTameAttemptEvent(ref, playerRef, species, chance, bound));

        if (!bound) {
            // The chance is shown as a rounded whole percent: 0.256 is sent as 26.
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.tameFailed")
                    .param("beast", Text.of(species.getTranslationKey()))
                    .param("chance", String.valueOf(Math.round(chance * 100f))));
            return;
        }

        // If bind refuses after a winning roll, the player gets the same failure message, the
        // target stays in the world and the talisman is kept, although the attempt event has
        // already fired with bound set to true.
        if (!BeastManager.bind(commandBuffer, ref, species, BeastEvents.BindSource.TAME)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.tameFailed")
                    .param("beast", Text.of(species.getTranslationKey()))
                    .param("chance", String.valueOf(Math.round(chance * 100f))));
            return;
        }

        // Only after a successful bind is the wild entity queued for removal through the command
        // buffer, and then one talisman is spent.
        commandBuffer.removeEntity(targetRef, RemoveReason.REMOVE);
        consumeTalisman(context);
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.tamed")
                .param("beast", Text.of(species.getTranslationKey())));
        // The resonance line needs a chosen Dao equal to the species' element; a player with no
        // chosen Dao never sees it.
        if (chosenDao != null && chosenDao == species.getElement()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.resonance")
                    .param("element", Text.of(chosenDao.getTranslationKey())));
        }
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.summonHint"));
    }

    /** Removes one talisman from the player's hand; a stack of several only loses one. */
    private static void consumeTalisman(@Nonnull final InteractionContext context) {
        // With no held item or no held container nothing is removed, and the caller is not told.
        final ItemStack heldItem = context.getHeldItem();
        final ItemContainer heldItemContainer = context.getHeldItemContainer();
        if (heldItem == null || heldItemContainer == null)
            return;

        // One item is taken from the held slot; on success the context's held item becomes the
        // slot's new stack so later reads in this interaction see the reduced count, while a
        // failed transaction leaves the hand unchanged.
        final ItemStackSlotTransaction transaction = heldItemContainer.removeItemStackFromSlot((short) context.getHeldItemSlot(),
                heldItem, 1);
        if (transaction.succeeded())
            context.setHeldItem(transaction.getSlotAfter());
    }
}
