/*
 * Sets up a player on their world's thread each time they become ready, so all store access
 * happens there. The handler queues one task on the world; inside it, a player redirected out of a
 * Sea world stops early, and otherwise every Cultivation component is fetched or created in turn.
 * Later steps read those components, so creation must come first. The steps then run in this
 * order: realm stats, then join-time settlement and messages when the player reference is usable,
 * then skill tree modifiers. Last, a delayed task hops back onto the world thread to attach the
 * HUD.
 */
package plugin.siren.Events;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.TimeUnit;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationJournalComponent;
import plugin.siren.ECS.Components.CultivationQuestComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.BodyTemperingManager;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Dungeon.DungeonManager;
import plugin.siren.Utils.Dwelling.SeclusionManager;
import plugin.siren.Utils.EndlessLevelingBridge;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CultivationHud;
import plugin.siren.Utils.Update.UpdateChecker;
import plugin.siren.Utils.Update.WebStoreBenefits;

/**
 * Runs on the player's world once they are ready: attaches any missing Cultivation
 * components, applies realm and skill tree stats, settles offline state and pending
 * rewards, and attaches the cultivation HUD shortly afterwards when it is enabled.
 */
public class PlayerReadyEventM {

    /**
     * Returns as soon as the task is queued on the world, so the setup runs later and the event
     * does not wait for it to finish.
     */
    public static void onPlayerReadyEvent(PlayerReadyEvent event) {
        World world = event.getPlayer().getWorld();
        // With no world there is nowhere to run the setup, so this join gets no components, stats
        // or HUD and only a severe log line is written.
        if (world == null) {
            Cultivation.LOGGER.atSevere().log("Most recent player failed to get world inside PlayerReadyEvent : PlayerReadyEventM");
            return;
        }
        // Every store call below runs inside this task, on the world's own executor, and not on
        // the thread that fired the event.
        world.execute(() -> {
            // This is the entity reference into the world's entity store, which is a different
            // thing from the PlayerRef component read later from that entity.
            Ref<EntityStore> ref = event.getPlayerRef();
            Store<EntityStore> store = ref.getStore();

            // A player who joined inside a Sea of Consciousness world is redirected out
            // and skips the setup below.
            if (SeaOfConsciousnessManager.redirectIfStrandedInSea(ref, store, world)) {
                Cultivation.LOGGER.atInfo().log("Sea of Consciousness: redirected a player who joined stranded inside a Sea world.");
                return;
            }

            // Attach a default for every missing Cultivation component.
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            // Get-or-create: a component the entity already has is kept as it is, and only an
            // absent one gets a fresh default. Either way the local variable holds the instance
            // now on the entity, which the later steps use.
            if (cultivation == null) {
                cultivation = new CultivationComponent();
                store.putComponent(ref, CultivationComponent.getComponentType(), cultivation);
            }
            CultivationStateComponent cultivationState = store.getComponent(ref, CultivationStateComponent.getComponentType());
            if (cultivationState == null) {
                cultivationState = new CultivationStateComponent();
                store.putComponent(ref, CultivationStateComponent.getComponentType(), cultivationState);
            }
            // This settings instance decides at the end of the task whether the HUD is scheduled
            // at all.
            CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
            if (settings == null) {
                settings = new CultivationSettingsComponent();
                store.putComponent(ref, CultivationSettingsComponent.getComponentType(), settings);
            }

            PlayerRef joinPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            // Profile expiry runs only for a present, valid PlayerRef and uses the wall clock in
            // milliseconds at the moment the task runs.
            if (joinPlayerRef != null && joinPlayerRef.isValid()) {
                ProfileManager.expireTest(store, ref, joinPlayerRef, System.currentTimeMillis());
            }

            // Creating the tempering component before publishing means the damage reduction is
            // always worked out from a real component, even on a first join.
            BodyTemperingComponent bodyTempering = store.getComponent(ref, BodyTemperingComponent.getComponentType());
            if (bodyTempering == null) {
                bodyTempering = new BodyTemperingComponent();
                store.putComponent(ref, BodyTemperingComponent.getComponentType(), bodyTempering);
            }
            // Publish the tempering damage reduction to Endless Leveling.
            EndlessLevelingBridge.publishProtection(store, ref,
                    BodyTemperingManager.getDamageReductionPercent(bodyTempering, 0f));
            FistComponent fist = store.getComponent(ref, FistComponent.getComponentType());
            if (fist == null) {
                fist = new FistComponent();
                store.putComponent(ref, FistComponent.getComponentType(), fist);
            }
            RaceComponent race = store.getComponent(ref, RaceComponent.getComponentType());
            if (race == null) {
                race = new RaceComponent();
                store.putComponent(ref, RaceComponent.getComponentType(), race);
            }
            SkillTreeComponent baseSkillTree = store.getComponent(ref, SkillTreeComponent.getComponentType());
            if (baseSkillTree == null) {
                baseSkillTree = new SkillTreeComponent();
                store.putComponent(ref, SkillTreeComponent.getComponentType(), baseSkillTree);
            }
            AscensionComponent ascension = store.getComponent(ref, AscensionComponent.getComponentType());
            if (ascension == null) {
                ascension = new AscensionComponent();
                store.putComponent(ref, AscensionComponent.getComponentType(), ascension);
            }
            DaoComprehensionComponent dao = store.getComponent(ref, DaoComprehensionComponent.getComponentType());
            if (dao == null) {
                dao = new DaoComprehensionComponent();
                store.putComponent(ref, DaoComprehensionComponent.getComponentType(), dao);
            }
            MeridianInjuryComponent meridianInjuries = store.getComponent(ref, MeridianInjuryComponent.getComponentType());
            if (meridianInjuries == null) {
                meridianInjuries = new MeridianInjuryComponent();
                store.putComponent(ref, MeridianInjuryComponent.getComponentType(), meridianInjuries);
            }
            CultivationJournalComponent journal = store.getComponent(ref, CultivationJournalComponent.getComponentType());
            if (journal == null) {
                journal = new CultivationJournalComponent();
                store.putComponent(ref, CultivationJournalComponent.getComponentType(), journal);
            }
            // The quest component type comes from the plugin instance, unlike the other
            // components, which use their own static type accessor.
            CultivationQuestComponent quests = store.getComponent(ref, Cultivation.get().getCultivationQuestComponentType());
            if (quests == null) {
                quests = new CultivationQuestComponent();
                store.putComponent(ref, Cultivation.get().getCultivationQuestComponentType(), quests);
            }
            // DaoComponent is not auto-seeded; it is only updated when present.
            DaoComponent daoComponent = store.getComponent(ref, DaoComponent.getComponentType());
            if (daoComponent != null) {
                // Karma decay runs before the mutant root migration. Unlike the expiry call above,
                // the PlayerRef is passed here without any null or validity check.
                DaoManager.decayKarma(daoComponent);
                DaoManager.migrateMutantRoot(store, ref, daoComponent, joinPlayerRef);
            }
            // Realm stats come from the cultivation component as it stands at this point, whether
            // it was loaded or just created, and they are applied before the offline settlement
            // below.
            CultivationManager.applyRealmStats(store, ref, cultivation);

            PlayerRef joiningRef = store.getComponent(ref, PlayerRef.getComponentType());
            // If the PlayerRef is missing or invalid, or the world has no name, then settlement,
            // pending rewards, the sect message, the update notice and the title check are all
            // skipped for this join.
            if (joiningRef != null && joiningRef.isValid() && world.getName() != null) {
                // Settle offline seclusion and expeditions, then deliver held rewards.
                SeclusionManager.settleOnJoin(store, ref, cultivation, joiningRef, joiningRef.getUuid(), world.getName());
                ExpeditionManager.settleOnJoin(store, ref, joiningRef, joiningRef.getUuid());
                WorldBossManager.deliverPendingRewards(store, ref, joiningRef.getUuid());
                DungeonManager.deliverPendingRewards(store, ref, joiningRef.getUuid());
                // The quest reward retry works from the entity alone and takes no UUID, unlike the
                // reward calls above it.
                QuestManager.retryAllRewards(store, ref);
                // Tell the player about a technique taught by their sect.
                String taught = SectManager.getTaughtTechnique(joiningRef.getUuid());
                // A null id skips the lookup, and an id that Technique.fromId cannot resolve gives
                // null, so in both cases no message is sent.
                Technique taughtTechnique = taught == null ? null : Technique.fromId(taught);
                if (taughtTechnique != null) {
                    joiningRef.sendMessage(Text.of("server.commands.sect.playerMsg.taughtBySect")
                            .param("technique", taughtTechnique.toNameMessage()));
                }
                UpdateChecker.announceTo(joiningRef);
                WebStoreBenefits.validateEquippedTitle(store, ref, joiningRef);
            }

            // Skill tree modifiers are applied on every join after realm stats, whether or not the
            // settlement block ran.
            SkillTreeManager.applyModifiers(store, ref, baseSkillTree);

            // Attach the cultivation HUD five seconds after join when it is enabled.
            Player player = store.getComponent(ref, Player.getComponentType());
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            // The HUD is considered only when the Player and a valid PlayerRef exist and the
            // setting is on at join time. Turning the setting on later does not schedule anything
            // here.
            if (player != null && playerRef != null && playerRef.isValid() && settings.isHudEnabled()) {
                // The delay runs on the server's shared scheduler, and world.execute then moves
                // the HUD work back onto the world thread before the store is touched.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> world.execute(() -> {
                    // The player may have left or been removed during the five seconds, and a
                    // stale reference ends the task quietly.
                    if (!ref.isValid()) return;

                    // Components are read again instead of reusing the ones captured at join,
                    // because they may have changed or been removed during the delay.
                    Player later = store.getComponent(ref, Player.getComponentType());
                    PlayerRef laterRef = store.getComponent(ref, PlayerRef.getComponentType());
                    CultivationComponent laterCultivation = store.getComponent(ref, CultivationComponent.getComponentType());
                    CultivationStateComponent laterState = store.getComponent(ref, CultivationStateComponent.getComponentType());

                    if (later != null && laterRef != null && laterRef.isValid() && laterCultivation != null) {
                        // A new HUD is built for this reference, added through the player's HUD
                        // manager, and only then refreshed with the current cultivation and state
                        // values.
                        CultivationHud hud = new CultivationHud(laterRef);
                        later.getHudManager().addCustomHud(laterRef, hud);
                        hud.refresh(store, ref, laterCultivation, laterState);
                    }
                }), 5L, TimeUnit.SECONDS);
            }
        });
    }
}
