/*
 * Runs a player's retreat channel from start to finish. begin checks a fixed sequence of gates,
 * puts the player into meditation if needed and starts the channel. A later call to complete pays
 * Qi, Heavenly Dao insight and a possible technique, then records a cooldown. The three interrupt
 * handlers only reset the channel. The only state the class owns is the static cooldown map, which
 * complete writes and begin reads; since it lives in memory, cooldowns do not survive a restart.
 * registerBuiltins exposes the retreat config fields in the admin UI.
 */
package plugin.siren.Utils.Retreat;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.RetreatConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Dao.DaoEnlightenmentManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;

/**
 * Orchestrator for the Retreat / Seclusion activity.
 *
 * <p><b>Begin:</b> {@link #begin} validates eligibility (config gate, not already attempting any
 * op, not on cooldown, not in the Sea of Consciousness), flips {@code meditating=true}, and starts
 * the retreat channel via
 * {@link CultivationStateComponent#startRetreat()}.</p>
 *
 * <p><b>Complete:</b> grants Qi payout (base ×
 * realmMultiplier^ordinal), accrues Heavenly Dao insight via
 * {@link DaoEnlightenmentManager#gainHeavenly}, and rolls an Enlightenment Chance from
 * {@link TechniqueUnlockManager}.</p>
 *
 * <p><b>Interrupt:</b> resets the channel via
 * {@link CultivationStateComponent#resetRetreatProgress()}.</p>
 *
 * @see RetreatConfig
 */
public final class RetreatManager {

    /**
     * Private constructor because every member is static and the class is never instantiated.
     */
    private RetreatManager() {}

    /** Post-success cooldown timestamps, keyed by player UUID. In-memory only. */
    private static final Map<UUID, Long> COOLDOWN_UNTIL_MILLIS = new ConcurrentHashMap<>();

    /**
     * Registers Retreat-system config sections into the admin UI's section registry.
     */
    public static void registerBuiltins() {
        // Only delegates to the admin-section registration; nothing else is set up here.
        registerAdminConfigSection();
    }

    /**
     * Every value other than SUCCESS matches one early return in begin, and each of those returns
     * first sends the player a translated message naming the reason.
     */
    public enum BeginResult {
        SUCCESS,
        DISABLED,
        ALREADY_ATTEMPTING,
        ON_COOLDOWN,
        NO_COMPONENT,
        SEA_OF_CONSCIOUSNESS
    }

    /**
     * @param store      store the player entity lives in
     * @param ref        player entity ref
     * @param playerRef player ref
     * @return result discriminator; on success the meditating flag is set and the retreat is started
     */
    @Nonnull
    public static BeginResult begin(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull PlayerRef playerRef) {
        // The config is read through the holder on each call, so a value changed in the admin UI
        // applies to the next begin.
        RetreatConfig cfg = Cultivation.getRetreatConfig().get();
        // This check comes first, so a disabled system reports DISABLED even for an entity that
        // has no CultivationStateComponent.
        if (!cfg.isRetreatEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.disabled"));
            return BeginResult.DISABLED;
        }

        // Every later check except the sea check reads from this component, and the start of the
        // channel writes to it, so a missing component stops the method here.
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        if (state == null) {
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.noComponent"));
            return BeginResult.NO_COMPONENT;
        }

        // Refuse in the Sea of Consciousness.
        World world = store.getExternalData().getWorld();
        // If the store has no world, the sea check is skipped and begin goes on to the other
        // checks.
        if (world != null && SeaOfConsciousnessManager.isSeaWorld(world.getName())) {
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.seaOfConsciousness"));
            return BeginResult.SEA_OF_CONSCIOUSNESS;
        }

        // Refuse if any other channeled op is in flight.
        if (state.isRetreatAttempting()
                || state.isBreakthroughAttempting()
                || state.isAdvancementAttempting()
                || state.isRefinementAttempting()
                || state.isBeastEvolutionAttempting()) {
            // This covers all five channel flags, including a retreat that is already running, so
            // a second begin during a retreat returns ALREADY_ATTEMPTING rather than restarting
            // the channel.
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.alreadyAttempting"));
            return BeginResult.ALREADY_ATTEMPTING;
        }
        // The ascension component is optional: when it is missing, the player is treated as not
        // attempting an ascension.
        AscensionComponent ascension = store.getComponent(ref, AscensionComponent.getComponentType());
        if (ascension != null && ascension.isAttempting()) {
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.alreadyAttempting"));
            return BeginResult.ALREADY_ATTEMPTING;
        }

        // Cooldown gate (set only after a successful retreat).
        Long cooldownUntil = COOLDOWN_UNTIL_MILLIS.get(playerRef.getUuid());
        // One clock reading is used for both the comparison and the remaining time, so the two
        // always agree.
        long nowMs = System.currentTimeMillis();
        // An expired entry is not removed from the map; it fails this test and stays until the
        // next successful complete overwrites it.
        if (cooldownUntil != null && cooldownUntil > nowMs) {
            // Integer division truncates: with 2,999 ms left, the message shows 2 seconds.
            long remainingSec = (cooldownUntil - nowMs) / 1000L;
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.onCooldown")
                    .param("seconds", String.valueOf(remainingSec)));
            // Returning before the meditation step leaves the player's meditating flag and anchor
            // untouched when the gate refuses.
            return BeginResult.ON_COOLDOWN;
        }

