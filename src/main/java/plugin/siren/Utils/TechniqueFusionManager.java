package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.ECS.Technique.TechniqueContext;
import plugin.siren.Utils.Config.TechniqueFusionRule;

/**
 * Fusion gate: validate, pay, (maybe) consume parents, grant the result.
 *
 * <h2>Pure rules path</h2>
 * {@link #canFuse} is a pure function of rules + ECS state: never moves
 * Qi, never grants/revokes, never touches the bar.
 *
 * <h2>Separate cooldown bucket</h2>
 * Fusion cooldown lives under the namespaced key
 * "{@code fusion:<fusionId>}" in the shared
 * {@link TechniqueComponent#getLastUsedMillis} map, so it can never
 * collide with a technique id's normal cast cooldown.
 *
 * <h2>Failure chance</h2>
 * Rolled AFTER the Qi cost is paid and the cooldown stamped, BEFORE
 * parents are consumed — a failed fusion costs Qi and time but destroys
 * nothing. {@link AdminBypass} skips the roll (and the cost/cooldown).
 */
public final class TechniqueFusionManager {

    public enum FuseResult {
        SUCCESS, FUSION_DISABLED, UNKNOWN_RECIPE, NO_CULTIVATION,
        ALREADY_LEARNED, PARENTS_NOT_LEARNED, PARENTS_NOT_MASTERED,
        REALM_TOO_LOW, NOT_ENOUGH_QI, ON_COOLDOWN, VETOED, FAILED
    }

    private static final Map<String, TechniqueFusionRule> RULES = new LinkedHashMap<>();

    private static final String FUSION_PARTICLE_ID = "Cultivation_AdvancementBeam";
    private static final String FUSION_SOUND_EVENT_ID = "SFX_Avatar_Powers_Enable";

    private TechniqueFusionManager() {}

    /** Replaces the registered rules with the given list, skipping null
     *  entries and blank ids. Null-tolerant. */
    public static void loadFromConfig(@Nullable TechniqueFusionRule[] rules) {
        RULES.clear();
        if (rules == null) return;
        for (TechniqueFusionRule rule : rules) {
            if (rule != null && rule.getId() != null && !rule.getId().isBlank()) {
                RULES.put(rule.getId(), rule);
            }
        }
    }

    @Nonnull
    public static Collection<TechniqueFusionRule> all() {
        return RULES.values();
    }

    @Nullable
    public static TechniqueFusionRule getRule(@Nonnull String id) {
        return RULES.get(id);
    }

    /** Master switch: both systems the feature depends on, plus the
     *  fusion-specific toggle. */
    public static boolean isEnabled() {
        return TechniqueManager.isSystemEnabled()
                && TechniqueMasteryManager.isEnabled()
                && Cultivation.getTechniqueConfig().get().isFusionEnabled();
    }

    @Nonnull
    private static String cooldownKey(@Nonnull String fusionId) {
        return "fusion:" + fusionId;
    }

    /** Whole seconds, ceil'd so "0" always means ready. */
    public static long getRemainingCooldownSeconds(@Nonnull TechniqueComponent component,
                                                   @Nonnull TechniqueFusionRule rule) {
        if (rule.getCooldownSeconds() <= 0f) return 0;
        long elapsed = System.currentTimeMillis()
                - component.getLastUsedMillis(cooldownKey(rule.getId()));
        long remaining = (long) Math.ceil((rule.getCooldownSeconds() * 1000f - elapsed) / 1000f);
        return Math.max(0, remaining);
    }

