/*
 * Bootstraps the cultivation gameplay plugin on a Hytale server. It wires configs, ECS component
 * types, data holders, built-in content, tick and event systems, commands, interactions, event
 * handlers and world-map marker providers into the server's registries. The server constructs the
 * class, which stores itself in a static field, and then calls setup. Setup runs eight private
 * steps in a fixed order because later steps read what earlier ones stored: configs, then
 * component types, then data holders, then built-ins and hooks, then systems, commands,
 * interactions and events. start launches four helper services once setup is done, and shutdown
 * stops the scheduler, flushes the leaderboard and clears two managers. The rest of the plugin
 * reaches shared state through static config getters and instance component-type getters, and both
 * return null until setup has filled them.
 */
package plugin.siren;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerKeyPressEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Ascension.AscendCmd;
import plugin.siren.Commands.BossCmd;
import plugin.siren.Commands.BountyCmd;
import plugin.siren.Commands.CelestialCmd;
import plugin.siren.Commands.Cultivation.Abode.AbodeClaimCmd;
import plugin.siren.Commands.Cultivation.Abode.AbodeCmd;
import plugin.siren.Commands.Cultivation.Abode.AbodeDepositCmd;
import plugin.siren.Commands.Cultivation.Abode.AbodeFieldCmd;
import plugin.siren.Commands.Cultivation.Abode.AbodeLandCmd;
import plugin.siren.Commands.Cultivation.Admin.BypassCmd;
import plugin.siren.Commands.Cultivation.Admin.GrantTechniqueCmd;
import plugin.siren.Commands.Cultivation.Admin.RevokeTechniqueCmd;
import plugin.siren.Commands.Cultivation.Admin.SetLevelCmd;
import plugin.siren.Commands.Cultivation.Admin.SetQiCmd;
import plugin.siren.Commands.Cultivation.Alchemy.AlchemyCmd;
import plugin.siren.Commands.Cultivation.Beast.BeastCmd;
import plugin.siren.Commands.Cultivation.CampaignCmd;
import plugin.siren.Commands.Cultivation.CultivationCmd;
import plugin.siren.Commands.Cultivation.DeviationCmd;
import plugin.siren.Commands.Cultivation.DuelCmd;
import plugin.siren.Commands.Cultivation.Dungeon.DungeonCmd;
import plugin.siren.Commands.Cultivation.Forging.ForgeCmd;
import plugin.siren.Commands.Cultivation.Heaven.HeavenCmd;
import plugin.siren.Commands.Cultivation.InjuriesCmd;
import plugin.siren.Commands.Cultivation.LifeBoundCmd;
import plugin.siren.Commands.Cultivation.Market.MarketCmd;
import plugin.siren.Commands.Cultivation.MeditateCmd;
import plugin.siren.Commands.Cultivation.MasterDiscipleCmd;
import plugin.siren.Commands.Cultivation.OathCmd;
import plugin.siren.Commands.Cultivation.PartnerCmd;
import plugin.siren.Commands.Cultivation.QuestsCmd;
import plugin.siren.Commands.Cultivation.Party.PartyCmd;
import plugin.siren.Commands.Cultivation.RaceCmd;
import plugin.siren.Commands.Cultivation.RefineCmd;
import plugin.siren.Commands.Cultivation.Profile.ProfileCmd;
import plugin.siren.Commands.Cultivation.Realm.DepthsCmd;
import plugin.siren.Commands.Cultivation.Realm.DreamTrialCmd;
import plugin.siren.Commands.Cultivation.RealmsCmd;
import plugin.siren.Commands.Cultivation.RetreatCmd;
import plugin.siren.Commands.Cultivation.Sea.SeaCmd;
import plugin.siren.Commands.Cultivation.SenseCmd;
import plugin.siren.Commands.Cultivation.SpiritCmd;
import plugin.siren.Commands.Cultivation.Store.StoreCmd;
import plugin.siren.Commands.Cultivation.Talisman.TalismanCmd;
import plugin.siren.Commands.Cultivation.TechniqueCmd;
import plugin.siren.Commands.Cultivation.TopCmd;
import plugin.siren.Commands.Cultivation.Treasure.TreasureClaimCmd;
import plugin.siren.Commands.Cultivation.Treasure.TreasureEnterCmd;
import plugin.siren.Commands.Sect.SectCmd;
import plugin.siren.Commands.TideCmd;
import plugin.siren.Compatibility.PlaceholderAPI.CultivationExpansion;
import plugin.siren.ECS.Components.AlchemyMasteryComponent;
import plugin.siren.ECS.Components.AlchemyRitualComponent;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.BeastMountFlightComponent;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.ECS.Components.BreedingRitualComponent;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Components.CultivationCampaignComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationJournalComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationQuestComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Components.DaoHeartFlawComponent;
import plugin.siren.ECS.Components.DepthsBeastComponent;
import plugin.siren.ECS.Components.DepthsRunComponent;
import plugin.siren.ECS.Components.FactionStandingComponent;
import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.ECS.Components.ForgingRitualComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Components.QiDeviationComponent;
import plugin.siren.ECS.Components.QuestGiverComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.RivalCultivatorComponent;
import plugin.siren.ECS.Components.SeaComponent;
import plugin.siren.ECS.Components.SecretRealmStateComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.SpiritPactComponent;
import plugin.siren.ECS.Components.SwordFlightComponent;
import plugin.siren.ECS.Components.TalismanConcealComponent;
import plugin.siren.ECS.Components.TalismanInscribeComponent;
import plugin.siren.ECS.Components.TalismanMasteryComponent;
import plugin.siren.ECS.Components.TechniqueBuffComponent;
import plugin.siren.ECS.Components.TechniqueChargeComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Components.TechniqueMasteryComponent;
import plugin.siren.ECS.Components.TideBeastComponent;
import plugin.siren.ECS.Components.WorldBossComponent;
import plugin.siren.ECS.NPC.BuilderActionChallengeRival;
import plugin.siren.ECS.NPC.BuilderActionOpenQuestDialog;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Systems.AlchemyRefiningSystem;
import plugin.siren.ECS.Systems.BeastBreedingSystem;
import plugin.siren.ECS.Systems.BeastMountFlightSystem;
import plugin.siren.ECS.Systems.BeastTideBeaconCombatSystem;
import plugin.siren.ECS.Systems.BeastTideDefenseSystem;
import plugin.siren.ECS.Systems.BeastTideWaveSystem;
import plugin.siren.ECS.Systems.BodyTemperingProtectionSystem;
import plugin.siren.ECS.Systems.BodyTemperingXpSystem;
import plugin.siren.ECS.Systems.BountyKillSystem;
import plugin.siren.ECS.Systems.BountyRotationSystem;
import plugin.siren.ECS.Systems.CampaignKillSystem;
import plugin.siren.ECS.Systems.CampaignSystem;
import plugin.siren.ECS.Systems.CelestialScheduleSystem;
import plugin.siren.ECS.Systems.CelestialSkySystem;
import plugin.siren.ECS.Systems.CultivationAuraSystem;
import plugin.siren.ECS.Systems.CultivationDamageSystem;
import plugin.siren.ECS.Systems.CultivationDeathSystem;
import plugin.siren.ECS.Systems.CultivationInventoryHudSystem;
import plugin.siren.ECS.Systems.CultivationMeditationSystem;
import plugin.siren.ECS.Systems.CultivationModifierCombatSystem;
import plugin.siren.ECS.Systems.CultivationMovementCancelSystem;
import plugin.siren.ECS.Systems.DaoCombatSystem;
import plugin.siren.ECS.Systems.DepthsFloorSystem;
import plugin.siren.ECS.Systems.DreamTrialSystem;
import plugin.siren.ECS.Systems.DungeonBossSystem;
import plugin.siren.ECS.Systems.FistBlockXpSystem;
import plugin.siren.ECS.Systems.FistXpSystem;
import plugin.siren.ECS.Systems.ForgingRitualSystem;
import plugin.siren.ECS.Systems.HallBeaconSystem;
import plugin.siren.ECS.Systems.LandProtectionSystem;
import plugin.siren.ECS.Systems.LifeBoundCombatSystem;
import plugin.siren.ECS.Systems.MeditationHurtAnimationSystem;
import plugin.siren.ECS.Systems.MerchantScheduleSystem;
import plugin.siren.ECS.Systems.MeridianInjuryCombatSystem;
import plugin.siren.ECS.Systems.MeridianInjurySystem;
import plugin.siren.ECS.Systems.PersonalDaoCombatSystem;
import plugin.siren.ECS.Systems.QuestKillSystem;
import plugin.siren.ECS.Systems.QuestScheduleSystem;
import plugin.siren.ECS.Systems.RetreatDamageInterruptSystem;
import plugin.siren.ECS.Systems.RivalCultivatorSystem;
import plugin.siren.ECS.Systems.SeaBoundarySystem;
import plugin.siren.ECS.Systems.SecretRealmPresenceSystem;
import plugin.siren.ECS.Systems.SecretRealmScheduleSystem;
import plugin.siren.ECS.Systems.SectTerritorySystem;
import plugin.siren.ECS.Systems.SpiritBeastCombatSystem;
import plugin.siren.ECS.Systems.SpiritBeastSystem;
import plugin.siren.ECS.Systems.SpiritFieldWeatherSystem;
import plugin.siren.ECS.Systems.SpiritSenseSystem;
import plugin.siren.ECS.Systems.SwordFlightSystem;
import plugin.siren.ECS.Systems.TalismanConcealSystem;
import plugin.siren.ECS.Systems.TalismanInscribeSystem;
import plugin.siren.ECS.Systems.TechniqueBuffSystem;
import plugin.siren.ECS.Systems.TechniqueChargeSystem;
import plugin.siren.ECS.Systems.TechniqueCombatSystem;
import plugin.siren.ECS.Systems.TreasureScheduleSystem;
import plugin.siren.ECS.Systems.TribulationStormSystem;
import plugin.siren.ECS.Systems.WeaponSpiritCombatSystem;
import plugin.siren.ECS.Systems.WorldBossCombatSystem;
import plugin.siren.ECS.Systems.WorldBossSystem;
import plugin.siren.Events.DepthsDisconnectEventM;
import plugin.siren.Events.Interactions.BeastEggHatchInteraction;
import plugin.siren.Events.Interactions.BeastPenPlaceInteraction;
import plugin.siren.Events.Interactions.BeastTameInteraction;
import plugin.siren.Events.Interactions.CauldronPlaceInteraction;
import plugin.siren.Events.Interactions.ForgeAnchorPlaceInteraction;
import plugin.siren.Events.Interactions.FormationPlaceInteraction;
import plugin.siren.Events.Interactions.SecretRealmFragmentInteraction;
import plugin.siren.Events.Interactions.TalismanDeskPlaceInteraction;
import plugin.siren.Events.Interactions.ManualReadInteraction;
import plugin.siren.Events.Interactions.PillConsumeInteraction;
import plugin.siren.Events.Interactions.TalismanUseInteraction;
import plugin.siren.Events.PlayerDisconnectEventM;
import plugin.siren.Events.PlayerReadyEventM;
import plugin.siren.Utils.Alchemy.CauldronManager;
import plugin.siren.Utils.Alchemy.CauldronsData;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.Beast.BeastPenManager;
import plugin.siren.Utils.Beast.BeastPensData;
import plugin.siren.Utils.Boss.WorldBossData;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.Bounty.BountiesData;
import plugin.siren.Utils.Bounty.BountyManager;
import plugin.siren.Utils.Campaign.BuiltInCampaign;
import plugin.siren.Utils.Campaign.CampaignManager;
import plugin.siren.Utils.Codex.CultivationCodex;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BodyTemperingConfig;
import plugin.siren.Utils.Config.BountyConfig;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.BreedingConfig;
import plugin.siren.Utils.Config.CampaignConfig;
import plugin.siren.Utils.Config.CelestialConfig;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.DepthsConfig;
import plugin.siren.Utils.Config.DreamTrialConfig;
import plugin.siren.Utils.Config.DuelConfig;
import plugin.siren.Utils.Config.DungeonConfig;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Config.FactionConfig;
import plugin.siren.Utils.Config.FistConfig;
import plugin.siren.Utils.Config.ForgingConfig;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Config.HeavenlyRealmConfig;
import plugin.siren.Utils.Config.LandConfig;
import plugin.siren.Utils.Config.LeaderboardConfig;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.Config.ManualConfig;
import plugin.siren.Utils.Config.MarketConfig;
import plugin.siren.Utils.Config.MasterDiscipleConfig;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.Config.OathConfig;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Config.PartyConfig;
import plugin.siren.Utils.Config.QiAbsorptionItemModifier;
import plugin.siren.Utils.Config.QiDeviationConfig;
import plugin.siren.Utils.Config.QuestConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.RaceSystemConfig;
import plugin.siren.Utils.Config.ReclusiveConfig;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.Config.RetreatConfig;
import plugin.siren.Utils.Config.RivalConfig;
import plugin.siren.Utils.Config.SeaOfConsciousnessConfig;
import plugin.siren.Utils.Config.SecretRealmConfig;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.Config.SpiritCoreConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.Config.TalismanConfig;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.TideConfig;
import plugin.siren.Utils.Config.TournamentConfig;
import plugin.siren.Utils.Config.TreasureConfig;
import plugin.siren.Utils.Config.UpdateConfig;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.Config.WebStoreConfig;
import plugin.siren.Utils.Config.WorldBossConfig;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.CultivationNotices;
import plugin.siren.Utils.Dao.BuiltInPersonalDaos;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Dao.DaoEnlightenmentManager;
import plugin.siren.Utils.Depths.DepthsManager;
import plugin.siren.Utils.Dungeon.DungeonManager;
import plugin.siren.Utils.Dungeon.DungeonRewardData;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Dwelling.DwellingsData;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Expedition.ExpeditionsData;
import plugin.siren.Utils.Faction.FactionTitles;
import plugin.siren.Utils.Fields.FieldsData;
import plugin.siren.Utils.Fields.FieldsManager;
import plugin.siren.Utils.Forging.ForgeAnchorManager;
import plugin.siren.Utils.Forging.ForgeAnchorsData;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Formation.FormationsData;
import plugin.siren.Utils.Heaven.HeavenlyRealmData;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Journal.JournalHooks;
import plugin.siren.Utils.LeaderboardData;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Market.AuctionData;
import plugin.siren.Utils.Market.AuctionManager;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleData;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Mission.MissionBeastSlainSystem;
import plugin.siren.Utils.Mission.MissionManager;
import plugin.siren.Utils.Oath.OathBreachHooks;
import plugin.siren.Utils.Oath.OathManager;
import plugin.siren.Utils.Oath.OathsData;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.ProfilesData;
import plugin.siren.Utils.QiAbsorptionItemRegistry;
import plugin.siren.Utils.QiDeviation.QiDeviationManager;
import plugin.siren.Utils.Quest.BuiltInQuestChains;
import plugin.siren.Utils.Quest.QuestGiverManager;
import plugin.siren.Utils.Quest.QuestGiverMarkers;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Quest.QuestSiteMarkers;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmMarkers;
import plugin.siren.Utils.Realm.SecretRealmsData;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.Retreat.RetreatManager;
import plugin.siren.Utils.Rival.RivalManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Sect.HallMarkers;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Sect.SectsData;
import plugin.siren.Utils.SpiritSenseMarkers;
import plugin.siren.Utils.Talisman.TalismanDeskManager;
import plugin.siren.Utils.Talisman.TalismanDesksData;
import plugin.siren.Utils.TechniqueFusionManager;
import plugin.siren.Utils.TechniqueHotkeys;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.Tide.TidesData;
import plugin.siren.Utils.Tournament.TournamentData;
import plugin.siren.Utils.Tournament.TournamentManager;
import plugin.siren.Utils.Tournament.TournamentPumpSystem;
import plugin.siren.Utils.Treasure.TreasureCacheManager;
import plugin.siren.Utils.Treasure.TreasureCachesData;
import plugin.siren.Utils.UI.CultivationNav;
import plugin.siren.Utils.Update.CompatChecker;
import plugin.siren.Utils.Update.RemoteScheduler;
import plugin.siren.Utils.Update.UpdateChecker;
import plugin.siren.Utils.Update.WebStoreBenefits;
import plugin.siren.Utils.War.WarManager;
import plugin.siren.Utils.War.WarsData;
import plugin.siren.Utils.WebStoreData;

