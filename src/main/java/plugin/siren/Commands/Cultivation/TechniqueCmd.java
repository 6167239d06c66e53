/*
 * Drives the technique command tree. The bare command prints the player's technique list, and
 * subcommands cast a technique by id, perform a fusion recipe, list fusion recipes, or lead to
 * TechniquePresetCmd. Each line comes from asking TechniqueManager, TechniqueFusionManager and
 * TechniqueMasteryManager for the player's current gate results, then turning the returned enums
 * into translation keys through small static helpers. Both listings first check their system's
 * enabled flag and print only a disabled message when it is off. No state is kept between calls;
 * each run reads the store anew.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.TechniqueMasteryComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.ECS.Technique.TechniqueGate;
import plugin.siren.Utils.Config.MasteryStageRule;
import plugin.siren.Utils.Config.TechniqueFusionRule;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.TechniqueChargeManager;
import plugin.siren.Utils.TechniqueFusionManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.TechniqueMasteryManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation technique} — lists every enabled technique with its learned / ready status;
 * {@code use <name>} casts one, {@code fuse <id>} performs a fusion and {@code fusions} lists the
 * fusion recipes. See {@link TechniqueManager}, {@link TechniqueFusionManager} and {@link Technique}.
 */
public class TechniqueCmd extends AbstractPlayerCommand {