    /**
     * Pure read: would fusing {@code rule} succeed right now? Admin
     * bypass skips every check after the structural ones (system
     * disabled, unknown recipe, no CultivationComponent).
     */
    @Nonnull
    public static FuseResult canFuse(@Nonnull ComponentAccessor<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull TechniqueFusionRule rule) {
        if (!isEnabled()) return FuseResult.FUSION_DISABLED;
        if (!rule.isEnabled()) return FuseResult.UNKNOWN_RECIPE;

        Technique parentA = Technique.fromId(rule.getParentA());
        Technique parentB = Technique.fromId(rule.getParentB());
        Technique result = Technique.fromId(rule.getResultTechnique());
        if (parentA == null || parentB == null || result == null) {
            return FuseResult.UNKNOWN_RECIPE;
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) return FuseResult.NO_CULTIVATION;

        if (AdminBypass.isActive(store, ref)) return FuseResult.SUCCESS;

        if (TechniqueUnlockManager.knowsById(store, ref, result.getId())) {
            return FuseResult.ALREADY_LEARNED;
        }
        if (!TechniqueUnlockManager.knowsById(store, ref, parentA.getId())
                || !TechniqueUnlockManager.knowsById(store, ref, parentB.getId())) {
            return FuseResult.PARENTS_NOT_LEARNED;
        }
        if (!TechniqueMasteryManager.isMaxed(store, ref, parentA.getId())
                || !TechniqueMasteryManager.isMaxed(store, ref, parentB.getId())) {
            return FuseResult.PARENTS_NOT_MASTERED;
        }

        CultivationRealm required = rule.getRequiredRealm();
        if (required != null && cultivation.getRealm().ordinal() < required.ordinal()) {
            return FuseResult.REALM_TOO_LOW;
        }
        if (cultivation.getQi() < rule.getQiCost()) return FuseResult.NOT_ENOUGH_QI;

        TechniqueComponent component = store.getComponent(ref, TechniqueComponent.getComponentType());
        if (component != null && getRemainingCooldownSeconds(component, rule) > 0) {
            return FuseResult.ON_COOLDOWN;
        }
        return FuseResult.SUCCESS;
    }

    /**
     * Attempt the fusion: gate via {@link #canFuse}, fire the
     * cancellable pre-event, pay, roll the failure chance, consume the
     * parents (if enabled), grant the result, flourish, then fire the
     * informational outcome event. Gate failures and failed rolls
     * message the player; a vetoed fusion does not.
     */
    @Nonnull
    public static FuseResult fuse(@Nonnull ComponentAccessor<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nonnull PlayerRef playerRef,
                                  @Nonnull TechniqueFusionRule rule) {
        FuseResult precheck = canFuse(store, ref, rule);
        if (precheck != FuseResult.SUCCESS) {
            if (playerRef.isValid()) sendFailureMessage(store, ref, playerRef, precheck, rule);
            return precheck;
        }

        Technique parentA = Technique.fromId(rule.getParentA());
        Technique parentB = Technique.fromId(rule.getParentB());
        Technique result = Technique.fromId(rule.getResultTechnique());
        if (parentA == null || parentB == null || result == null) {
            return FuseResult.UNKNOWN_RECIPE;  // paranoia; canFuse already checked
        }

        TechniqueEvents.PreTechniqueFusionEvent preEvent =
                new TechniqueEvents.PreTechniqueFusionEvent(
                        ref, playerRef, rule.getId(), result.getId(),
                        rule.getQiCost(), rule.isConsumeParents(),
                        rule.getFailureChancePercent());
        if (!TechniqueEvents.firePreTechniqueFusion(preEvent)) {
            return FuseResult.VETOED;
        }

        boolean bypass = AdminBypass.isActive(playerRef);

        // Pay the cost (listeners may have reduced or zeroed it; never
        // below zero).
        float qiCost = bypass ? 0f : Math.max(0f, preEvent.qiCost());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null && qiCost > 0f) {
            cultivation.setQi(Math.max(0f, cultivation.getQi() - qiCost));
            CultivationManager.refreshHud(store, ref, cultivation);
        }

        // Stamp the fusion cooldown before the (possible) failure roll.
        if (!bypass && rule.getCooldownSeconds() > 0f) {
            TechniqueComponent component = TechniqueManager.getOrCreate(store, ref);
            component.setLastUsedMillis(cooldownKey(rule.getId()), System.currentTimeMillis());
        }