/**
 * The plugin's start class: the server creates it, calls {@link #setup()} (configs, components,
 * data files, systems, commands, interactions and event handlers are registered there) and
 * {@link #start()}, and {@link #shutdown()} when it stops.
 */
public class Cultivation extends JavaPlugin {

    /**
     * Shared logger under the name "Cultivation". start and shutdown log through it. Because it is
     * public and static, any class in the plugin can use it without holding the plugin object.
     */
    public static final HytaleLogger LOGGER = HytaleLogger.get("Cultivation");

    /**
     * Identifier used only by ifMarriage, since the field is private and nothing else here reads
     * it. Both strings must match the other plugin's identifier exactly, or the plugin manager
     * lookup never finds it.
     */
    private static final PluginIdentifier MARRIAGE = new PluginIdentifier("Marriage", "Marriage");

    /**
     * Set by the constructor, so it holds the most recently constructed plugin object. Before
     * that, get returns null and getVersion throws a NullPointerException when it dereferences the
     * field.
     */
    private static Cultivation instance;

    /**
     * Holders for the config files, each assigned once in loadConfigs during setup and exposed by
     * a matching static getter below. They are static so that any class can read settings without
     * going through the plugin object. Each stays null until setup has run, so code that runs
     * earlier must not touch them.
     */
    private static Config<AlchemyConfig> alchemyConfig;
    private static Config<BeastConfig> beastConfig;
    private static Config<BodyTemperingConfig> bodyTemperingConfig;
    private static Config<BountyConfig> bountyConfig;
    private static Config<BreakthroughConfig> breakthroughConfig;
    private static Config<BreedingConfig> breedingConfig;
    private static Config<CampaignConfig> campaignConfig;
    private static Config<CelestialConfig> celestialConfig;
    private static Config<CultivationConfig> cultivationConfig;
    private static Config<DaoComprehensionConfig> daoComprehensionConfig;
    private static Config<DaoConfig> daoConfig;
    private static Config<DepthsConfig> depthsConfig;
    private static Config<DreamTrialConfig> dreamTrialConfig;
    private static Config<DuelConfig> duelConfig;
    private static Config<DungeonConfig> dungeonConfig;
    private static Config<DwellingConfig> dwellingConfig;
    private static Config<FactionConfig> factionConfig;
    private static Config<FistConfig> fistConfig;
    private static Config<ForgingConfig> forgingConfig;
    private static Config<FormationConfig> formationConfig;
    private static Config<HeavenlyRealmConfig> heavenlyRealmConfig;
    private static Config<LandConfig> landConfig;
    private static Config<LeaderboardConfig> leaderboardConfig;
    private static Config<LifeBoundConfig> lifeBoundConfig;
    private static Config<ManualConfig> manualConfig;
    private static Config<MarketConfig> marketConfig;
    private static Config<MasterDiscipleConfig> masterDiscipleConfig;
    private static Config<MeridianConfig> meridianConfig;
    private static Config<OathConfig> oathConfig;
    private static Config<PartnerConfig> partnerConfig;
    private static Config<PartyConfig> partyConfig;
    private static Config<QiDeviationConfig> qiDeviationConfig;
    private static Config<QuestConfig> questConfig;
    private static Config<RaceSystemConfig> raceSystemConfig;
    private static Config<ReclusiveConfig> reclusiveConfig;
    private static Config<RefinementConfig> refinementConfig;
    private static Config<RetreatConfig> retreatConfig;
    private static Config<RivalConfig> rivalConfig;
    private static Config<SeaOfConsciousnessConfig> seaOfConsciousnessConfig;
    private static Config<SecretRealmConfig> secretRealmConfig;
    private static Config<SectConfig> sectConfig;
    private static Config<SkillTreeConfig> skillTreeConfig;
    private static Config<SpiritCoreConfig> spiritCoreConfig;
    private static Config<SpiritVeinConfig> spiritVeinConfig;
    private static Config<TalismanConfig> talismanConfig;
    private static Config<TechniqueConfig> techniqueConfig;
    private static Config<TideConfig> tideConfig;
    private static Config<TournamentConfig> tournamentConfig;
    private static Config<TreasureConfig> treasureConfig;
    private static Config<UpdateConfig> updateConfig;
    private static Config<WarConfig> warConfig;
    private static Config<WeaponSpiritConfig> weaponSpiritConfig;
    private static Config<WebStoreConfig> webStoreConfig;
    private static Config<WorldBossConfig> worldBossConfig;
    /**
     * Per-race config holders keyed by race, filled in loadConfigs in the order PlayerRace.all
     * yields them. LinkedHashMap keeps that insertion order, which is what makes getRaceConfig's
     * fallback pick the first race of that list. The field is final and static, so the map is only
     * ever added to and never replaced.
     */
    private static final Map<PlayerRace, Config<RaceConfig>> raceConfigs = new LinkedHashMap<>();