    /**
     * Registered as technique with the alias tech; each subcommand sets the same permission and
     * group as this parent.
     */
    public TechniqueCmd() {
        super("technique", "server.commands.cultivation.technique.desc");
        addAliases("tech");
        addSubCommand(new UseCmd());
        addSubCommand(new FuseCmd());
        addSubCommand(new FusionsCmd());
        addSubCommand(new TechniquePresetCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The bare command only prints the list; casting, fusing and presets all go through
        // subcommands.
        listTechniques(store, ref, playerRef);
    }

    /** {@code /cultivation technique use <name>} — casts a technique. */
    private static final class UseCmd extends AbstractPlayerCommand {
        /**
         * Single string argument holding the technique id that Technique.fromId resolves.
         */
        private final RequiredArg<String> nameArg =
                withRequiredArg("name", "server.commands.cultivation.technique.arg.name.desc",
                        ArgTypes.STRING);

        /**
         * Subcommands repeat the parent's permission and group settings.
         */
        private UseCmd() {
            super("use", "server.commands.cultivation.technique.use.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // An id that fromId cannot resolve gives null and a generic unknown message; every
            // readiness check beyond that is left to TechniqueManager.activate.
            Technique technique = Technique.fromId(nameArg.get(commandContext));
            if (technique == null) {
                playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.unknown"));
                return;
            }
            TechniqueManager.activate(store, ref, playerRef, technique);
        }
    }

    /** {@code /cultivation technique fuse <id>} — performs the fusion recipe with the given id. */
    private static final class FuseCmd extends AbstractPlayerCommand {
        /**
         * Recipe id string, looked up by TechniqueFusionManager.getRule.
         */
        private final RequiredArg<String> idArg =
                withRequiredArg("id", "server.commands.cultivation.technique.fuse.arg.id.desc",
                        ArgTypes.STRING);

        private FuseCmd() {
            super("fuse", "server.commands.cultivation.technique.fuse.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // An unknown id stops here with a message; a found rule is handed to
            // TechniqueFusionManager.fuse together with the store, ref and player.
            TechniqueFusionRule rule = TechniqueFusionManager.getRule(idArg.get(commandContext));
            if (rule == null) {
                playerRef.sendMessage(Text.of("server.cultivation.technique.fusion.playerMsg.unknown"));
                return;
            }
            TechniqueFusionManager.fuse(store, ref, playerRef, rule);
        }
    }

    /** {@code /cultivation technique fusions} — lists the fusion recipes and whether each is ready. */
    private static final class FusionsCmd extends AbstractPlayerCommand {
        private FusionsCmd() {
            super("fusions", "server.commands.cultivation.technique.fusions.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The listing lives in a static helper because it reads only the arguments passed in.
            listFusions(store, ref, playerRef);
        }
    }

    /** Prints every enabled fusion recipe with its parents, product, realm and ready status. */
    private static void listFusions(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull PlayerRef playerRef) {
        // With the fusion system off, only the disabled message is sent and no header.
        if (!TechniqueFusionManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.technique.fusion.playerMsg.disabled"));
            return;
        }
        playerRef.sendMessage(Text.of("server.cultivation.technique.fusion.playerMsg.listHeader"));
        int shown = 0;
        // A rule is skipped when it is disabled or when any of its three technique ids fails to
        // resolve, and shown counts only printed entries, so a config whose every rule is skipped
        // still ends with the empty message.
        for (TechniqueFusionRule rule : TechniqueFusionManager.all()) {
            if (!rule.isEnabled()) continue;
            Technique parentA = Technique.fromId(rule.getParentA());
            Technique parentB = Technique.fromId(rule.getParentB());
            Technique product = Technique.fromId(rule.getResultTechnique());
            if (parentA == null || parentB == null || product == null) continue;
            shown++;
            // The cost is rounded half up, so 12.5 shows as 13 and 12.4 as 12; the status comes
            // from canFuse evaluated for this player right now, with SUCCESS shown as ready.
            playerRef.sendMessage(Text.of("server.cultivation.technique.fusion.playerMsg.listEntry")
                    .param("id", rule.getId())
                    .param("parentA", parentA.toNameMessage())
                    .param("parentB", parentB.toNameMessage())
                    .param("result", product.toNameMessage())
                    .param("realm", fusionRealmName(rule))
                    .param("cost", String.valueOf(Math.round(rule.getQiCost())))
                    .param("status",
                            fusionStatusMessage(TechniqueFusionManager.canFuse(store, ref, rule))));
        }
        if (shown == 0) {
            playerRef.sendMessage(Text.of("server.cultivation.technique.fusion.playerMsg.listEmpty"));
        }
    }

    /** A fusion rule's realm floor as a composed message — "any realm" when unconstrained. */
    @Nonnull
    private static Message fusionRealmName(@Nonnull TechniqueFusionRule rule) {
        // A null required realm means the rule has no realm floor.
        CultivationRealm realm = rule.getRequiredRealm();
        return realm == null ? Text.of("server.cultivation.mastery.anyRealm")
                : Text.of(realm.getTranslationKey());
    }

    /** Resolves a {@code TechniqueFusionManager.FuseResult} into a player-facing message. */
    @Nonnull
    private static Message fusionStatusMessage(@Nonnull TechniqueFusionManager.FuseResult status) {
        String key;
        // Each named FuseResult has its own key; any other constant falls to default and shows as
        // unavailable.
        switch (status) {
            case SUCCESS:           key = "server.cultivation.technique.fusion.status.ready"; break;
            case ALREADY_LEARNED:   key = "server.cultivation.technique.fusion.status.alreadyLearned"; break;
            case PARENTS_NOT_LEARNED:
                key = "server.cultivation.technique.fusion.status.parentsNotLearned"; break;
            case PARENTS_NOT_MASTERED:
                key = "server.cultivation.technique.fusion.status.parentsNotMastered"; break;
            case REALM_TOO_LOW:     key = "server.cultivation.technique.fusion.status.realmLocked"; break;
            case NOT_ENOUGH_QI:     key = "server.cultivation.technique.fusion.status.notEnoughQi"; break;
            case ON_COOLDOWN:       key = "server.cultivation.technique.fusion.status.onCooldown"; break;
            default:                key = "server.cultivation.technique.fusion.status.unavailable"; break;
        }
        return Text.of(key);
    }

    /** Prints every enabled technique with what it costs, the realm it needs, and its ready status. */
    private void listTechniques(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nonnull PlayerRef playerRef) {
        // With the technique system off, only the disabled message goes out and no header or
        // footer.
        if (!TechniqueManager.isSystemEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.disabled"));
            return;
        }
        playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.listHeader"));
        // listed counts enabled techniques and known counts those whose gate result is anything
        // but NOT_LEARNED; the footer prints known out of listed, e.g. 3 of 7.
        int listed = 0;
        int known = 0;
        for (Technique technique : Technique.all()) {
            TechniqueRule rule = TechniqueManager.getRule(technique);
            if (!rule.isEnabled()) continue;
            listed++;
            // canActivate is asked once per technique, and that one result picks both the locked
            // branch and the status text.
            TechniqueManager.ActivateResult gate = TechniqueManager.canActivate(store, ref, technique);
            if (gate == TechniqueManager.ActivateResult.NOT_LEARNED) {
                // Not known yet — say how it can be learned.
                playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.listLocked")
                        .param("name", technique.toNameMessage())
                        .param("realm", realmName(rule))
                        .param("how", unlockHint(store, ref, technique)));
                continue;
            }
            // A technique counts as known here even when it cannot be cast right now, for example
            // while it is on cooldown or short of qi.
            known++;
            // Charged techniques use their own entry format.
            playerRef.sendMessage(Text.of(
                            TechniqueChargeManager.isCharged(technique)
                                    ? "server.cultivation.technique.playerMsg.listEntryCharged"
                                    : "server.cultivation.technique.playerMsg.listEntry")
                    .param("name", technique.toNameMessage())
                    .param("realm", realmName(rule))
                    // Cost after mastery adjustments.
                    .param("cost", String.valueOf(Math.round(
                            TechniqueMasteryManager.getEffectiveQiCost(store, ref, technique, rule))))
                    .param("status", statusMessage(store, ref, technique, gate)));
            // The mastery line follows known entries only; locked entries never get one.
            sendMasteryLine(store, ref, playerRef, technique);
        }
        playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.listFooter")
                .param("known", String.valueOf(known)).param("total", String.valueOf(listed)));
    }

    /**
     * How a technique is learned, for the {@code .playerMsg.listLocked} line.
     */
    private static Message unlockHint(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull Technique technique) {
        // Only obtainable through a fusion.
        if (TechniqueManager.getRule(technique).isFusionOnly()) {
            return Text.of("server.cultivation.technique.unlock.fusionOnly");
        }
        // Only obtainable through a pact.
        if (TechniqueManager.getRule(technique).isPactOnly()) {
            return Text.of("server.cultivation.technique.unlock.pactOnly");
        }
        // Reached only when the rule is neither fusion-only nor pact-only; a rule flagged as both
        // stops at the fusion-only hint, because that flag is tested first.
        return TechniqueUnlockManager.isEligible(store, ref, technique)
                ? Text.of("server.cultivation.technique.unlock.eligible")
                : Text.of("server.cultivation.technique.unlock.notEligible");
    }

    /**
     * Renders the player's mastery of one technique on a single line under its list entry.
     */
    private static void sendMasteryLine(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                        @Nonnull PlayerRef playerRef, @Nonnull Technique technique) {
        // With mastery disabled nothing is printed, so the whole list shows no mastery lines.
        if (!TechniqueMasteryManager.isEnabled()) return;
        int stage = TechniqueMasteryManager.getStageIndex(store, ref, technique.getId());
        TechniqueMasteryComponent comp =
                store.getComponent(ref, TechniqueMasteryComponent.getComponentType());
        TechniqueMasteryComponent.Progress progress =
                comp == null ? null : comp.get(technique.getId());
        // Without a mastery component or a progress entry for this id, the line shows 0 XP and 0
        // manuals, while the stage still comes from getStageIndex.
        float xp = progress == null ? 0f : progress.getXp();
        int manuals = progress == null ? 0 : progress.getManuals();

        // At or past the last stage there is no next stage to describe, so the max line is printed
        // and getStage(stage + 1) below is only reached while stage is under the maximum.
        if (stage >= TechniqueMasteryManager.getMaxStageIndex()) {
            playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.masteryMax")
                    .param("stage", TechniqueMasteryManager.stageName(stage)));
            return;
        }
        // Requirements of the next stage; no required realm reads as "any realm".
        MasteryStageRule next = TechniqueMasteryManager.getStage(stage + 1);
        CultivationRealm realm = next.getRequiredRealm();
        // Both XP figures go through Math.round, so 149.6 XP against a requirement of 150 shows as
        // 150 of 150.
        playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.mastery")
                .param("stage", TechniqueMasteryManager.stageName(stage))
                .param("next", TechniqueMasteryManager.stageName(stage + 1))
                .param("xp", String.valueOf(Math.round(xp)))
                .param("requiredXp", String.valueOf(Math.round(next.getRequiredXp())))
                .param("manuals", String.valueOf(manuals))
                .param("requiredManuals", String.valueOf(next.getRequiredManuals()))
                .param("realm", realm == null ? Text.of("server.cultivation.mastery.anyRealm")
                        : Text.of(realm.getTranslationKey())));
    }

