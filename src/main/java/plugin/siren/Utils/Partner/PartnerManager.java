package plugin.siren.Utils.Partner;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.PartnerEvents;
import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Text;

/**
 * Low-level partner link resolution and formatting helpers for the marriage-bound partnerships.
 *
 * <p>This manager owns the resolution of player to partner matches as well as the emission of
 * partner related API events. Marriage specific lookups are delegated to MarriageCompat.
 *
 * <p>Partnership mechanics are gated behind the realm configured by
 * PartnerConfig.getPartnerUnlockRealm.
 */
public final class PartnerManager {

    //#region Class Setup

    private PartnerManager() {
    }

    //#endregion




    //#region Base Methods

    /**
     * Checks whether the partnered cultivation bonus is available at all. Requires both the marriage
     * integration to be active and the partner config opt-in to be enabled.
     *
     * @return true while the partnered buff is allowed to apply.
     */
    public static boolean isEnabled() {
        return Cultivation.ifMarriage() && Cultivation.getPartnerConfig().get().isPartneredCultivationEnabled();
    }

    /**
     * Resolves whether the given player currently has a partner close enough to share qi with and
     * fires state transition events. Should be called once per player per frame so that paired and
     * unpaired events fire exactly when the link begins or ends.
     *
     * @param commandBuffer shared per tick command buffer for component lookups.
     * @param ref the player whose partner status is being resolved.
     * @param playerRef the platform wrapper for the player.
     * @param cultivation the player own cultivation data.
     * @param state the meditation state holding the cached partner pointer.
     * @param position the player world position in coordinates.
     * @return the matched partner entity reference, or null when no valid partner is in range.
     */
    @Nullable
    public static Ref<EntityStore> resolvePartner(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull CultivationComponent cultivation,
            @Nonnull CultivationStateComponent state,
            @Nonnull Vector3d position
    ) {
        Ref<EntityStore> partnerRef = findPartner(commandBuffer, ref, playerRef, cultivation, position);
        announceTransition(ref, playerRef, state,
                partnerRef == null ? null : MarriageCompat.getPartner(playerRef.getUuid()));
        return partnerRef;
    }

    /**
     * Looks up the cultivation realm every partnership mechanic is gated behind. A null result
     * means realm checks are disabled.
     *
     * @return the realm that must be reached, or null when there is no requirement.
     */
    @Nullable
    public static CultivationRealm getRequiredRealm() {
        return CultivationRealm.fromName(Cultivation.getPartnerConfig().get().getPartnerUnlockRealm());
    }

    /**
     * Checks whether a cultivator has reached the realm every partnership mechanic is gated behind.
     * Always true when no realm requirement is configured.
     *
     * @param accessor store accessor used to resolve the cultivator effective realm.
     * @param ref the cultivator to check.
     * @param cultivation the cultivator own cultivation data.
     * @return true when the cultivator may use partnership mechanics.
     */
    public static boolean meetsRealmRequirement(
            @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cultivation
    ) {
        CultivationRealm required = getRequiredRealm();
        if (required == null) return true;

        CultivationRealm realm = CultivationManager.getEffectiveRealm(accessor, ref, cultivation);
        return realm != null && realm.ordinal() >= required.ordinal();
    }

    /**
     * Walks the marriage relationship to find the partner {@code ref} associated with the given
     * {@code playerRef}. Bails early when the integration is off, the cultivator is below the gate
     * realm, the marriage lookup is empty, the partner is not online or is in a different world,
     * the partner ref is invalid, the partner is not meditating per the partner own state
     * component, or the partner is outside the configured radius.
     *
     * @param commandBuffer shared per tick command buffer for partner component lookups.
     * @param ref the player whose partner is being resolved.
     * @param playerRef the platform wrapper for the player.
     * @param cultivation the player own cultivation data.
     * @param position the player world position in coordinates used for the proximity check.
     * @return the partner entity reference, or null when no valid partner is in range.
     */
    @Nullable
    private static Ref<EntityStore> findPartner(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull CultivationComponent cultivation,
            @Nonnull Vector3d position
    ) {
        if (!isEnabled()) return null;

        PartnerConfig config = Cultivation.getPartnerConfig().get();
        if (!meetsRealmRequirement(commandBuffer, ref, cultivation)) return null;

        UUID partnerUuid = MarriageCompat.getPartner(playerRef.getUuid());
        if (partnerUuid == null) return null;

        PlayerRef partnerPlayerRef = Universe.get().getPlayer(partnerUuid);
        if (partnerPlayerRef == null || !partnerPlayerRef.isValid()) return null;

        java.util.UUID ourWorld = playerRef.getWorldUuid();
        java.util.UUID theirWorld = partnerPlayerRef.getWorldUuid();
        if (ourWorld == null || theirWorld == null || !ourWorld.equals(theirWorld)) return null;

        Ref<EntityStore> partnerRef = partnerPlayerRef.getReference();
        if (partnerRef == null || !partnerRef.isValid()) return null;

        CultivationStateComponent partnerState = commandBuffer.getComponent(
                partnerRef, CultivationStateComponent.getComponentType());
        if (partnerState == null || !partnerState.isMeditating()) return null;

        TransformComponent partnerTransform = commandBuffer.getComponent(
                partnerRef, TransformComponent.getComponentType());
        if (partnerTransform == null) return null;

        Vector3d partnerPosition = partnerTransform.getPosition();
        if (partnerPosition == null) return null;

        float radius = config.getPartnerRadiusBlocks();
        if (position.distanceSquared(partnerPosition) > (double) radius * radius) return null;

        return partnerRef;
    }