    /**
     * Types returned by the entity-store registry in registerComponents. Other code gets them
     * through the instance getters below to read or attach components on entities. All of them are
     * null until registerComponents has run.
     */
    private ComponentType<EntityStore, AlchemyMasteryComponent> alchemyMasteryComponentType;
    private ComponentType<EntityStore, AlchemyRitualComponent> alchemyRitualComponentType;
    private ComponentType<EntityStore, AscensionComponent> ascensionComponentType;
    private ComponentType<EntityStore, BeastMountFlightComponent> beastMountFlightComponentType;
    private ComponentType<EntityStore, BodyTemperingComponent> bodyTemperingComponentType;
    private ComponentType<EntityStore, BreedingRitualComponent> breedingRitualComponentType;
    private ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private ComponentType<EntityStore, CultivationJournalComponent> cultivationJournalComponentType;
    private ComponentType<EntityStore, CultivationQuestComponent> cultivationQuestComponentType;
    private ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;
    private ComponentType<EntityStore, DaoComponent> daoComponentType;
    private ComponentType<EntityStore, DaoComprehensionComponent> daoComprehensionComponentType;
    private ComponentType<EntityStore, DaoHeartFlawComponent> daoHeartFlawComponentType;
    private ComponentType<EntityStore, DepthsBeastComponent> depthsBeastComponentType;
    private ComponentType<EntityStore, DepthsRunComponent> depthsRunComponentType;
    private ComponentType<EntityStore, FistComponent> fistComponentType;
    private ComponentType<EntityStore, PillEffectComponent> pillEffectComponentType;
    private ComponentType<EntityStore, QiDeviationComponent> qiDeviationComponentType;
    private ComponentType<EntityStore, RivalCultivatorComponent> rivalCultivatorComponentType;
    private ComponentType<EntityStore, SeaComponent> seaComponentType;
    private ComponentType<EntityStore, SecretRealmStateComponent> secretRealmStateComponentType;
    private ComponentType<EntityStore, SpiritPactComponent> spiritPactComponentType;
    private ComponentType<EntityStore, TalismanConcealComponent> talismanConcealComponentType;
    private ComponentType<EntityStore, TalismanInscribeComponent> talismanInscribeComponentType;
    private ComponentType<EntityStore, TalismanMasteryComponent> talismanMasteryComponentType;
    private ComponentType<EntityStore, TechniqueChargeComponent> techniqueChargeComponentType;
    private ComponentType<EntityStore, TechniqueComponent> techniqueComponentType;
    private ComponentType<EntityStore, TideBeastComponent> tideBeastComponentType;
    private ComponentType<EntityStore, WorldBossComponent> worldBossComponentType;
    /**
     * Registered on the chunk store rather than the entity store, so this type describes chunk
     * data rather than entity data. Its ChunkStore type parameter and its getter reflect that
     * difference.
     */
    private ComponentType<ChunkStore, SpiritVeinComponent> spiritVeinComponentType;

    /**
     * Stores the new object in the static field before the server calls setup. That is what lets
     * setup's steps, and anything they start, reach the plugin through get.
     */
    public Cultivation(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
    }

    /**
     * Static accessor for the plugin object. It returns null if the server has not constructed the
     * plugin yet.
     */
    public static Cultivation get() {
        return instance;
    }

    public static String getVersion() {
        // Reads the version from the plugin manifest through the static instance. start uses it in
        // its log line.
        return instance.getManifest().getVersion();
    }

    /** Whether the Marriage plugin is loaded in this server. */
    public static boolean ifMarriage() {
        // Asks the plugin manager on every call rather than caching the answer, so the result
        // reflects the plugins loaded at that moment. A null lookup result means the plugin is
        // absent.
        return HytaleServer.get().getPluginManager().getPlugin(MARRIAGE) != null;
    }

    @Override
    protected void setup() {
        // Configs load first because registerBuiltIns, registerSystems and QuestManager.init in
        // loadData all call get on config holders. Running any of those earlier would dereference
        // a null holder.
        loadConfigs();
        // Component types must exist before loadData, which passes cultivationQuestComponentType
        // to QuestManager. They must also exist before registerSystems, which hands many of these
        // types to system constructors or reads them back through static getters filled here.
        registerComponents();
        loadData();
        // registerBuiltIns reads techniqueConfig, manualConfig and spiritVeinConfig, so it must
        // follow loadConfigs.
        registerBuiltIns();
        // registerSystems depends on both the config holders and the component types, so it cannot
        // move above either registerComponents or loadConfigs.
        registerSystems();
        registerCommands();
        registerInteractions();
        // Events are registered last, once every config, component type, data holder, built-in and
        // system from the steps above is in place. A handler that fires right away therefore
        // already finds them set up.
        registerEvents();
    }

    @Override
    protected void start() {
        // start runs after the whole of setup, so these four services see fully loaded configs.
        // WebStoreBenefits in particular was handed its data holder in loadData and is only
        // started here.
        RemoteScheduler.start();
        UpdateChecker.start();
        CompatChecker.start();
        WebStoreBenefits.start();
        // The version comes from getVersion, which reads the manifest through the static instance
        // set in the constructor.
        LOGGER.atInfo().log("Cultivation %s started.", getVersion());
    }

    @Override
    protected void shutdown() {
        // Shutdown runs in this order: RemoteScheduler first, then the leaderboard that got its
        // LeaderboardData holder in loadData, then clearAll on DungeonManager and RivalManager.
        RemoteScheduler.shutdown();
        CultivationLeaderboard.flush();
        DungeonManager.clearAll();
        RivalManager.clearAll();
        LOGGER.atInfo().log("Cultivation stopped.");
    }

