/*
 * Decides whether an entity may use a technique, and performs the activation when it may. Rules
 * loaded by loadFromConfig override a technique's default rule by id, and getRule feeds that rule
 * to canActivate, activate and the cooldown helpers. activate first releases a charge already
 * running for the same technique. Otherwise it runs canActivate's ordered checks and either sends
 * a localized failure message or fires a cancellable pre-event. After that it deducts qi, stamps
 * the cooldown and runs the effect; when the effect did not start a charge, it also records
 * mastery and fires the perform event.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.TechniqueChargeComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.ECS.Technique.TechniqueContext;
import plugin.siren.ECS.Technique.TechniqueGate;
import plugin.siren.Utils.Config.TechniqueRule;

public final class TechniqueManager {

    /**
     * Outcome of canActivate and activate; UNKNOWN covers several unrelated cases: a disabled
     * rule, an unarmed rule while the fist system is off, and a cancelled pre-event.
     */
    public enum ActivateResult {
        SUCCESS,
        TECHNIQUES_DISABLED,
        UNKNOWN,
        NO_CULTIVATION,
        NOT_LEARNED,
        REALM_TOO_LOW,
        WRONG_DAO,
        WRONG_RACE,
        NEEDS_FREE_HAND,
        GATE_REFUSED,
        NOT_ENOUGH_QI,
        ON_COOLDOWN
    }

    /**
     * Override rules keyed by rule id; a plain map that loadFromConfig empties and refills, so
     * reads during a reload may see a partial set.
     */
    private static final Map<String, TechniqueRule> CONFIG_RULES = new LinkedHashMap<>();

    /**
     * Holds "techniqueId|gateId" keys so each missing-gate warning is logged once per pair for the
     * life of the process.
     */
    private static final Set<String> WARNED_MISSING_GATES = ConcurrentHashMap.newKeySet();

    private TechniqueManager() {}

    public static void loadFromConfig(@Nullable TechniqueRule[] rules) {
        // Clearing first means a reload with null or an empty array drops earlier overrides, and
        // every technique falls back to its default rule.
        CONFIG_RULES.clear();
        if (rules == null) {
            return;
        }
        for (TechniqueRule rule : rules) {
            // Null rules and rules with a null or blank id are skipped; when two rules share an
            // id, the later one replaces the earlier.
            if (rule == null || rule.getId() == null || rule.getId().isBlank()) continue;
            CONFIG_RULES.put(rule.getId(), rule);
        }
    }

    public static boolean isSystemEnabled() {
        return Cultivation.getTechniqueConfig().get().isTechniquesEnabled();
    }

    public static boolean isHotkeysEnabled() {
        return Cultivation.getTechniqueConfig().get().isTechniqueHotkeysEnabled();
    }

    public static boolean isSimpleKeyHotkeysEnabled() {
        return Cultivation.getTechniqueConfig().get().isTechniqueHotkeysQEREnabled();
    }

    @Nonnull
    public static TechniqueRule getRule(@Nonnull Technique technique) {
        // An override replaces the whole default rule rather than merging field by field.
        TechniqueRule override = CONFIG_RULES.get(technique.getId());
        return override != null ? override : technique.getDefaultRule();
    }

    @Nullable
    public static TechniqueGate firstRefusingGate(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull Technique technique
    ) {
        // Gates run in declared order and the first refusal wins; an id with no registered gate is
        // logged and skipped, so it never refuses.
        for (String requiredGateId : getRule(technique).getRequiredGates()) {
            TechniqueGate gate = TechniqueGate.get(requiredGateId);
            if (gate == null) {
                // Set.add returns true only the first time, which limits the warning to once per
                // technique and gate pair.
                if (WARNED_MISSING_GATES.add(technique.getId() + '|' + requiredGateId)) {
                    Cultivation.LOGGER.atWarning().log(
                        "Technique '%s' declares Requires-Gates id '%s', but nothing is registered under that id - ignoring.",
                        technique.getId(),
                        requiredGateId
                    );
                }
                continue;
            }
            if (!gate.test(accessor, ref, technique)) {
                return gate;
            }
        }
        return null;
    }

    public static boolean knowsTechnique(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull String techniqueId
    ) {
        return TechniqueUnlockManager.knowsById(accessor, ref, techniqueId);
    }

    /**
     * The order of checks decides which result is reported; for example, a learned technique used
     * with too little qi while on cooldown reports NOT_ENOUGH_QI, not ON_COOLDOWN.
     */
    public static ActivateResult canActivate(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull Technique technique
    ) {
        if (!isSystemEnabled()) {
            return ActivateResult.TECHNIQUES_DISABLED;
        }
        TechniqueRule rule = getRule(technique);
        if (!rule.isEnabled()) {
            return ActivateResult.UNKNOWN;
        }
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return ActivateResult.NO_CULTIVATION;
        }
        // Bypass comes after the cultivation check, so a bypassing entity without a
        // CultivationComponent still gets NO_CULTIVATION, but it skips every later requirement.
        if (AdminBypass.isActive(accessor, ref)) {
            return ActivateResult.SUCCESS;
        }
        if (rule.isRequiresUnlock() && !knowsTechnique(accessor, ref, technique.getId())) {
            return ActivateResult.NOT_LEARNED;
        }
        // Rank is the enum's declaration order via ordinal(); when fromName yields null, no realm
        // requirement applies.
        CultivationRealm required = CultivationRealm.fromName(rule.getUnlockRealm());
        if (required != null && cultivation.getRealm().ordinal() < required.ordinal()) {
            return ActivateResult.REALM_TOO_LOW;
        }
        // The whole element check is skipped when a modifier ignores the element lock; a rule with
        // no required element accepts any dao.
        if (rule.isDaoSpecific() && !CultivationModifiers.ignoresDaoElementLock(accessor, ref)) {
            DaoElement requiredElement = rule.getRequiredElement();
            DaoComponent dao = accessor.getComponent(ref, DaoComponent.getComponentType());
            // A missing DaoComponent counts as no chosen element, which fails whenever an element
            // is required.
            DaoElement chosen = dao == null ? null : dao.getChosenElement();
            if (requiredElement != null && chosen != requiredElement) {
                return ActivateResult.WRONG_DAO;
            }
        }
        String requiredRace = rule.getRequiredRace();
        if (requiredRace != null) {
            RaceComponent raceComponent = accessor.getComponent(ref, RaceComponent.getComponentType());
            PlayerRace race = raceComponent == null ? null : raceComponent.getRace();
            // Race ids compare case-insensitively; a missing component or a null race always
            // fails.
            if (race == null || !requiredRace.equalsIgnoreCase(race.getId())) {
                return ActivateResult.WRONG_RACE;
            }
        }
        if (rule.isRequiresUnarmed()) {
            // With the fist system off, an unarmed-only technique cannot be used at all and
            // reports UNKNOWN rather than NEEDS_FREE_HAND.
            if (!FistManager.isEnabled()) {
                return ActivateResult.UNKNOWN;
            }
            if (!FistManager.isUnarmed(accessor, ref)) {
                return ActivateResult.NEEDS_FREE_HAND;
            }
        }
        if (firstRefusingGate(accessor, ref, technique) != null) {
            return ActivateResult.GATE_REFUSED;
        }
        // Uses a strict less-than, so holding exactly the effective cost passes; for example, 20
        // qi against a cost of 20 succeeds.
        if (cultivation.getQi() < TechniqueMasteryManager.getEffectiveQiCost(accessor, ref, technique, rule)) {
            return ActivateResult.NOT_ENOUGH_QI;
        }
        TechniqueComponent techniqueComponent = accessor.getComponent(ref, TechniqueComponent.getComponentType());
        // No TechniqueComponent means no recorded use, so there is no cooldown to wait out.
        if (
            techniqueComponent != null
            && getRemainingCooldownSeconds(techniqueComponent, rule, accessor, ref, technique) > 0L
        ) {
            return ActivateResult.ON_COOLDOWN;
        }
        return ActivateResult.SUCCESS;
    }

    public static ActivateResult activate(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef,
        @Nonnull Technique technique
    ) {
        // Activating a technique that is already charging releases the charge instead.
        TechniqueChargeComponent charge = accessor.getComponent(ref, TechniqueChargeComponent.getComponentType());
        // This release path returns before canActivate, so no check, qi deduction or cooldown
        // stamp happens here.
        if (charge != null && charge.isCharging(technique.getId())) {
            TechniqueChargeManager.release(accessor, ref, playerRef);
            return ActivateResult.SUCCESS;
        }
        ActivateResult result = canActivate(accessor, ref, technique);
        // The rule is read again because both the failure message and the pre-event need it.
        TechniqueRule rule = getRule(technique);

        if (result != ActivateResult.SUCCESS) {
            // The failure result is returned whether or not the message could be sent.
            if (playerRef.isValid()) {
                sendFailureMessage(playerRef, result, technique, rule, accessor, ref);
            }
            return result;
        }

        // Listeners see the effective cost and cooldown; the values read back from this event, not
        // the originals, are the ones charged and stored.
        TechniqueEvents.PreTechniquePerformEvent preEvent = new TechniqueEvents.PreTechniquePerformEvent(
            ref,
            playerRef,
            technique,
            TechniqueMasteryManager.getEffectiveQiCost(accessor, ref, technique, rule),
            TechniqueMasteryManager.getEffectiveCooldownSeconds(accessor, ref, technique, rule)
        );
        // A cancelled event returns UNKNOWN with no message and no qi spent.
        if (!TechniqueEvents.firePreTechniquePerform(preEvent)) {
            return ActivateResult.UNKNOWN;
        }

        // Bypass is checked here through playerRef, whereas canActivate checks it through accessor
        // and ref.
        boolean bypassing = AdminBypass.isActive(playerRef);
        // Clamps a negative event cost to zero; qi itself also floors at zero, so a listener
        // raising the cost from 20 to 50 with 30 qi leaves 0.
        float qiCost = bypassing ? 0f : Math.max(0f, preEvent.qiCost());
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null && qiCost > 0f) {
            cultivation.setQi(Math.max(0f, cultivation.getQi() - qiCost));
            CultivationManager.refreshHud(accessor, ref, cultivation);
        }

        // The cooldown is stamped before the effect runs, so an effect that throws still leaves
        // the technique on cooldown.
        if (!bypassing && preEvent.cooldownSeconds() > 0f) {
            TechniqueComponent techniqueComponent = getOrCreate(accessor, ref);
            techniqueComponent.setLastUsedMillis(technique.getId(), System.currentTimeMillis());
            // Storing the event's cooldown lets the five-argument getRemainingCooldownSeconds use
            // the value actually applied instead of recomputing it.
            techniqueComponent.setLastCooldownSeconds(technique.getId(), preEvent.cooldownSeconds());
        }

        TechniqueContext context = new TechniqueContext(accessor, ref, playerRef, technique, rule);
        // Any throwable from the effect is logged and swallowed, so qi and the cooldown stay spent
        // and activation continues.
        try {
            technique.getEffect().execute(context);
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable).log(
                "Technique effect '" + technique.getId() + "' threw during execution."
            );
        }

        // When the effect has begun a charge, the mastery update and perform event are skipped
        // here and SUCCESS is returned.
        TechniqueChargeComponent startedCharge = accessor.getComponent(ref, TechniqueChargeComponent.getComponentType());
        if (startedCharge != null && startedCharge.isCharging(technique.getId())) {
            return ActivateResult.SUCCESS;
        }

        TechniqueMasteryManager.onTechniqueUsed(accessor, ref, playerRef, technique, rule);
        TechniqueEvents.fireTechniquePerform(new TechniqueEvents.TechniquePerformEvent(ref, playerRef, technique, qiCost));
        return ActivateResult.SUCCESS;
    }

    /**
     * Prefers the cooldown stored at activation, falling back to the current effective cooldown;
     * for example, 5 s with 1200 ms elapsed gives ceil(3800 / 1000) = 4.
     */
    public static long getRemainingCooldownSeconds(
        @Nonnull TechniqueComponent component,
        @Nonnull TechniqueRule rule,
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull Technique technique
    ) {
        float baseline = TechniqueMasteryManager.getEffectiveCooldownSeconds(accessor, ref, technique, rule);
        float cooldown = component.getLastCooldownSeconds(technique.getId(), baseline);
        if (cooldown <= 0f) {
            return 0L;
        }
        long elapsed = System.currentTimeMillis() - component.getLastUsedMillis(technique.getId());
        // Rounding up with ceil means any part of a second left still counts as a whole second, so
        // the result reaches zero only when the cooldown has fully elapsed.
        long remaining = (long) Math.ceil((cooldown * 1000f - elapsed) / 1000f);
        return Math.max(0L, remaining);
    }

    /**
     * Uses the rule's raw cooldown, ignoring mastery and any stored value, and keys the last-use
     * time by rule id; for example, 2.5 s with 1000 ms elapsed gives (1500 + 999) / 1000 = 2.
     */
    public static long getRemainingCooldownSeconds(@Nonnull TechniqueComponent component, @Nonnull TechniqueRule rule) {
        if (rule.getCooldownSeconds() <= 0f) {
            return 0L;
        }
        long cooldownMillis = (long) (rule.getCooldownSeconds() * 1000f);
        long elapsed = System.currentTimeMillis() - component.getLastUsedMillis(rule.getId());
        long remaining = cooldownMillis - elapsed;
        // Adding 999 before integer division rounds up, matching the ceil in the other overload.
        return remaining <= 0L ? 0L : (remaining + 999L) / 1000L;
    }

    private static void sendFailureMessage(
        @Nonnull PlayerRef playerRef,
        @Nonnull ActivateResult result,
        @Nonnull Technique technique,
        @Nonnull TechniqueRule rule,
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref
    ) {
        // The technique's name message is built once and reused as the "technique" parameter by
        // most cases.
        Message techniqueName = technique.toNameMessage();
        switch (result) {
            case TECHNIQUES_DISABLED ->
                playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.disabled"));
            case UNKNOWN ->
                playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.unknown"));
            case NO_CULTIVATION ->
                playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.noCultivation"));
            case NOT_LEARNED ->
                playerRef.sendMessage(
                    Text.of("server.cultivation.technique.playerMsg.notLearned")
                        .param("technique", techniqueName)
                );
            case REALM_TOO_LOW ->
                playerRef.sendMessage(
                    Text.of("server.cultivation.technique.playerMsg.realmTooLow")
                        .param("technique", techniqueName)
                );
            case WRONG_DAO -> {
                DaoElement requiredElement = rule.getRequiredElement();
                // Shows "-" when the rule requires no element.
                Message element = requiredElement == null
                    ? Message.raw("-")
                    : Text.of(requiredElement.getTranslationKey());
                playerRef.sendMessage(
                    Text.of("server.cultivation.technique.playerMsg.wrongDao")
                        .param("technique", techniqueName)
                        .param("element", element)
                );
            }
            case WRONG_RACE -> {
                String requiredRace = rule.getRequiredRace();
                // A registered race shows its translated name; an unregistered id shows as raw
                // text, and "-" appears when no race is required.
                PlayerRace race = requiredRace == null ? null : PlayerRace.get(requiredRace);
                playerRef.sendMessage(
                    Text.of("server.cultivation.technique.playerMsg.wrongRace")
                        .param("technique", techniqueName)
                        .param("race", race == null ? Message.raw(requiredRace == null ? "-" : requiredRace) : Text.of(race.getTranslationKey()))
                );
            }
            case NEEDS_FREE_HAND ->
                playerRef.sendMessage(
                    Text.of("server.cultivation.technique.playerMsg.needsFreeHand")
                        .param("technique", techniqueName)
                );
            case GATE_REFUSED -> {
                // Gates are evaluated again here, so the key shown reflects the current state;
                // null falls back to the generic refusal key.
                TechniqueGate gate = firstRefusingGate(accessor, ref, technique);
                playerRef.sendMessage(
                    Text.of(gate == null ? "server.cultivation.technique.playerMsg.gateRefused" : gate.getFailureKey())
                        .param("technique", techniqueName)
                );
            }
            case NOT_ENOUGH_QI ->
                playerRef.sendMessage(
                    Text.of("server.cultivation.technique.playerMsg.notEnoughQi")
                        .param("technique", techniqueName)
                        .param("cost", String.valueOf(Math.round(TechniqueMasteryManager.getEffectiveQiCost(accessor, ref, technique, rule))))
                );
            case ON_COOLDOWN -> {
                // Stays 0 when the entity has no TechniqueComponent.
                long seconds = 0L;
                TechniqueComponent techniqueComponent = accessor.getComponent(ref, TechniqueComponent.getComponentType());
                if (techniqueComponent != null) {
                    seconds = getRemainingCooldownSeconds(techniqueComponent, rule, accessor, ref, technique);
                }
                playerRef.sendMessage(
                    Text.of("server.cultivation.technique.playerMsg.onCooldown")
                        .param("technique", techniqueName)
                        .param("seconds", String.valueOf(seconds))
                );
            }
            // SUCCESS reaches this branch and sends nothing.
            default -> {
            }
        }
    }

    /**
     * Attaches a new empty component when none exists and returns the instance stored on the
     * entity, so writes to it persist.
     */
    @Nonnull
    public static TechniqueComponent getOrCreate(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref
    ) {
        TechniqueComponent component = accessor.getComponent(ref, TechniqueComponent.getComponentType());
        if (component == null) {
            component = new TechniqueComponent();
            accessor.putComponent(ref, TechniqueComponent.getComponentType(), component);
        }
        return component;
    }
}