        float failChance = Math.max(0f, Math.min(100f, preEvent.failureChancePercent())) / 100f;
        if (!bypass && failChance > 0f && ThreadLocalRandom.current().nextFloat() < failChance) {
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.technique.fusion.playerMsg.failed")
                        .param("result", result.toNameMessage()));
            }
            return FuseResult.FAILED;
        }

        // Commit: consume parents (if configured), grant the result.
        if (preEvent.consumeParents()) {
            TechniqueUnlockManager.revoke(store, ref, parentA);
            TechniqueUnlockManager.revoke(store, ref, parentB);
        }
        TechniqueUnlockManager.grant(store, ref, playerRef, result,
                "server.cultivation.technique.fusion.playerMsg.success");

        playFlourish(store, ref, playerRef, result);

        TechniqueEvents.fireTechniqueFusion(
                new TechniqueEvents.TechniqueFusionEvent(ref, playerRef, rule.getId(), result.getId()));
        return FuseResult.SUCCESS;
    }

    /** Particle and sound at the player's position on a successful fusion. */
    private static void playFlourish(@Nonnull ComponentAccessor<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull PlayerRef playerRef,
                                     @Nonnull Technique result) {
        TechniqueContext flourish = new TechniqueContext(
                store, ref, playerRef, result, TechniqueManager.getRule(result));
        Vector3d pos = flourish.getPosition();
        if (pos == null) return;
        flourish.spawnParticle(FUSION_PARTICLE_ID, pos, 2.0f);
        flourish.playSound(FUSION_SOUND_EVENT_ID, pos, 1.0f, 0.6f);
    }

    private static void sendFailureMessage(@Nonnull ComponentAccessor<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull PlayerRef playerRef,
                                           @Nonnull FuseResult result,
                                           @Nonnull TechniqueFusionRule rule) {
        switch (result) {
            case FUSION_DISABLED -> playerRef.sendMessage(
                    Text.of("server.cultivation.technique.fusion.playerMsg.disabled"));
            case UNKNOWN_RECIPE -> playerRef.sendMessage(
                    Text.of("server.cultivation.technique.fusion.playerMsg.unknown"));
            case NO_CULTIVATION -> playerRef.sendMessage(
                    Text.of("server.cultivation.technique.fusion.playerMsg.noCultivation"));
            case ALREADY_LEARNED -> playerRef.sendMessage(
                    Text.of("server.cultivation.technique.fusion.playerMsg.alreadyLearned")
                            .param("result", parentName(rule.getResultTechnique())));
            case PARENTS_NOT_LEARNED -> playerRef.sendMessage(
                    Text.of("server.cultivation.technique.fusion.playerMsg.parentsNotLearned")
                            .param("parentA", parentName(rule.getParentA()))
                            .param("parentB", parentName(rule.getParentB())));
            case PARENTS_NOT_MASTERED -> playerRef.sendMessage(
                    Text.of("server.cultivation.technique.fusion.playerMsg.parentsNotMastered")
                            .param("parentA", parentName(rule.getParentA()))
                            .param("parentB", parentName(rule.getParentB())));
            case REALM_TOO_LOW -> {
                CultivationRealm required = rule.getRequiredRealm();
                playerRef.sendMessage(
                        Text.of("server.cultivation.technique.fusion.playerMsg.realmTooLow")
                                .param("realm", required == null ? Message.raw("-")
                                        : Text.of(required.getTranslationKey())));
            }
            case NOT_ENOUGH_QI -> playerRef.sendMessage(
                    Text.of("server.cultivation.technique.fusion.playerMsg.notEnoughQi")
                            .param("cost", String.valueOf(Math.round(rule.getQiCost()))));
            case ON_COOLDOWN -> {
                long seconds = 0;
                TechniqueComponent component = store.getComponent(ref, TechniqueComponent.getComponentType());
                if (component != null) seconds = getRemainingCooldownSeconds(component, rule);
                playerRef.sendMessage(
                        Text.of("server.cultivation.technique.fusion.playerMsg.onCooldown")
                                .param("seconds", String.valueOf(seconds)));
            }
            default -> {
                // SUCCESS, VETOED and FAILED are not reported here.
            }
        }
    }

    /** Technique name messages, falling back to the raw id if the rule
     *  references a technique that doesn't exist. */
    @Nonnull
    private static Message parentName(@Nullable String techniqueId) {
        Technique technique = Technique.fromId(techniqueId);
        return technique == null ? Message.raw(String.valueOf(techniqueId)) : technique.toNameMessage();
    }
}
