package plugin.siren.Utils.UI.Admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.PlayerAdminAction;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.RaceSystemConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.RaceManager;
import plugin.siren.Utils.Text;

/**
 * Runs the Admin page's player-targeted actions.
 *
 * <p>Each action is a Java-side branch keyed by a toolbar string - the built-ins cover realm,
 * stage, cultivation level, qi, ascension, race, race choices, skill points and reset.
 *
 * <p>An addon adds its own action through {@link plugin.siren.API.PlayerAdminAction}; the default
 * branch consults those, so this core never needs editing either way.
 */
public final class AdminPlayerActions {

    // Action keys the admin page's toolbar sends. A key that isn't here and isn't an addon's
    // PlayerAdminAction is a no-op.
    public static final String SET_REALM = "setrealm";
    public static final String SET_STAGE = "setstage";
    public static final String SET_QI = "setqi";
    public static final String SET_LEVEL = "setlevel";
    public static final String SET_ASCENSION = "setascension";
    public static final String SET_RACE = "setrace";
    public static final String GRANT_RACE_CHOICE = "grantracechoice";
    public static final String GRANT_SKILL_POINTS = "grantskillpoints";
    public static final String RESET = "reset";

    /** Action keys reserved by the core, including the page's save and confirm-reset keys. */
    public static final Set<String> RESERVED_KEYS = Set.of(
            SET_REALM, SET_STAGE, SET_QI, SET_LEVEL, SET_ASCENSION, SET_RACE,
            GRANT_RACE_CHOICE, GRANT_SKILL_POINTS, RESET, "save", "confirmreset");

    private AdminPlayerActions() {}

    /**
     * A player-targeted action, assembled from the toolbar's current state.
     *
     * @param playerIdentifier the toolbar's "Player:" field - a username, a UUID, or blank for the
     *                  operator themselves
     * @param addonActionValue the value passed to an addon action, or null to use its default
     */
    public record Request(@Nonnull String action, @Nonnull String playerIdentifier,
                           @Nullable String realm, @Nullable String stage,
                           @Nullable String race, @Nullable Double qi,
                           @Nullable Integer ascensionCount, @Nullable Integer level,
                           @Nullable String addonActionValue) {
    }

    /**
     * Executes the action against whoever {@code request} names.
     *
     * <p>The target's component store is not the {@code store} the button was clicked from - so
     * nothing runs synchronously on the calling thread. The logic is handed off to the target
     * player's own world thread instead, and every component lookup happens once that thread is
     * running, never before it.
     */
    public static void apply(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull Request request) {
        PlayerRef adminPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (adminPlayerRef == null || !adminPlayerRef.isValid()) {
            return;
        }

        PlayerRef targetPlayerRef = resolveTarget(adminPlayerRef, request.playerIdentifier());
        if (targetPlayerRef == null || !targetPlayerRef.isValid()) {
            adminPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.targetNotFound")
                    .param("player", request.playerIdentifier()));
            return;
        }
        Ref<EntityStore> targetRef = targetPlayerRef.getReference();
        if (targetRef == null || !targetRef.isValid()) {
            adminPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.targetNotOnline"));
            return;
        }

        boolean targetingSelf = targetPlayerRef.getUuid().equals(adminPlayerRef.getUuid());