    /** The realm a technique unlocks at, as a localised name, or the raw config value if unknown. */
    private static Message realmName(@Nonnull TechniqueRule rule) {
        // When fromName finds no realm it returns null, and the raw config string is shown instead
        // of a translation.
        CultivationRealm realm = CultivationRealm.fromName(rule.getUnlockRealm());
        return realm == null ? Message.raw(rule.getUnlockRealm()) : Text.of(realm.getTranslationKey());
    }

    /** Resolves a technique's readiness into a player-facing status message. */
    private static Message statusMessage(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                         @Nonnull Technique technique, @Nonnull TechniqueManager.ActivateResult status) {
        // GATE_REFUSED is handled before the switch because its text comes from the gate that
        // refused; if firstRefusingGate finds none when asked again, the generic key is used.
        if (status == TechniqueManager.ActivateResult.GATE_REFUSED) {
            // Use the refusing gate's own status key when one is found.
            TechniqueGate gate = TechniqueManager.firstRefusingGate(store, ref, technique);
            return Text.of(gate == null ? "server.cultivation.technique.status.gateRefused" : gate.getStatusKey());
        }
        String key;
        // Each remaining result has a fixed key; any constant not named falls to default and shows
        // as unavailable.
        switch (status) {
            case SUCCESS:          key = "server.cultivation.technique.status.ready"; break;
            case NOT_LEARNED:      key = "server.cultivation.technique.status.notLearned"; break;
            case NEEDS_FREE_HAND:  key = "server.cultivation.technique.status.needsFreeHand"; break;
            case REALM_TOO_LOW:    key = "server.cultivation.technique.status.realmLocked"; break;
            case WRONG_DAO:        key = "server.cultivation.technique.status.daoLocked"; break;
            case WRONG_RACE:       key = "server.cultivation.technique.status.raceLocked"; break;
            case NOT_ENOUGH_QI:    key = "server.cultivation.technique.status.notEnoughQi"; break;
            case ON_COOLDOWN:      key = "server.cultivation.technique.status.onCooldown"; break;
            case NO_CULTIVATION:   key = "server.cultivation.technique.status.noCultivation"; break;
            default:               key = "server.cultivation.technique.status.unavailable"; break;
        }
        return Text.of(key);
    }
}