        // Start meditating if not already, anchored at the current position.
        if (!state.isMeditating()) {
            // A player who is already meditating keeps the existing anchor and animation. Only a
            // player who was standing gets a new anchor and the animation switched on.
            state.setMeditating(true);
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            // Without a TransformComponent, the player is still marked as meditating, but no
            // anchor is set.
            if (transform != null) {
                Vector3d pos = transform.getPosition();
                state.setAnchor(pos.x, pos.y, pos.z);
            }
            CultivationManager.setMeditationAnimation(store, ref, true);
        }

        // Start the channel.
        state.startRetreat();
        // The channel has already started at this point, so an invalid PlayerRef only drops the
        // message and does not undo the retreat.
        if (playerRef.isValid()) {
            // The duration is cast to int, which truncates: a 2.9-minute retreat is shown as 2
            // minutes.
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.started")
                    .param("minutes", String.valueOf((int) cfg.getRetreatDurationMinutes())));
        }
        return BeginResult.SUCCESS;
    }

    /**
     * Completes a retreat: pays out the Qi reward, grants Heavenly Dao insight via
     * {@link DaoEnlightenmentManager#gainHeavenly}, rolls an Enlightenment Chance,
     * resets channel state and starts the post-success cooldown.
     *
     * @param commandBuffer the command buffer
     * @param ref           the player ref
     * @param rpg           the player CultivationComponent (mutable)
     * @param state         the player CultivationStateComponent (mutable)
     * @param playerRef     the PlayerRef for messaging + UUID lookup
     */
    public static void complete(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                 @Nonnull Ref<EntityStore> ref,
                                 @Nonnull CultivationComponent rpg,
                                 @Nonnull CultivationStateComponent state,
                                 @Nonnull PlayerRef playerRef) {
        // This method does not check the enabled flag or whether a retreat is in progress; it pays
        // out whenever it is called.
        RetreatConfig cfg = Cultivation.getRetreatConfig().get();

        // 1. Qi payout: base × realmMultiplier^ordinal.
        int ord = rpg.getRealm().ordinal();
        // Example: a base of 10, a multiplier of 2 and realm ordinal 3 give 10 × 2³ = 80. A
        // multiplier below 1, such as 0.5, is raised to 1, so every realm then gets just the base.
        // Ordinal 0 always yields exactly the base.
        float payout = cfg.getRetreatQiPayoutBase()
                * (float) Math.pow(Math.max(1f, cfg.getRetreatQiPayoutRealmMultiplier()), ord);
        // The float payout is passed unrounded; only the completion message below rounds it.
        CultivationManager.addQi(commandBuffer, ref, rpg, payout, playerRef);

        // 2. Heavenly Dao insight.
        DaoEnlightenmentManager.gainHeavenly(
                commandBuffer, ref,
                cfg.getRetreatHeavenlyDaoInsightGain(),
                playerRef);

        // 3. Enlightenment Chance — pick a comprehensible technique and grant it.
        if (ThreadLocalRandom.current().nextFloat() < cfg.getRetreatGuaranteedEnlightenmentChance()) {
            // nextFloat returns a value in [0, 1), so a chance of 1 or more always succeeds and a
            // chance of 0 or less never does.
            Technique pick = TechniqueUnlockManager.pickComprehensible(commandBuffer, ref);
            // When no technique can be comprehended, the roll is spent and no technique or message
            // is given.
            if (pick != null) {
                TechniqueUnlockManager.grant(commandBuffer, ref, playerRef, pick,
                        "server.cultivation.retreat.playerMsg.insight");
            }
        }

        // 4. Reset channel state.
        state.resetRetreatProgress();

        // 5. Cooldown (post-success).
        float cd = Math.max(0f, cfg.getRetreatCooldownSecondsAfterSuccess());
        // The cooldown is clamped at 0 and then written only when positive. With a zero cooldown,
        // no new entry is written, but any older entry for this UUID stays in the map.
        if (cd > 0f) {
            // Example: 30.5 seconds becomes 30,500 ms added to the current time; begin compares
            // against this absolute timestamp.
            COOLDOWN_UNTIL_MILLIS.put(playerRef.getUuid(), System.currentTimeMillis() + (long) (cd * 1000f));
        }

        // 6. Notify.
        if (playerRef.isValid()) {
            // Math.round on a float gives the nearest int, so a payout of 80.6 is shown as 81.
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.completed")
                    .param("qi", String.valueOf(Math.round(payout))));
        }
    }

    /**
     * Damage interrupt: resets the retreat channel and refreshes the HUD. No penalty.
     */
    public static void onInterruptedByDamage(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                              @Nonnull Ref<EntityStore> ref,
                                              @Nonnull CultivationComponent rpg,
                                              @Nonnull CultivationStateComponent state,
                                              @Nonnull PlayerRef playerRef) {
        // This guard makes the handler a no-op, with no HUD refresh and no message, when no
        // retreat is running.
        if (!state.isRetreatAttempting()) return;
        state.resetRetreatProgress();
        // The HUD is refreshed only in this handler; the disconnect and standing handlers reset
        // the channel without a refresh.
        CultivationManager.refreshHud(commandBuffer, ref, rpg);
        if (playerRef.isValid()) {
            // The validity check only skips the message; the reset above has already happened.
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.interruptedDamage"));
        }
    }

    /**
     * Disconnect handler — silent reset.
     */
    public static void onInterruptedByDisconnect(@Nonnull Store<EntityStore> store,
                                                  @Nonnull Ref<EntityStore> ref) {
        // Unlike the other handlers, this one looks up the component from the store itself. It
        // returns silently when the component is missing.
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        if (state == null) return;
        // There is no message and no cooldown here; only a running retreat is reset.
        if (state.isRetreatAttempting()) {
            state.resetRetreatProgress();
        }
    }

    /**
     * Abandon handler for a player who stands up during a retreat.
     */
    public static void onAbandonedByStanding(@Nonnull Store<EntityStore> store,
                                              @Nonnull Ref<EntityStore> ref,
                                              @Nonnull CultivationComponent rpg,
                                              @Nonnull CultivationStateComponent state,
                                              @Nonnull PlayerRef playerRef) {
        // Only resets the retreat channel; the meditating flag and anchor are left as they are.
        if (!state.isRetreatAttempting()) return;
        state.resetRetreatProgress();
        // The message key differs from the damage handler's so the player can tell the two causes
        // apart.
        if (playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.interruptedStanding"));
        }
    }

    // ===== Admin-UI section ==================================================

    private static void registerAdminConfigSection() {
        // The getters and numeric setters below call holder.get() each time they run. The two
        // boolean setters are bound method references, so their receiver is the config object
        // returned when this section is registered.
        Config<RetreatConfig> holder = Cultivation.getRetreatConfig();
        // Edits go through the setters, and holder::save is passed as the section's save action.
        // Each numeric field's value arrives as v and is cast to float before it is stored.
        CultivationAPI.registerAdminConfigSection(CultivationAPI.newAdminConfigSection(
                "Cultivation:Retreat",
                "server.customUI.cultivation.admin.section.retreat",
                "server.customUI.cultivation.admin.section.retreatHint",
                100_000,
                holder::save,
                List.of(
                        CultivationAPI.newAdminBooleanField(
                                "Cultivation:RetreatEnabled",
                                Message.translation("server.customUI.cultivation.admin.field.retreatEnabled"),
                                () -> holder.get().isRetreatEnabled(),
                                holder.get()::setRetreatEnabled
                        ),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:RetreatDurationMinutes",
                                Message.translation("server.customUI.cultivation.admin.field.retreatDurationMinutes"),
                                () -> holder.get().getRetreatDurationMinutes(),
                                v -> holder.get().setRetreatDurationMinutes((float) v)
                        ),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:RetreatQiPayoutBase",
                                Message.translation("server.customUI.cultivation.admin.field.retreatQiPayoutBase"),
                                () -> holder.get().getRetreatQiPayoutBase(),
                                v -> holder.get().setRetreatQiPayoutBase((float) v)
                        ),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:RetreatQiPayoutRealmMultiplier",
                                Message.translation("server.customUI.cultivation.admin.field.retreatQiPayoutRealmMultiplier"),
                                () -> holder.get().getRetreatQiPayoutRealmMultiplier(),
                                v -> holder.get().setRetreatQiPayoutRealmMultiplier((float) v)
                        ),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:RetreatHeavenlyDaoInsightGain",
                                Message.translation("server.customUI.cultivation.admin.field.retreatHeavenlyDaoInsightGain"),
                                () -> holder.get().getRetreatHeavenlyDaoInsightGain(),
                                v -> holder.get().setRetreatHeavenlyDaoInsightGain((float) v)
                        ),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:RetreatGuaranteedEnlightenmentChance",
                                Message.translation("server.customUI.cultivation.admin.field.retreatGuaranteedEnlightenmentChance"),
                                () -> holder.get().getRetreatGuaranteedEnlightenmentChance(),
                                v -> holder.get().setRetreatGuaranteedEnlightenmentChance((float) v)
                        ),
                        CultivationAPI.newAdminBooleanField(
                                "Cultivation:RetreatTrialEnabled",
                                Message.translation("server.customUI.cultivation.admin.field.retreatTrialEnabled"),
                                () -> holder.get().isRetreatTrialEnabled(),
                                holder.get()::setRetreatTrialEnabled
                        ),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:RetreatTrialCheckFraction",
                                Message.translation("server.customUI.cultivation.admin.field.retreatTrialCheckFraction"),
                                () -> holder.get().getRetreatTrialCheckFraction(),
                                v -> holder.get().setRetreatTrialCheckFraction((float) v)
                        ),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:RetreatTrialChance",
                                Message.translation("server.customUI.cultivation.admin.field.retreatTrialChance"),
                                () -> holder.get().getRetreatTrialChance(),
                                v -> holder.get().setRetreatTrialChance((float) v)
                        ),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:RetreatCooldownSecondsAfterSuccess",
                                Message.translation("server.customUI.cultivation.admin.field.retreatCooldownSecondsAfterSuccess"),
                                () -> holder.get().getRetreatCooldownSecondsAfterSuccess(),
                                v -> holder.get().setRetreatCooldownSecondsAfterSuccess((float) v)
                        )
                )
        ));
    }
}