    private void loadConfigs() {
        // Each line loads one config through loadConfig under the name given, stores the holder in
        // the matching static field, and passes that class's ifConfigUpdate as the update
        // predicate. The name string is what withConfig receives, so renaming it changes which
        // config is read. Adding a config takes a field, a line here and a getter.
        alchemyConfig = loadConfig("AlchemyConfig", AlchemyConfig.CODEC, AlchemyConfig::ifConfigUpdate);
        beastConfig = loadConfig("BeastConfig", BeastConfig.CODEC, BeastConfig::ifConfigUpdate);
        bodyTemperingConfig = loadConfig("BodyTemperingConfig", BodyTemperingConfig.CODEC, BodyTemperingConfig::ifConfigUpdate);
        bountyConfig = loadConfig("BountyConfig", BountyConfig.CODEC, BountyConfig::ifConfigUpdate);
        breakthroughConfig = loadConfig("BreakthroughConfig", BreakthroughConfig.CODEC, BreakthroughConfig::ifConfigUpdate);
        breedingConfig = loadConfig("BreedingConfig", BreedingConfig.CODEC, BreedingConfig::ifConfigUpdate);
        campaignConfig = loadConfig("CampaignConfig", CampaignConfig.CODEC, CampaignConfig::ifConfigUpdate);
        celestialConfig = loadConfig("CelestialConfig", CelestialConfig.CODEC, CelestialConfig::ifConfigUpdate);
        cultivationConfig = loadConfig("CultivationConfig", CultivationConfig.CODEC, CultivationConfig::ifConfigUpdate);
        daoComprehensionConfig = loadConfig("DaoComprehensionConfig", DaoComprehensionConfig.CODEC, DaoComprehensionConfig::ifConfigUpdate);
        daoConfig = loadConfig("DaoConfig", DaoConfig.CODEC, DaoConfig::ifConfigUpdate);
        depthsConfig = loadConfig("DepthsConfig", DepthsConfig.CODEC, DepthsConfig::ifConfigUpdate);
        dreamTrialConfig = loadConfig("DreamTrialConfig", DreamTrialConfig.CODEC, DreamTrialConfig::ifConfigUpdate);
        duelConfig = loadConfig("DuelConfig", DuelConfig.CODEC, DuelConfig::ifConfigUpdate);
        dungeonConfig = loadConfig("DungeonConfig", DungeonConfig.CODEC, DungeonConfig::ifConfigUpdate);
        dwellingConfig = loadConfig("DwellingConfig", DwellingConfig.CODEC, DwellingConfig::ifConfigUpdate);
        factionConfig = loadConfig("FactionConfig", FactionConfig.CODEC, FactionConfig::ifConfigUpdate);
        fistConfig = loadConfig("FistConfig", FistConfig.CODEC, FistConfig::ifConfigUpdate);
        forgingConfig = loadConfig("ForgingConfig", ForgingConfig.CODEC, ForgingConfig::ifConfigUpdate);
        formationConfig = loadConfig("FormationConfig", FormationConfig.CODEC, FormationConfig::ifConfigUpdate);
        heavenlyRealmConfig = loadConfig("HeavenlyRealmConfig", HeavenlyRealmConfig.CODEC, HeavenlyRealmConfig::ifConfigUpdate);
        landConfig = loadConfig("LandConfig", LandConfig.CODEC, LandConfig::ifConfigUpdate);
        leaderboardConfig = loadConfig("LeaderboardConfig", LeaderboardConfig.CODEC, LeaderboardConfig::ifConfigUpdate);
        lifeBoundConfig = loadConfig("LifeBoundConfig", LifeBoundConfig.CODEC, LifeBoundConfig::ifConfigUpdate);
        manualConfig = loadConfig("ManualConfig", ManualConfig.CODEC, ManualConfig::ifConfigUpdate);
        marketConfig = loadConfig("MarketConfig", MarketConfig.CODEC, MarketConfig::ifConfigUpdate);
        masterDiscipleConfig = loadConfig("MasterDiscipleConfig", MasterDiscipleConfig.CODEC, MasterDiscipleConfig::ifConfigUpdate);
        meridianConfig = loadConfig("MeridianConfig", MeridianConfig.CODEC, MeridianConfig::ifConfigUpdate);
        oathConfig = loadConfig("OathConfig", OathConfig.CODEC, OathConfig::ifConfigUpdate);
        partnerConfig = loadConfig("PartnerConfig", PartnerConfig.CODEC, PartnerConfig::ifConfigUpdate);
        partyConfig = loadConfig("PartyConfig", PartyConfig.CODEC, PartyConfig::ifConfigUpdate);
        qiDeviationConfig = loadConfig("QiDeviationConfig", QiDeviationConfig.CODEC, QiDeviationConfig::ifConfigUpdate);
        questConfig = loadConfig("QuestConfig", QuestConfig.CODEC, QuestConfig::ifConfigUpdate);
        raceSystemConfig = loadConfig("RaceSystemConfig", RaceSystemConfig.CODEC, RaceSystemConfig::ifConfigUpdate);
        reclusiveConfig = loadConfig("ReclusiveConfig", ReclusiveConfig.CODEC, ReclusiveConfig::ifConfigUpdate);
        refinementConfig = loadConfig("RefinementConfig", RefinementConfig.CODEC, RefinementConfig::ifConfigUpdate);
        retreatConfig = loadConfig("RetreatConfig", RetreatConfig.CODEC, RetreatConfig::ifConfigUpdate);
        rivalConfig = loadConfig("RivalConfig", RivalConfig.CODEC, RivalConfig::ifConfigUpdate);
        seaOfConsciousnessConfig = loadConfig("SeaOfConsciousnessConfig", SeaOfConsciousnessConfig.CODEC, SeaOfConsciousnessConfig::ifConfigUpdate);
        secretRealmConfig = loadConfig("SecretRealmConfig", SecretRealmConfig.CODEC, SecretRealmConfig::ifConfigUpdate);
        sectConfig = loadConfig("SectConfig", SectConfig.CODEC, SectConfig::ifConfigUpdate);
        skillTreeConfig = loadConfig("SkillTreeConfig", SkillTreeConfig.CODEC, SkillTreeConfig::ifConfigUpdate);
        spiritCoreConfig = loadConfig("SpiritCoreConfig", SpiritCoreConfig.CODEC, SpiritCoreConfig::ifConfigUpdate);
        spiritVeinConfig = loadConfig("SpiritVeinConfig", SpiritVeinConfig.CODEC, SpiritVeinConfig::ifConfigUpdate);
        talismanConfig = loadConfig("TalismanConfig", TalismanConfig.CODEC, TalismanConfig::ifConfigUpdate);
        techniqueConfig = loadConfig("TechniqueConfig", TechniqueConfig.CODEC, TechniqueConfig::ifConfigUpdate);
        tideConfig = loadConfig("TideConfig", TideConfig.CODEC, TideConfig::ifConfigUpdate);
        tournamentConfig = loadConfig("TournamentConfig", TournamentConfig.CODEC, TournamentConfig::ifConfigUpdate);
        treasureConfig = loadConfig("TreasureConfig", TreasureConfig.CODEC, TreasureConfig::ifConfigUpdate);
        updateConfig = loadConfig("UpdateConfig", UpdateConfig.CODEC, UpdateConfig::ifConfigUpdate);
        warConfig = loadConfig("WarConfig", WarConfig.CODEC, WarConfig::ifConfigUpdate);
        weaponSpiritConfig = loadConfig("WeaponSpiritConfig", WeaponSpiritConfig.CODEC, WeaponSpiritConfig::ifConfigUpdate);
        webStoreConfig = loadConfig("WebStoreConfig", WebStoreConfig.CODEC, WebStoreConfig::ifConfigUpdate);
        worldBossConfig = loadConfig("WorldBossConfig", WorldBossConfig.CODEC, WorldBossConfig::ifConfigUpdate);
        // Race files load after the shared configs, one for each race returned by PlayerRace.all.
        for (PlayerRace race : PlayerRace.all()) {
            // The name is "Races/" followed by the race id; for example, a race with id X is
            // loaded under "Races/X". If PlayerRace.all is empty, raceConfigs stays empty and
            // getRaceConfig has nothing to fall back to.
            raceConfigs.put(race, loadConfig("Races/" + race.getId(), RaceConfig.CODEC, RaceConfig::ifConfigUpdate));
        }
    }