    /**
     * Compares the freshly resolved partner UUID with the cached UUID on the player state compo-
     * nent and fires the matching paired or unpaired API event when they differ. The state cache
     * is updated in place so the next resolution sees a stable signal until the partner changes
     * again.
     *
     * @param ref the player whose state is being updated.
     * @param playerRef the platform wrapper for the player.
     * @param state the meditation state holding the partneredWith cache.
     * @param partnerUuid the freshly resolved partner UUID, or null when no match was found.
     */
    private static void announceTransition(
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull CultivationStateComponent state, @Nullable UUID partnerUuid
    ) {
        UUID previous = state.getPartneredWith();
        if (partnerUuid != null && previous == null) {
            state.setPartneredWith(partnerUuid);
            String partnerName = MarriageCompat.getPartnerName(playerRef.getUuid());
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.began").param("partner", partnerName == null ? "" : partnerName));
            PartnerEvents.firePartnerPaired(new PartnerEvents.PartnerPairedEvent(ref, playerRef, partnerUuid));
        } else if (partnerUuid == null && previous != null) {
            state.setPartneredWith(null);
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.ended"));
            PartnerEvents.firePartnerUnpaired(new PartnerEvents.PartnerUnpairedEvent(ref, playerRef, previous));
        }
    }

    /**
     * Resolves the qi gain multiplier currently in effect for a player, accounting for the
     * integration being off or the player being unpartnered.
     *
     * @param partnered whether the player currently has a qualifying partner in range.
     * @return the multiplier value (1.0 when partnered qi is not applied).
     */
    public static float getQiMultiplier(boolean partnered) {
        if (!partnered || !isEnabled()) return 1.0F;
        return Cultivation.getPartnerConfig().get().getPartnerQiMultiplier();
    }

    /**
     * Resolves the qi multiplier with the pre-bonus API event applied, letting addons veto or
     * scale the partner bonus per call.
     *
     * @param ref the player whose tick is computing the bonus.
     * @param playerRef the platform wrapper for the player, may be null.
     * @param partnerRef the resolved partner reference, may be null when no link is active.
     * @return the multiplier (1.0 when no partner is present or the event was cancelled).
     */
    public static float getQiMultiplier(
            @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef, @Nullable Ref<EntityStore> partnerRef
    ) {
        float multiplier = getQiMultiplier(partnerRef != null);
        if (partnerRef == null) return multiplier;

        UUID partnerUuid = playerRef == null ? null : MarriageCompat.getPartner(playerRef.getUuid());
        PartnerEvents.PrePartnerQiBonusEvent preEvent = new PartnerEvents.PrePartnerQiBonusEvent(
                ref, playerRef, partnerUuid, multiplier);
        if (!PartnerEvents.firePrePartnerQiBonus(preEvent)) return 1.0F;
        return preEvent.multiplier();
    }

    /**
     * Formats a float for user-facing output independent of the locale. Whole numbers drop the
     * decimal, fractional values are rounded to two digits.
     *
     * @param value the value to format.
     * @return the formatted string.
     */
    @Nonnull
    public static String formatNumber(float value) {
        if (value == Math.rint(value) && !Float.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(Math.round(value * 100.0F) / 100.0F);
    }

    //#endregion




    //#region Partner Convergence

    /**
     * Nudges this player qi alignment towards their partner while this player has the yin-yang
     * dao active. The direction converges the pair rather than spreading the gap apart.
     *
     * No-ops when the integration or partner convergence is not enabled, this player yin-yang dao
     * is not active, the partner dao component is missing, or the gap is within the deadzone.
     *
     * @param commandBuffer shared per tick command buffer for the partner component lookup.
     * @param ref the cultivator this tick is adjusting - only this player own point shifts.
     * @param dao the cultivator dao component - only this player own alignment is written.
     * @param cultivation the cultivator own cultivation data - used for alignment gating.
     * @param partnerRef the resolved partner reference for the active bond.
     */
    public static void converge(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull DaoComponent dao,
            @Nonnull CultivationComponent cultivation,
            @Nonnull Ref<EntityStore> partnerRef
    ) {
        if (!isEnabled()) return;

        PartnerConfig config = Cultivation.getPartnerConfig().get();
        if (!config.isPartnerConvergenceEnabled()) return;

        if (!DaoManager.isYinYangActive(cultivation)) return;

        DaoComponent partnerDao = commandBuffer.getComponent(partnerRef, DaoComponent.getComponentType());
        if (partnerDao == null) return;

        float ourYin = dao.getYinPercent();
        float theirYin = partnerDao.getYinPercent();

        float gap = theirYin - ourYin;
        if (Math.abs(gap) <= config.getPartnerConvergenceDeadzonePercent()) return;

        // The deadzone keeps the pair from thrashing back and forth as the gap approaches zero.
        // The shift clamps so it never overshoots past the gap size, even with a loud config value.
        float shift = Math.min(config.getPartnerConvergenceShiftPerTick(), Math.abs(gap));
        if (shift <= 0.0F) return;

        // The race yin bias is passed along so the shift respects the body natural equilibrium.
        float raceYinBias = Cultivation.getRaceConfig(CultivationManager.getRace(commandBuffer, ref))
                .getQiAlignmentYinBiasPercent();

        DaoManager.shiftAlignment(dao, shift, gap > 0.0F, raceYinBias);
    }

    //#endregion

}
