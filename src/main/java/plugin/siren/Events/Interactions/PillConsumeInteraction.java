/*
 * Applies the effect of a consumable item held by a player, then spends one. Potency comes from
 * the item's grade through AlchemyManager and is multiplied by a meridian-injury factor. It then
 * scales either a timed buff's duration or a count of banked charges on the player's
 * PillEffectComponent, which is created if absent. The item id picks the effect. An unknown id
 * returns before the message and the removal, and so does a mending pill that repaired nothing, so
 * nothing is consumed in either case. Every other listed item ends with the swallowed message and
 * the removal of one item from the held slot.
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
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.Utils.Alchemy.AlchemyManager;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Meridian.MeridianRepairUtil;
import plugin.siren.Utils.QiDeviation.QiDeviationManager;
import plugin.siren.Utils.Text;

/**
 * Swallows the pill (or uses the Waking Bell charm) in hand: its grade's potency (and a Scarred Sea's pill potency) stretches the
 * pill's duration, or its banked charges, as AlchemyConfig describes; one pill is spent. A
 * Meridian-Mending Pill refuses to be swallowed when there is nothing to mend.
 */
public class PillConsumeInteraction extends SimpleInstantInteraction {

    public static final BuilderCodec<PillConsumeInteraction> CODEC = BuilderCodec.builder(
                    PillConsumeInteraction.class, PillConsumeInteraction::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Swallows the pill in hand.")
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        Ref<EntityStore> ref = context.getEntity();
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        ItemStack held = context.getHeldItem();
        ItemContainer container = context.getHeldItemContainer();
        if (ref == null || !ref.isValid() || commandBuffer == null || held == null || container == null) return;
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        AlchemyConfig config = Cultivation.getAlchemyConfig().get();
        // For example, a grade potency of 1.5 and an injury multiplier of 0.8 give an effective
        // potency of 1.2.
        float potency = AlchemyManager.getPotency(AlchemyManager.readGrade(held))
                * MeridianInjuryManager.getPillPotencyMultiplier(commandBuffer, ref);
        // The component is ensured before the switch, so even an unlisted item or a refused
        // mending pill leaves it on the player.
        PillEffectComponent effects = commandBuffer.ensureAndGetComponent(ref, PillEffectComponent.getComponentType());
        // Buff expiries are absolute wall-clock timestamps in milliseconds: now plus the scaled
        // duration.
        long now = System.currentTimeMillis();
        switch (held.getItemId()) {
            // For example, a 60-second duration at potency 1.2 expires 72,000 ms from now; the
            // cast to long drops any fraction of a millisecond.
            case "Cultivation_QiGatheringPill" -> effects.setQiBuff(config.getQiPillGainMultiplier(),
                    now + (long) (config.getQiPillDurationSeconds() * potency * 1000f));
            case "Cultivation_ClarityPill" -> effects.setRitualBuff(config.getClarityPillRitualSpeedMultiplier(),
                    now + (long) (config.getClarityPillDurationSeconds() * potency * 1000f));
            // Charges round to the nearest whole number with a floor of one. For example, 3
            // charges at potency 0.4 gives round(1.2) = 1, and at potency 0.1 it rounds to 0 but
            // is raised to 1. The second argument is the configured cap on stored charges.
            case "Cultivation_TribulationWardPill" -> effects.addTribulationShieldCharges(
                    Math.max(1, Math.round(config.getWardPillShieldCharges() * potency)), config.getWardPillMaxStoredCharges());
            case "Cultivation_ClearMindPill" -> {
                effects.addClearMindCharges(Math.max(1, Math.round(config.getClearMindPillCharges() * potency)),
                        config.getClearMindPillMaxStoredCharges());
                // Besides banking charges, this pill also calls QiDeviationManager.cure at once.
                QiDeviationManager.cure(commandBuffer, ref, playerRef);
            }
            // The charm's numbers come from the dream-trial config instead of AlchemyConfig, but
            // the same potency scales them.
            case "Cultivation_WakingBellCharm" -> effects.addWakingBellCharges(
                    Math.max(1, Math.round(Cultivation.getDreamTrialConfig().get().getWakingBellCharmCharges() * potency)),
                    Cultivation.getDreamTrialConfig().get().getWakingBellCharmMaxStoredCharges());
            case "Cultivation_MeridianMendingPill" -> {
                MeridianConfig meridian = Cultivation.getMeridianConfig().get();
                // Repair seconds are scaled by potency (for example, 30 s at 1.2 gives 36 s) and
                // passed with the configured cap on injuries touched; a return of 0 is taken to
                // mean nothing was mended.
                if (MeridianRepairUtil.reduceDeepestFirst(commandBuffer, ref, playerRef, meridian.getMendingPillSeconds() * potency,
                        meridian.getMendingPillMaxInjuriesTouched(), "mendingPill") == 0) {
                    playerRef.sendMessage(Text.of("server.cultivation.technique.meridian_opening_art.playerMsg.nothingToMend"));
                    // Returning here keeps the pill: no swallowed message is sent and no item is
                    // removed.
                    return;
                }
            }
            default -> {
                // An item id not listed here is left in hand and gets no message.
                return;
            }
        }
        // The item's display name comes from the language key built from its item id.
        playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.swallowed")
                .param("pill", Text.of("server.items." + held.getItemId() + ".name")));
        // Reached only after a listed effect has applied, so exactly one item is spent per
        // successful use.
        container.removeItemStackFromSlot((short) context.getHeldItemSlot(), held, 1);
    }
}