    private void registerComponents() {
        // All entity-store types below come from this one registry. The last line of the method
        // uses the chunk-store registry instead.
        ComponentRegistry<EntityStore> registry = getEntityStoreRegistry();
        // Types registered with a string id and a CODEC give the store a codec for that component.
        alchemyMasteryComponentType = registry.registerComponent(AlchemyMasteryComponent.class, "AlchemyMastery", AlchemyMasteryComponent.CODEC);
        // Types registered with only a constructor reference, like this one, get no codec here and
        // are created through the supplier.
        alchemyRitualComponentType = registry.registerComponent(AlchemyRitualComponent.class, AlchemyRitualComponent::new);
        ascensionComponentType = registry.registerComponent(AscensionComponent.class, "Ascension", AscensionComponent.CODEC);
        beastMountFlightComponentType = registry.registerComponent(BeastMountFlightComponent.class, BeastMountFlightComponent::new);
        bodyTemperingComponentType = registry.registerComponent(BodyTemperingComponent.class, "BodyTempering", BodyTemperingComponent.CODEC);
        breedingRitualComponentType = registry.registerComponent(BreedingRitualComponent.class, BreedingRitualComponent::new);
        cultivationComponentType = registry.registerComponent(CultivationComponent.class, "Cultivation", CultivationComponent.CODEC);
        cultivationJournalComponentType = registry.registerComponent(CultivationJournalComponent.class, "CultivationJournal", CultivationJournalComponent.CODEC);
        cultivationQuestComponentType = registry.registerComponent(CultivationQuestComponent.class, "CultivationQuest", CultivationQuestComponent.CODEC);
        cultivationStateComponentType = registry.registerComponent(CultivationStateComponent.class, CultivationStateComponent::new);
        daoComponentType = registry.registerComponent(DaoComponent.class, "Dao", DaoComponent.CODEC);
        daoComprehensionComponentType = registry.registerComponent(DaoComprehensionComponent.class, "DaoComprehension", DaoComprehensionComponent.CODEC);
        daoHeartFlawComponentType = registry.registerComponent(DaoHeartFlawComponent.class, "DaoHeartFlaw", DaoHeartFlawComponent.CODEC);
        depthsBeastComponentType = registry.registerComponent(DepthsBeastComponent.class, DepthsBeastComponent::new);
        depthsRunComponentType = registry.registerComponent(DepthsRunComponent.class, DepthsRunComponent::new);
        fistComponentType = registry.registerComponent(FistComponent.class, "Fist", FistComponent.CODEC);
        pillEffectComponentType = registry.registerComponent(PillEffectComponent.class, "PillEffect", PillEffectComponent.CODEC);
        qiDeviationComponentType = registry.registerComponent(QiDeviationComponent.class, "QiDeviation", QiDeviationComponent.CODEC);
        rivalCultivatorComponentType = registry.registerComponent(RivalCultivatorComponent.class, RivalCultivatorComponent::new);
        seaComponentType = registry.registerComponent(SeaComponent.class, "Sea", SeaComponent.CODEC);
        secretRealmStateComponentType = registry.registerComponent(SecretRealmStateComponent.class, SecretRealmStateComponent::new);
        spiritPactComponentType = registry.registerComponent(SpiritPactComponent.class, "SpiritPact", SpiritPactComponent.CODEC);
        talismanConcealComponentType = registry.registerComponent(TalismanConcealComponent.class, TalismanConcealComponent::new);
        talismanInscribeComponentType = registry.registerComponent(TalismanInscribeComponent.class, TalismanInscribeComponent::new);
        talismanMasteryComponentType = registry.registerComponent(TalismanMasteryComponent.class, "TalismanMastery", TalismanMasteryComponent.CODEC);
        techniqueChargeComponentType = registry.registerComponent(TechniqueChargeComponent.class, TechniqueChargeComponent::new);
        techniqueComponentType = registry.registerComponent(TechniqueComponent.class, "Technique", TechniqueComponent.CODEC);
        tideBeastComponentType = registry.registerComponent(TideBeastComponent.class, TideBeastComponent::new);
        worldBossComponentType = registry.registerComponent(WorldBossComponent.class, WorldBossComponent::new);
        // From here on, the returned type is handed to a static init on the component class
        // instead of being kept in a field. Code reaches these types through static getters such
        // as MeridianInjuryComponent.getComponentType, which registerSystems calls. That is why
        // these registrations must stay ahead of registerSystems.
        QuestGiverComponent.init(registry.registerComponent(QuestGiverComponent.class, QuestGiverComponent::new));
        RaceComponent.init(registry.registerComponent(RaceComponent.class, "Race", RaceComponent.CODEC));
        SkillTreeComponent.init(registry.registerComponent(SkillTreeComponent.class, "SkillTree", SkillTreeComponent.CODEC));
        MeridianInjuryComponent.init(registry.registerComponent(MeridianInjuryComponent.class, "MeridianInjury", MeridianInjuryComponent.CODEC));
        CultivationSettingsComponent.init(registry.registerComponent(CultivationSettingsComponent.class, "CultivationSettings", CultivationSettingsComponent.CODEC));
        CultivationProfilesComponent.init(registry.registerComponent(CultivationProfilesComponent.class, "CultivationProfiles", CultivationProfilesComponent.CODEC));
        FactionStandingComponent.init(registry.registerComponent(FactionStandingComponent.class, "FactionStanding", FactionStandingComponent.CODEC));
        TechniqueMasteryComponent.init(registry.registerComponent(TechniqueMasteryComponent.class, "TechniqueMastery", TechniqueMasteryComponent.CODEC));
        ForgingRitualComponent.init(registry.registerComponent(ForgingRitualComponent.class, "ForgingRitual", ForgingRitualComponent.CODEC));
        SpiritBeastComponent.init(registry.registerComponent(SpiritBeastComponent.class, "SpiritBeast", SpiritBeastComponent.CODEC));
        BeastOwnerComponent.init(registry.registerComponent(BeastOwnerComponent.class, BeastOwnerComponent::new));
        TechniqueBuffComponent.init(registry.registerComponent(TechniqueBuffComponent.class, TechniqueBuffComponent::new));
        SwordFlightComponent.init(registry.registerComponent(SwordFlightComponent.class, SwordFlightComponent::new));
        // The campaign component's type goes to CampaignManager rather than to the component
        // class. registerSystems reads it back with CampaignManager.getComponentType when it
        // builds CampaignSystem.
        CampaignManager.init(registry.registerComponent(CultivationCampaignComponent.class, "CultivationCampaign", CultivationCampaignComponent.CODEC));
        // The only chunk-level component. It goes through getChunkStoreRegistry, not the entity
        // registry held in the local variable above.
        spiritVeinComponentType = getChunkStoreRegistry().registerComponent(SpiritVeinComponent.class, "SpiritVein", SpiritVeinComponent.CODEC);
    }

    private void loadData() {
        // Each manager receives its own data holder from withConfig under the name shown, built
        // with that data class's codec. Unlike loadConfigs, no update predicate is applied here
        // and save is not called at this point.
        CauldronManager.init(withConfig("CauldronsData", CauldronsData.CODEC));
        BeastPenManager.init(withConfig("BeastPensData", BeastPensData.CODEC));
        CultivationLeaderboard.init(withConfig("LeaderboardData", LeaderboardData.CODEC));
        DwellingManager.init(withConfig("DwellingsData", DwellingsData.CODEC));
        FieldsManager.init(withConfig("FieldsData", FieldsData.CODEC));
        BountyManager.init(withConfig("BountiesData", BountiesData.CODEC));
        WorldBossManager.init(withConfig("WorldBossData", WorldBossData.CODEC));
        // DungeonManager receives its reward data here, and shutdown later calls
        // DungeonManager.clearAll.
        DungeonManager.init(withConfig("DungeonRewardData", DungeonRewardData.CODEC));
        ExpeditionManager.init(withConfig("ExpeditionsData", ExpeditionsData.CODEC));
        ForgeAnchorManager.init(withConfig("ForgeAnchorsData", ForgeAnchorsData.CODEC));
        FormationManager.init(withConfig("FormationsData", FormationsData.CODEC));
        HeavenlyRealmManager.init(withConfig("HeavenlyRealmData", HeavenlyRealmData.CODEC));
        MasterDiscipleManager.init(withConfig("MasterDiscipleData", MasterDiscipleData.CODEC));
        OathManager.init(withConfig("OathsData", OathsData.CODEC));
        SecretRealmManager.init(withConfig("SecretRealmsData", SecretRealmsData.CODEC));
        SectManager.init(withConfig("SectsData", SectsData.CODEC));
        TalismanDeskManager.init(withConfig("TalismanDesksData", TalismanDesksData.CODEC));
        BeastTideManager.init(withConfig("TidesData", TidesData.CODEC));
        TournamentManager.init(withConfig("TournamentData", TournamentData.CODEC));
        TreasureCacheManager.init(withConfig("TreasureCachesData", TreasureCachesData.CODEC));
        WarManager.init(withConfig("WarsData", WarsData.CODEC));
        // WebStoreBenefits gets its data during setup but is only started in start, after setup
        // has finished.
        WebStoreBenefits.init(withConfig("WebStoreData", WebStoreData.CODEC));
        AuctionManager.init(withConfig("AuctionData", AuctionData.CODEC));
        ProfileManager.init(withConfig("ProfilesData", ProfilesData.CODEC));
        // The one manager here that receives a component type and a config instead of a data
        // holder. It needs registerComponents and loadConfigs to have run first, which is why
        // loadData comes after both.
        QuestManager.init(cultivationQuestComponentType, questConfig);
    }

    /** Built-in content and the hooks the parts hang on each other's events. */
    private void registerBuiltIns() {
        // Techniques and fusions both come from the one TechniqueConfig, read with get at this
        // moment.
        TechniqueManager.loadFromConfig(techniqueConfig.get().getTechniques());
        TechniqueFusionManager.loadFromConfig(techniqueConfig.get().getFusions());
        ManualRegistry.loadFromConfig(manualConfig.get().getManuals());
        // The qi absorption registry is cleared and then filled from SpiritVeinConfig, one
        // register call per modifier with its item id and multiplier, in list order. The clear
        // keeps entries from an earlier run of this method out of the new set.
        QiAbsorptionItemRegistry.clear();
        for (QiAbsorptionItemModifier modifier : spiritVeinConfig.get().getQiAbsorptionItemModifiers()) {
            QiAbsorptionItemRegistry.register(modifier.getItemId(), modifier.getMultiplier());
        }
        // Feature managers initialised with no arguments. OathManager also had its data holder
        // passed in loadData, and this no-argument overload runs after that one.
        DepthsManager.init();
        MeridianInjuryManager.init();
        OathManager.init();
        OathBreachHooks.init();
        QiDeviationManager.init();
        SeaOfConsciousnessManager.init();
        // Built-in content registered in code rather than read from config files. It all comes
        // before the roller and hook lines that follow.
        AscensionManager.registerBuiltins();
        ReclusiveManager.registerBuiltins();
        RetreatManager.registerBuiltins();
        FactionTitles.registerBuiltins();
        TournamentManager.registerTitle();
        BuiltInPersonalDaos.registerAll();
        BuiltInQuestChains.registerAll();
        BuiltInCampaign.register();
        CultivationCodex.registerBuiltins();
        CultivationNav.registerBuiltins();
        // Both rollers are plugged in before the hook registrations below. The Dao enlightenment
        // roller is given DaoEnlightenmentManager.tryRoll as a method reference.
        QuestManager.setSiteRoller(new QuestGiverManager.GraveWardenSiteRoller());
        DaoComprehensionManager.setEnlightenmentRoller(DaoEnlightenmentManager::tryRoll);
        QuestManager.registerHooks();
        BountyManager.registerHooks();
        MissionManager.registerHooks();
        JournalHooks.registerHooks();
        CultivationNotices.registerHooks();
        // Adds two NPC action builders to NPCPlugin under string keys. The key is what identifies
        // each action, so a rename here must be matched wherever that key is used.
        NPCPlugin.get().registerCoreComponentType("OpenQuestDialog", BuilderActionOpenQuestDialog::new);
        NPCPlugin.get().registerCoreComponentType("ChallengeRival", BuilderActionChallengeRival::new);
        // Registers the placeholder expansion from the compatibility package. Like everything else
        // here, it runs during setup.
        new CultivationExpansion().register();
    }