        Store<EntityStore> targetStore = targetRef.getStore();
        World targetWorld = targetStore.getExternalData().getWorld();
        CompletableFuture.runAsync(
                () -> run(request, adminPlayerRef, targetPlayerRef, targetStore, targetRef, targetingSelf),
                targetWorld);
    }

    /**
     * Resolves the admin page's "Player:" field to an online player, or null if no such player
     * is online. A blank field means the operator themselves; otherwise the field is tried as a
     * UUID first, then as a username ignoring case.
     */
    @Nullable
    private static PlayerRef resolveTarget(@Nonnull PlayerRef adminPlayerRef, @Nonnull String playerIdentifier) {
        String raw = playerIdentifier.trim();
        if (raw.isEmpty()) {
            return adminPlayerRef;
        }
        try {
            PlayerRef byUuid = Universe.get().getPlayer(UUID.fromString(raw));
            if (byUuid != null) {
                return byUuid;
            }
        } catch (IllegalArgumentException ignored) {
            // Not a UUID - fall through to the username lookup below.
        }
        return Universe.get().getPlayerByUsername(raw, NameMatching.EXACT_IGNORE_CASE);
    }

    /**
     * Runs on the target player's own world thread - every component lookup below happens here.
     */
    private static void run(@Nonnull Request request, @Nonnull PlayerRef adminPlayerRef,
                             @Nonnull PlayerRef targetPlayerRef, @Nonnull Store<EntityStore> targetStore,
                             @Nonnull Ref<EntityStore> targetRef, boolean targetingSelf) {
        CultivationComponent cultivation = targetStore.getComponent(targetRef, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return;
        }

        switch (request.action()) {
            case SET_REALM -> {
                CultivationRealm realm = CultivationRealm.fromName(request.realm());
                if (realm == null) {
                    adminPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.invalidRealm"));
                    return;
                }
                cultivation.setRealm(realm);
                CultivationManager.applyRealmStats(targetStore, targetRef, cultivation);
                report(adminPlayerRef, targetPlayerRef, targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.realmSetByAdmin")
                                .param("realm", Text.of(realm.getTranslationKey())),
                        Text.of("server.commands.cultivation.admin.playerMsg.realmSetConfirm")
                                .param("player", targetPlayerRef.getUsername())
                                .param("realm", Text.of(realm.getTranslationKey())));
            }
            case SET_STAGE -> {
                CultivationStage stage = CultivationStage.fromName(request.stage());
                if (stage == null) {
                    adminPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.invalidStage"));
                    return;
                }
                cultivation.setStage(stage);
                CultivationManager.applyRealmStats(targetStore, targetRef, cultivation);
                report(adminPlayerRef, targetPlayerRef, targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.stageSetByAdmin")
                                .param("stage", Text.of(stage.getTranslationKey())),
                        Text.of("server.commands.cultivation.admin.playerMsg.stageSetConfirm")
                                .param("player", targetPlayerRef.getUsername())
                                .param("stage", Text.of(stage.getTranslationKey())));
            }
            case SET_LEVEL -> {
                Integer requestedLevel = request.level();
                if (requestedLevel == null) {
                    adminPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.invalidLevel"));
                    return;
                }
                CultivationManager.setGlobalLevel(cultivation, requestedLevel);
                // getGlobalLevel reports back what was actually applied, not what was typed.
                CultivationManager.applyRealmStats(targetStore, targetRef, cultivation);
                report(adminPlayerRef, targetPlayerRef, targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.levelSetByAdmin")
                                .param("level", String.valueOf(CultivationManager.getGlobalLevel(cultivation)))
                                .param("realm", Text.of(cultivation.getRealm().getTranslationKey()))
                                .param("stage", Text.of(cultivation.getStage().getTranslationKey())),
                        Text.of("server.commands.cultivation.admin.playerMsg.levelSetConfirm")
                                .param("player", targetPlayerRef.getUsername())
                                .param("level", String.valueOf(CultivationManager.getGlobalLevel(cultivation)))
                                .param("realm", Text.of(cultivation.getRealm().getTranslationKey()))
                                .param("stage", Text.of(cultivation.getStage().getTranslationKey())));
            }
            case SET_QI -> {
                Double parsed = request.qi();
                if (parsed == null || parsed < 0) {
                    adminPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.invalidQi"));
                    return;
                }
                float qi = parsed.floatValue();
                cultivation.setQi(qi);
                CultivationManager.refreshHud(targetStore, targetRef, cultivation);
                report(adminPlayerRef, targetPlayerRef, targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.qiSetByAdmin")
                                .param("qi", String.valueOf((int) qi)),
                        Text.of("server.commands.cultivation.admin.playerMsg.qiSetConfirm")
                                .param("player", targetPlayerRef.getUsername())
                                .param("qi", String.valueOf((int) qi)));
            }
            case SET_ASCENSION -> {
                AscensionComponent ascension = targetStore.getComponent(targetRef, AscensionComponent.getComponentType());
                if (ascension == null) {
                    // The target has no ascension state yet - reported rather than silently doing nothing.
                    adminPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.ascensionNotStarted")
                            .param("player", targetPlayerRef.getUsername()));
                    return;
                }
                Integer requestedAscension = request.ascensionCount();
                if (requestedAscension == null || requestedAscension < 0) {
                    adminPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.invalidAscension"));
                    return;
                }
                ascension.setAscensionCount(requestedAscension);
                CultivationManager.refreshHud(targetStore, targetRef, cultivation);
                report(adminPlayerRef, targetPlayerRef, targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.ascensionSetByAdmin")
                                .param("ascension", String.valueOf(requestedAscension)),
                        Text.of("server.commands.cultivation.admin.playerMsg.ascensionSetConfirm")
                                .param("player", targetPlayerRef.getUsername())
                                .param("ascension", String.valueOf(requestedAscension)));
            }
            case SET_RACE -> {
                RaceComponent raceComponent = targetStore.getComponent(targetRef, RaceComponent.getComponentType());
                if (raceComponent == null) {
                    return;
                }
                PlayerRace race = PlayerRace.fromName(request.race());
                if (race == null) {
                    adminPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.invalidRace"));
                    return;
                }
                // Unless the config lets admins bypass it, the realm gate for the race still applies.
                RaceSystemConfig raceSystemConfig = Cultivation.getRaceSystemConfig().get();
                if (!raceSystemConfig.isRaceAdminBypassesRealmGate()
                        && !RaceManager.isEligibleForRaceSelection(cultivation, race)) {
                    adminPlayerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.raceGateBlocked")
                            .param("player", targetPlayerRef.getUsername()));
                    return;
                }
                RaceManager.adminSetRace(targetStore, targetRef, raceComponent, cultivation, race);
                report(adminPlayerRef, targetPlayerRef, targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.raceSetByAdmin")
                                .param("race", race.toMessage()),
                        Text.of("server.commands.cultivation.admin.playerMsg.raceSetConfirm")
                                .param("player", targetPlayerRef.getUsername())
                                .param("race", race.toMessage()));
            }
            case GRANT_RACE_CHOICE -> {
                RaceComponent raceComponent = targetStore.getComponent(targetRef, RaceComponent.getComponentType());
                if (raceComponent == null) {
                    return;
                }
                RaceManager.grantRaceChoice(raceComponent, 1);
                report(adminPlayerRef, targetPlayerRef, targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.raceChoiceGranted").param("amount", "1"),
                        Text.of("server.commands.cultivation.admin.playerMsg.raceChoiceGrantConfirm")
                                .param("player", targetPlayerRef.getUsername())
                                .param("amount", "1"));
            }
            case GRANT_SKILL_POINTS -> {
                SkillTreeComponent skillTree = targetStore.getComponent(targetRef, SkillTreeComponent.getComponentType());
                if (skillTree == null) {
                    return;
                }
                skillTree.addPoints(1);
                report(adminPlayerRef, targetPlayerRef, targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.skillPointsGranted").param("amount", "1"),
                        Text.of("server.commands.cultivation.admin.playerMsg.skillPointsGrantConfirm")
                                .param("player", targetPlayerRef.getUsername())
                                .param("amount", "1"));
            }
            case RESET -> {
                cultivation.setRealm(CultivationRealm.BODY_REFINEMENT);
                cultivation.setStage(CultivationStage.EARLY);
                cultivation.setQi(0);
                CultivationManager.applyRealmStats(targetStore, targetRef, cultivation);
                CultivationStateComponent state = targetStore.getComponent(targetRef, CultivationStateComponent.getComponentType());
                if (state != null) {
                    state.resetBreakthroughProgress();
                }
                report(adminPlayerRef, targetPlayerRef, targetingSelf,
                        Text.of("server.commands.cultivation.admin.playerMsg.resetByAdmin"),
                        Text.of("server.commands.cultivation.admin.playerMsg.resetConfirm").param("player", targetPlayerRef.getUsername()));
            }
            default -> {
                // Not a core action - it may be an addon's PlayerAdminAction.
                for (PlayerAdminAction addonAction : CultivationAPI.getPlayerAdminActions()) {
                    if (addonAction.getKey().equals(request.action())) {
                        String value = request.addonActionValue() == null ? addonAction.getDefaultValue() : request.addonActionValue();
                        try {
                            addonAction.apply(targetStore, targetRef, targetPlayerRef, adminPlayerRef, targetingSelf, value);
                        } catch (Throwable t) {
                            // Logged so a broken addon action can be found instead of failing silently.
                            Cultivation.LOGGER.atWarning().withCause(t).log(
                                    "PlayerAdminAction '%s' threw while applying to '%s' - no change was confirmed.",
                                    addonAction.getKey(), targetPlayerRef.getUsername());
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sends a per-player admin action's result: the target always gets {@code toTarget}, and the
     * admin gets {@code toAdmin} only when acting on another player, never on themselves.
     */
    private static void report(@Nonnull PlayerRef adminPlayerRef, @Nonnull PlayerRef targetPlayerRef,
                                boolean targetingSelf, @Nonnull Message toTarget, @Nonnull Message toAdmin) {
        targetPlayerRef.sendMessage(toTarget);
        if (!targetingSelf) {
            adminPlayerRef.sendMessage(toAdmin);
        }
    }

}