    private void registerSystems() {
        ComponentRegistry<EntityStore> registry = getEntityStoreRegistry();
        // Local aliases that shorten the many constructor calls below. They point at the same
        // types as the fields.
        ComponentType<EntityStore, CultivationComponent> cultivation = cultivationComponentType;
        ComponentType<EntityStore, CultivationStateComponent> state = cultivationStateComponentType;
        // The SpiritVeinConfig value is read once and supplies the intervals for the first three
        // systems.
        SpiritVeinConfig veins = spiritVeinConfig.get();
        // The meditation, movement-cancel and spirit-sense systems take their intervals from
        // SpiritVeinConfig. Meditation and spirit sense also get both the cultivation and state
        // types.
        registry.registerSystem(new CultivationMeditationSystem(veins.getMeditationTickIntervalSeconds(), cultivation, state));
        registry.registerSystem(new CultivationMovementCancelSystem(veins.getMeditationMovementCheckIntervalSeconds(), state));
        registry.registerSystem(new SpiritSenseSystem(veins.getSpiritSenseTickIntervalSeconds(), cultivation, state));
        registry.registerSystem(new CultivationAuraSystem(cultivationConfig.get().getAuraPulseIntervalSeconds(), cultivation));
        // This interval comes from a constant on the system class rather than from a config, as it
        // does for TribulationStormSystem and CelestialSkySystem below.
        registry.registerSystem(new CultivationInventoryHudSystem(CultivationInventoryHudSystem.CHECK_INTERVAL_SECONDS, cultivation));
        registry.registerSystem(new CultivationDeathSystem());
        registry.registerSystem(new MeditationHurtAnimationSystem(state));
        // Gets the MeridianInjury type through the static getter filled by init in
        // registerComponents.
        registry.registerSystem(new MeridianInjurySystem(MeridianInjuryComponent.getComponentType()));
        registry.registerSystem(new TechniqueChargeSystem(techniqueChargeComponentType));
        // DreamTrialSystem is timed by DreamTrialConfig and, like meditation, receives both the
        // cultivation and state types.
        registry.registerSystem(new DreamTrialSystem(dreamTrialConfig.get().getDreamTrialPulseIntervalSeconds(), cultivation, state));
        registry.registerSystem(new TribulationStormSystem(TribulationStormSystem.CHECK_INTERVAL_SECONDS));
        // Takes the cultivation and state types but no interval.
        registry.registerSystem(new RetreatDamageInterruptSystem(cultivation, state));
        // The celestial schedule is timed by CelestialConfig, while the sky system right after it
        // uses its own class constant.
        registry.registerSystem(new CelestialScheduleSystem(celestialConfig.get().getCelestialCheckIntervalSeconds()));
        registry.registerSystem(new CelestialSkySystem(CelestialSkySystem.CHECK_INTERVAL_SECONDS));
        // Secret realm scheduling and presence use two separate intervals from SecretRealmConfig.
        // Only the presence system also receives the cultivation type.
        registry.registerSystem(new SecretRealmScheduleSystem(secretRealmConfig.get().getRealmScheduleTickIntervalSeconds()));
        registry.registerSystem(new SecretRealmPresenceSystem(secretRealmConfig.get().getRealmPresenceTickIntervalSeconds(), cultivation));
        registry.registerSystem(new SeaBoundarySystem(seaOfConsciousnessConfig.get().getBoundaryTickSeconds()));
        // The treasure, quest, campaign, tournament and sect-territory systems take fixed literals
        // instead of config values, as do the depths, world boss, dungeon boss and rival systems
        // further down. Changing how often any of them runs means editing these numbers in code.
        registry.registerSystem(new TreasureScheduleSystem(10f));
        registry.registerSystem(new QuestScheduleSystem(1f));
        registry.registerSystem(new QuestKillSystem());
        // Gets its type back from CampaignManager, which received it in registerComponents.
        registry.registerSystem(new CampaignSystem(1f, CampaignManager.getComponentType()));
        registry.registerSystem(new CampaignKillSystem());
        registry.registerSystem(new TournamentPumpSystem(1f));
        // The hall beacon is timed by SectConfig; the territory system right after it uses a
        // literal.
        registry.registerSystem(new HallBeaconSystem(sectConfig.get().getSectHallBeaconIntervalSeconds()));
        registry.registerSystem(new SectTerritorySystem(1f));
        // Land protection is split into two nested systems, one for breaking and one for placing,
        // and each needs its own register call.
        registry.registerSystem(new LandProtectionSystem.Break());
        registry.registerSystem(new LandProtectionSystem.Place());
        registry.registerSystem(new FistBlockXpSystem());
        registry.registerSystem(new MissionBeastSlainSystem());
        // The merchant schedule is timed by MarketConfig.
        registry.registerSystem(new MerchantScheduleSystem(marketConfig.get().getMarketMerchantScheduleTickIntervalSeconds()));
        // Read once into a float and passed to the wave, defense, loss-penalty and win-cleanup
        // systems, so all four get the same interval. A float is copied into each constructor, so
        // later edits to TideConfig do not change the values already passed.
        float tideTick = tideConfig.get().getTickIntervalSeconds();
        registry.registerSystem(new BeastTideWaveSystem(tideTick));
        // Nested classes such as this SpawnTagSystem are separate systems that need their own
        // register call, the same pattern used for the depths, world boss, dungeon boss and rival
        // groups below.
        registry.registerSystem(new BeastTideWaveSystem.SpawnTagSystem());
        registry.registerSystem(new BeastTideDefenseSystem(tideTick));
        // The intruder trap is the one tide-related system timed by FormationConfig rather than by
        // the tide interval.
        registry.registerSystem(new BeastTideDefenseSystem.IntruderTrapSystem(formationConfig.get().getTrappingIntervalSeconds()));
        registry.registerSystem(new BeastTideDefenseSystem.LossPenaltySystem(tideTick));
        registry.registerSystem(new BeastTideDefenseSystem.NonLethalGuardSystem());
        registry.registerSystem(new BeastTideBeaconCombatSystem());
        registry.registerSystem(new BeastTideBeaconCombatSystem.WinCleanupSystem(tideTick));
        registry.registerSystem(new DepthsFloorSystem(1f));
        registry.registerSystem(new DepthsFloorSystem.SpawnTagSystem());
        registry.registerSystem(new DepthsFloorSystem.PlayerDeathSystem());
        // The beast systems use both ways of getting a type: static getters filled in
        // registerComponents for the owner and spirit beast types, and the instance field for the
        // breeding ritual type.
        registry.registerSystem(new SpiritBeastSystem(BeastOwnerComponent.getComponentType()));
        registry.registerSystem(new SpiritBeastCombatSystem());
        registry.registerSystem(new BeastBreedingSystem(breedingConfig.get().getBreedingRitualTickIntervalSeconds(), cultivation, breedingRitualComponentType));
        registry.registerSystem(new BeastMountFlightSystem(SpiritBeastComponent.getComponentType()));
        // The alchemy, forging and talisman-inscribe systems each take an interval from their own
        // config, the cultivation type and their ritual type. Forging gets its type from a static
        // getter; the other two use fields.
        registry.registerSystem(new AlchemyRefiningSystem(alchemyConfig.get().getRefineTickIntervalSeconds(), cultivation, alchemyRitualComponentType));
        registry.registerSystem(new ForgingRitualSystem(forgingConfig.get().getForgeRitualTickIntervalSeconds(), cultivation, ForgingRitualComponent.getComponentType()));
        registry.registerSystem(new TalismanInscribeSystem(talismanConfig.get().getInscribeTickIntervalSeconds(), cultivation, talismanInscribeComponentType));
        // Takes only its component type and no interval.
        registry.registerSystem(new TalismanConcealSystem(talismanConcealComponentType));
        registry.registerSystem(new CultivationDamageSystem());
        registry.registerSystem(new BodyTemperingProtectionSystem());
        registry.registerSystem(new TechniqueCombatSystem());
        registry.registerSystem(new LifeBoundCombatSystem());
        registry.registerSystem(new TechniqueBuffSystem());
        // SwordFlightSystem and its nested MountCleanup are registered as a pair.
        registry.registerSystem(new SwordFlightSystem());
        registry.registerSystem(new SwordFlightSystem.MountCleanup());
        registry.registerSystem(new BodyTemperingXpSystem());
        registry.registerSystem(new FistXpSystem());
        registry.registerSystem(new DaoCombatSystem());
        registry.registerSystem(new PersonalDaoCombatSystem());
        registry.registerSystem(new WeaponSpiritCombatSystem());
        registry.registerSystem(new MeridianInjuryCombatSystem());
        registry.registerSystem(new CultivationModifierCombatSystem());
        // Bounty rotation is timed by BountyConfig; BountyKillSystem next to it takes no
        // arguments.
        registry.registerSystem(new BountyRotationSystem(bountyConfig.get().getBountyRotationTickIntervalSeconds()));
        registry.registerSystem(new BountyKillSystem());
        registry.registerSystem(new SpiritFieldWeatherSystem(dwellingConfig.get().getFieldWeatherSampleIntervalSeconds()));
        // The world boss, dungeon boss and rival groups each register a main system with a literal
        // interval (1f, 0.5f and 5f), followed by nested systems for spawn tagging, vanishing,
        // contribution or deaths.
        registry.registerSystem(new WorldBossSystem(1f));
        registry.registerSystem(new WorldBossSystem.SpawnTagSystem());
        registry.registerSystem(new WorldBossSystem.VanishSystem());
        registry.registerSystem(new WorldBossCombatSystem());
        registry.registerSystem(new WorldBossCombatSystem.DeathSystem());
        registry.registerSystem(new DungeonBossSystem(0.5f));
        registry.registerSystem(new DungeonBossSystem.ContributionSystem());
        registry.registerSystem(new DungeonBossSystem.BossDeathSystem());
        registry.registerSystem(new RivalCultivatorSystem(5f));
        registry.registerSystem(new RivalCultivatorSystem.KillSystem());
        registry.registerSystem(new RivalCultivatorSystem.VanishSystem());
        registry.registerSystem(new RivalCultivatorSystem.PlayerDeathSystem());
    }

    private void registerCommands() {
        // One root command carries most features as sub-commands. The admin and treasure
        // sub-commands are grouped through collection, and the abode sub-commands through
        // AbodeCmd's own constructor.
        registerCommand(new CultivationCmd(
                new AbodeCmd(new AbodeClaimCmd(), new AbodeDepositCmd(), new AbodeFieldCmd(), new AbodeLandCmd()),
                collection("admin", "server.commands.cultivation.admin.desc",
                        new BypassCmd(), new GrantTechniqueCmd(), new RevokeTechniqueCmd(), new SetLevelCmd(), new SetQiCmd()),
                new BeastCmd(),
                new ProfileCmd(),
                new AlchemyCmd(), new CampaignCmd(), new DepthsCmd(), new DeviationCmd(), new DreamTrialCmd(), new DuelCmd(), new DungeonCmd(), new ForgeCmd(),
                new HeavenCmd(), new InjuriesCmd(), new LifeBoundCmd(), new MasterDiscipleCmd(), new MeditateCmd(), new OathCmd(),
                new PartnerCmd(), new PartyCmd(), new QuestsCmd(), new RaceCmd(), new RealmsCmd(), new RefineCmd(), new RetreatCmd(), new SeaCmd(),
                new SenseCmd(), new SpiritCmd(), new StoreCmd(), new TalismanCmd(), new TechniqueCmd(), new TopCmd(),
                collection("treasure", "server.commands.cultivation.treasure.desc", new TreasureClaimCmd(), new TreasureEnterCmd())));
        // The seven commands from here on are registered at top level rather than under the root
        // command.
        registerCommand(new SectCmd());
        registerCommand(new AscendCmd());
        registerCommand(new MarketCmd());
        registerCommand(new BountyCmd());
        registerCommand(new CelestialCmd());
        registerCommand(new BossCmd());
        registerCommand(new TideCmd());
    }

    /** A command that only groups sub-commands. */
    private static AbstractCommandCollection collection(String name, String descriptionKey, AbstractCommand... subCommands) {
        // The empty braces create an anonymous subclass, so a grouping command needs no named
        // class. The name and description key are passed straight through.
        AbstractCommandCollection collection = new AbstractCommandCollection(name, descriptionKey) {};
        // Every group built by this method, admin and treasure alike, gets the same "cultivation"
        // permission and the same "hytale:None" permission group.
        collection.requirePermission("cultivation");
        collection.setPermissionGroups("hytale:None");
        // Sub-commands are added in argument order. Called with no sub-commands, the method
        // returns an empty group.
        for (AbstractCommand subCommand : subCommands) collection.addSubCommand(subCommand);
        return collection;
    }

    private void registerInteractions() {
        // Each interaction codec is registered under a fixed string id, and that id is the key.
        // Renaming one here must be matched wherever the id is referenced. All eleven ids share
        // the "Cultivation_" prefix.
        Interactions.register("Cultivation_PlaceCauldron", CauldronPlaceInteraction.CODEC);
        Interactions.register("Cultivation_ConsumePill", PillConsumeInteraction.CODEC);
        Interactions.register("Cultivation_ReadManual", ManualReadInteraction.CODEC);
        Interactions.register("Cultivation_PlaceForgeAnchor", ForgeAnchorPlaceInteraction.CODEC);
        Interactions.register("Cultivation_PlaceTalismanDesk", TalismanDeskPlaceInteraction.CODEC);
        Interactions.register("Cultivation_UseTalisman", TalismanUseInteraction.CODEC);
        Interactions.register("Cultivation_PlaceFormation", FormationPlaceInteraction.CODEC);
        Interactions.register("Cultivation_PlaceBeastPen", BeastPenPlaceInteraction.CODEC);
        Interactions.register("Cultivation_TameBeast", BeastTameInteraction.CODEC);
        Interactions.register("Cultivation_HatchBeastEgg", BeastEggHatchInteraction.CODEC);
        Interactions.register("Cultivation_UseRealmFragment", SecretRealmFragmentInteraction.CODEC);
    }

    private void registerEvents() {
        // All handlers are global registrations on the plugin's event registry, so they receive
        // events server-wide rather than for one world.
        getEventRegistry().registerGlobal(PlayerReadyEvent.class, PlayerReadyEventM::onPlayerReadyEvent);
        // Two handlers are registered for PlayerDisconnectEvent: the Depths one first and the
        // general one second.
        getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, DepthsDisconnectEventM::onPlayerDisconnectEvent);
        getEventRegistry().registerGlobal(PlayerDisconnectEvent.class, PlayerDisconnectEventM::onPlayerDisconnectEvent);
        getEventRegistry().registerGlobal(PlayerKeyPressEvent.class, TechniqueHotkeys::onKeyPress);
        // The AddWorldEvent handler covers worlds created after this point, and the loop below
        // covers worlds that already exist. Between the two, every world gets the marker
        // providers.
        getEventRegistry().registerGlobal(AddWorldEvent.class, event -> addMarkerProviders(event.getWorld()));
        for (World world : Universe.get().getWorlds().values()) {
            addMarkerProviders(world);
        }
    }

    /**
     * Static, so both the lambda and the loop can call it. Each of the five providers is a single
     * shared INSTANCE added under its own PROVIDER_KEY, so every world holds the same provider
     * objects.
     */
    private static void addMarkerProviders(World world) {
        WorldMapManager map = world.getWorldMapManager();
        map.addMarkerProvider(HallMarkers.PROVIDER_KEY, HallMarkers.INSTANCE);
        map.addMarkerProvider(QuestGiverMarkers.PROVIDER_KEY, QuestGiverMarkers.INSTANCE);
        map.addMarkerProvider(QuestSiteMarkers.PROVIDER_KEY, QuestSiteMarkers.INSTANCE);
        map.addMarkerProvider(SecretRealmMarkers.PROVIDER_KEY, SecretRealmMarkers.INSTANCE);
        map.addMarkerProvider(SpiritSenseMarkers.PROVIDER_KEY, SpiritSenseMarkers.INSTANCE);
    }

    /** Reads a config file, heals its fixed fields, and writes it back with every default filled in. */
    private <T> Config<T> loadConfig(String name, BuilderCodec<T> codec, Predicate<T> update) {
        // The name and codec go straight to withConfig; names with a slash such as "Races/X" are
        // passed through unchanged.
        Config<T> config = withConfig(name, codec);
        // The predicate's boolean result is ignored. Only the changes it makes to the loaded
        // object matter, and save runs whatever it returns.
        update.test(config.get());
        config.save();
        return config;
    }

    /**
     * Each static config getter returns the holder assigned in loadConfigs. Callers call get on it
     * for the current value, and every getter returns null if used before setup.
     */
    public static Config<AlchemyConfig> getAlchemyConfig() {
        return alchemyConfig;
    }

    public static Config<BeastConfig> getBeastConfig() {
        return beastConfig;
    }

    public static Config<BodyTemperingConfig> getBodyTemperingConfig() {
        return bodyTemperingConfig;
    }

    public static Config<BountyConfig> getBountyConfig() {
        return bountyConfig;
    }

    public static Config<BreakthroughConfig> getBreakthroughConfig() {
        return breakthroughConfig;
    }

    public static Config<BreedingConfig> getBreedingConfig() {
        return breedingConfig;
    }

    public static Config<CampaignConfig> getCampaignConfig() {
        return campaignConfig;
    }

    public static Config<CelestialConfig> getCelestialConfig() {
        return celestialConfig;
    }

    public static Config<CultivationConfig> getCultivationConfig() {
        return cultivationConfig;
    }

    public static Config<DaoComprehensionConfig> getDaoComprehensionConfig() {
        return daoComprehensionConfig;
    }

    public static Config<DaoConfig> getDaoConfig() {
        return daoConfig;
    }

    public static Config<DepthsConfig> getDepthsConfig() {
        return depthsConfig;
    }

    public static Config<DreamTrialConfig> getDreamTrialConfig() {
        return dreamTrialConfig;
    }

    public static Config<DuelConfig> getDuelConfig() {
        return duelConfig;
    }

    public static Config<DungeonConfig> getDungeonConfig() {
        return dungeonConfig;
    }

    public static Config<DwellingConfig> getDwellingConfig() {
        return dwellingConfig;
    }

    public static Config<FactionConfig> getFactionConfig() {
        return factionConfig;
    }

    public static Config<FistConfig> getFistConfig() {
        return fistConfig;
    }

    public static Config<ForgingConfig> getForgingConfig() {
        return forgingConfig;
    }

    public static Config<FormationConfig> getFormationConfig() {
        return formationConfig;
    }

    public static Config<HeavenlyRealmConfig> getHeavenlyRealmConfig() {
        return heavenlyRealmConfig;
    }

    public static Config<LandConfig> getLandConfig() {
        return landConfig;
    }

    public static Config<LeaderboardConfig> getLeaderboardConfig() {
        return leaderboardConfig;
    }

    public static Config<LifeBoundConfig> getLifeBoundConfig() {
        return lifeBoundConfig;
    }

    public static Config<ManualConfig> getManualConfig() {
        return manualConfig;
    }

    public static Config<MarketConfig> getMarketConfig() {
        return marketConfig;
    }

    public static Config<MasterDiscipleConfig> getMasterDiscipleConfig() {
        return masterDiscipleConfig;
    }

    public static Config<MeridianConfig> getMeridianConfig() {
        return meridianConfig;
    }

    public static Config<OathConfig> getOathConfig() {
        return oathConfig;
    }

    public static Config<PartnerConfig> getPartnerConfig() {
        return partnerConfig;
    }

    public static Config<PartyConfig> getPartyConfig() {
        return partyConfig;
    }

    public static Config<QiDeviationConfig> getQiDeviationConfig() {
        return qiDeviationConfig;
    }

    public static Config<RaceSystemConfig> getRaceSystemConfig() {
        return raceSystemConfig;
    }

    public static Config<ReclusiveConfig> getReclusiveConfig() {
        return reclusiveConfig;
    }

    public static Config<RefinementConfig> getRefinementConfig() {
        return refinementConfig;
    }

    public static Config<RetreatConfig> getRetreatConfig() {
        return retreatConfig;
    }

    public static Config<RivalConfig> getRivalConfig() {
        return rivalConfig;
    }

    public static Config<SeaOfConsciousnessConfig> getSeaOfConsciousnessConfig() {
        return seaOfConsciousnessConfig;
    }

    public static Config<SecretRealmConfig> getSecretRealmConfig() {
        return secretRealmConfig;
    }

    public static Config<SectConfig> getSectConfig() {
        return sectConfig;
    }

    public static Config<SkillTreeConfig> getSkillTreeConfig() {
        return skillTreeConfig;
    }

    public static Config<SpiritCoreConfig> getSpiritCoreConfig() {
        return spiritCoreConfig;
    }

    public static Config<SpiritVeinConfig> getSpiritVeinConfig() {
        return spiritVeinConfig;
    }

    public static Config<TalismanConfig> getTalismanConfig() {
        return talismanConfig;
    }

    public static Config<TechniqueConfig> getTechniqueConfig() {
        return techniqueConfig;
    }

    public static Config<TideConfig> getTideConfig() {
        return tideConfig;
    }

    public static Config<TournamentConfig> getTournamentConfig() {
        return tournamentConfig;
    }

    public static Config<TreasureConfig> getTreasureConfig() {
        return treasureConfig;
    }

    public static Config<UpdateConfig> getUpdateConfig() {
        return updateConfig;
    }

    public static Config<WarConfig> getWarConfig() {
        return warConfig;
    }

    public static Config<WeaponSpiritConfig> getWeaponSpiritConfig() {
        return weaponSpiritConfig;
    }

    public static Config<WebStoreConfig> getWebStoreConfig() {
        return webStoreConfig;
    }

    public static Config<WorldBossConfig> getWorldBossConfig() {
        return worldBossConfig;
    }

    /** The settings of a race (those of the first race for one without a file). */
    public static RaceConfig getRaceConfig(PlayerRace race) {
        // LinkedHashMap allows a null key, so a null race just misses and takes the fallback
        // below.
        Config<RaceConfig> config = raceConfigs.get(race);
        // For example, with races A then B loaded and a race C passed that has no entry, the
        // lookup returns null and A's config, the first inserted, is used. If raceConfigs is
        // empty, iterator().next() throws NoSuchElementException.
        return (config != null ? config : raceConfigs.values().iterator().next()).get();
    }

    /**
     * The instance getters return the types kept in fields by registerComponents. They are reached
     * through get and return null before setup. Types handed to static init calls are not exposed
     * here.
     */
    public ComponentType<EntityStore, AlchemyMasteryComponent> getAlchemyMasteryComponentType() {
        return alchemyMasteryComponentType;
    }

    public ComponentType<EntityStore, AlchemyRitualComponent> getAlchemyRitualComponentType() {
        return alchemyRitualComponentType;
    }

    public ComponentType<EntityStore, AscensionComponent> getAscensionComponentType() {
        return ascensionComponentType;
    }

    public ComponentType<EntityStore, BeastMountFlightComponent> getBeastMountFlightComponentType() {
        return beastMountFlightComponentType;
    }

    public ComponentType<EntityStore, BodyTemperingComponent> getBodyTemperingComponentType() {
        return bodyTemperingComponentType;
    }

    public ComponentType<EntityStore, BreedingRitualComponent> getBreedingRitualComponentType() {
        return breedingRitualComponentType;
    }

    public ComponentType<EntityStore, CultivationComponent> getCultivationComponentType() {
        return cultivationComponentType;
    }

    public ComponentType<EntityStore, CultivationJournalComponent> getCultivationJournalComponentType() {
        return cultivationJournalComponentType;
    }

    public ComponentType<EntityStore, CultivationQuestComponent> getCultivationQuestComponentType() {
        return cultivationQuestComponentType;
    }

    public ComponentType<EntityStore, CultivationStateComponent> getCultivationStateComponentType() {
        return cultivationStateComponentType;
    }

    public ComponentType<EntityStore, DaoComponent> getDaoComponentType() {
        return daoComponentType;
    }

    public ComponentType<EntityStore, DaoComprehensionComponent> getDaoComprehensionComponentType() {
        return daoComprehensionComponentType;
    }

    public ComponentType<EntityStore, DaoHeartFlawComponent> getDaoHeartFlawComponentType() {
        return daoHeartFlawComponentType;
    }

    public ComponentType<EntityStore, DepthsBeastComponent> getDepthsBeastComponentType() {
        return depthsBeastComponentType;
    }

    public ComponentType<EntityStore, DepthsRunComponent> getDepthsRunComponentType() {
        return depthsRunComponentType;
    }

    public ComponentType<EntityStore, FistComponent> getFistComponentType() {
        return fistComponentType;
    }

    public ComponentType<EntityStore, PillEffectComponent> getPillEffectComponentType() {
        return pillEffectComponentType;
    }

    public ComponentType<EntityStore, QiDeviationComponent> getQiDeviationComponentType() {
        return qiDeviationComponentType;
    }

    public ComponentType<EntityStore, RivalCultivatorComponent> getRivalCultivatorComponentType() {
        return rivalCultivatorComponentType;
    }

    public ComponentType<EntityStore, SeaComponent> getSeaComponentType() {
        return seaComponentType;
    }

    public ComponentType<EntityStore, SecretRealmStateComponent> getSecretRealmStateComponentType() {
        return secretRealmStateComponentType;
    }

    public ComponentType<EntityStore, SpiritPactComponent> getSpiritPactComponentType() {
        return spiritPactComponentType;
    }

    public ComponentType<EntityStore, TalismanConcealComponent> getTalismanConcealComponentType() {
        return talismanConcealComponentType;
    }

    public ComponentType<EntityStore, TalismanInscribeComponent> getTalismanInscribeComponentType() {
        return talismanInscribeComponentType;
    }

    public ComponentType<EntityStore, TalismanMasteryComponent> getTalismanMasteryComponentType() {
        return talismanMasteryComponentType;
    }

    public ComponentType<EntityStore, TechniqueChargeComponent> getTechniqueChargeComponentType() {
        return techniqueChargeComponentType;
    }

    public ComponentType<EntityStore, TechniqueComponent> getTechniqueComponentType() {
        return techniqueComponentType;
    }

    public ComponentType<EntityStore, TideBeastComponent> getTideBeastComponentType() {
        return tideBeastComponentType;
    }

    public ComponentType<EntityStore, WorldBossComponent> getWorldBossComponentType() {
        return worldBossComponentType;
    }

    /**
     * Returns the chunk-store type registered last in registerComponents. Unlike the getters
     * above, its type parameter is ChunkStore.
     */
    public ComponentType<ChunkStore, SpiritVeinComponent> getSpiritVeinComponentType() {
        return spiritVeinComponentType;
    }
}
