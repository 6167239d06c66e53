package plugin.siren;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.util.Config;

import java.util.function.Predicate;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.QuestGiverComponent;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.BodyTemperingConfig;
import plugin.siren.Utils.Config.BountyConfig;
import plugin.siren.Utils.Config.BreedingConfig;
import plugin.siren.Utils.Config.CampaignConfig;
import plugin.siren.Utils.Config.CelestialConfig;
import plugin.siren.Utils.Config.DungeonConfig;
import plugin.siren.Utils.Config.FistConfig;
import plugin.siren.Utils.Config.ForgingConfig;
import plugin.siren.Utils.Config.HeavenlyRealmConfig;
import plugin.siren.Utils.Config.LeaderboardConfig;
import plugin.siren.Utils.Config.MarketConfig;
import plugin.siren.Utils.Config.MasterDiscipleConfig;
import plugin.siren.Utils.Config.OathConfig;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Config.PartyConfig;
import plugin.siren.Utils.Config.QiDeviationConfig;
import plugin.siren.Utils.Config.RetreatConfig;
import plugin.siren.Utils.Config.RivalConfig;
import plugin.siren.Utils.Config.TalismanConfig;
import plugin.siren.Utils.Config.TreasureConfig;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.Config.WebStoreConfig;
import plugin.siren.Utils.Config.WorldBossConfig;

/**
 * The plugin's start class: the server creates it, calls {@link #setup()} (configs, components,
 * systems, commands and event handlers are registered there) and {@link #start()}, and
 * {@link #shutdown()} when it stops.
 */
public class Cultivation extends JavaPlugin {

    public static final HytaleLogger LOGGER = HytaleLogger.get("Cultivation");

    private static Cultivation instance;

    private static Config<AlchemyConfig> alchemyConfig;
    private static Config<BodyTemperingConfig> bodyTemperingConfig;
    private static Config<BountyConfig> bountyConfig;
    private static Config<BreedingConfig> breedingConfig;
    private static Config<CampaignConfig> campaignConfig;
    private static Config<CelestialConfig> celestialConfig;
    private static Config<DungeonConfig> dungeonConfig;
    private static Config<FistConfig> fistConfig;
    private static Config<ForgingConfig> forgingConfig;
    private static Config<HeavenlyRealmConfig> heavenlyRealmConfig;
    private static Config<LeaderboardConfig> leaderboardConfig;
    private static Config<MarketConfig> marketConfig;
    private static Config<MasterDiscipleConfig> masterDiscipleConfig;
    private static Config<OathConfig> oathConfig;
    private static Config<PartnerConfig> partnerConfig;
    private static Config<PartyConfig> partyConfig;
    private static Config<QiDeviationConfig> qiDeviationConfig;
    private static Config<RetreatConfig> retreatConfig;
    private static Config<RivalConfig> rivalConfig;
    private static Config<TalismanConfig> talismanConfig;
    private static Config<TreasureConfig> treasureConfig;
    private static Config<WarConfig> warConfig;
    private static Config<WeaponSpiritConfig> weaponSpiritConfig;
    private static Config<WebStoreConfig> webStoreConfig;
    private static Config<WorldBossConfig> worldBossConfig;

    public Cultivation(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
    }

    public static Cultivation get() {
        return instance;
    }

    public static String getVersion() {
        return instance.getManifest().getVersion();
    }

    @Override
    protected void setup() {
        alchemyConfig = loadConfig("AlchemyConfig", AlchemyConfig.CODEC, AlchemyConfig::ifConfigUpdate);
        bodyTemperingConfig = loadConfig("BodyTemperingConfig", BodyTemperingConfig.CODEC, BodyTemperingConfig::ifConfigUpdate);
        bountyConfig = loadConfig("BountyConfig", BountyConfig.CODEC, BountyConfig::ifConfigUpdate);
        breedingConfig = loadConfig("BreedingConfig", BreedingConfig.CODEC, BreedingConfig::ifConfigUpdate);
        campaignConfig = loadConfig("CampaignConfig", CampaignConfig.CODEC, CampaignConfig::ifConfigUpdate);
        celestialConfig = loadConfig("CelestialConfig", CelestialConfig.CODEC, CelestialConfig::ifConfigUpdate);
        dungeonConfig = loadConfig("DungeonConfig", DungeonConfig.CODEC, DungeonConfig::ifConfigUpdate);
        fistConfig = loadConfig("FistConfig", FistConfig.CODEC, FistConfig::ifConfigUpdate);
        forgingConfig = loadConfig("ForgingConfig", ForgingConfig.CODEC, ForgingConfig::ifConfigUpdate);
        heavenlyRealmConfig = loadConfig("HeavenlyRealmConfig", HeavenlyRealmConfig.CODEC, HeavenlyRealmConfig::ifConfigUpdate);
        leaderboardConfig = loadConfig("LeaderboardConfig", LeaderboardConfig.CODEC, LeaderboardConfig::ifConfigUpdate);
        marketConfig = loadConfig("MarketConfig", MarketConfig.CODEC, MarketConfig::ifConfigUpdate);
        masterDiscipleConfig = loadConfig("MasterDiscipleConfig", MasterDiscipleConfig.CODEC, MasterDiscipleConfig::ifConfigUpdate);
        oathConfig = loadConfig("OathConfig", OathConfig.CODEC, OathConfig::ifConfigUpdate);
        partnerConfig = loadConfig("PartnerConfig", PartnerConfig.CODEC, PartnerConfig::ifConfigUpdate);
        partyConfig = loadConfig("PartyConfig", PartyConfig.CODEC, PartyConfig::ifConfigUpdate);
        qiDeviationConfig = loadConfig("QiDeviationConfig", QiDeviationConfig.CODEC, QiDeviationConfig::ifConfigUpdate);
        retreatConfig = loadConfig("RetreatConfig", RetreatConfig.CODEC, RetreatConfig::ifConfigUpdate);
        rivalConfig = loadConfig("RivalConfig", RivalConfig.CODEC, RivalConfig::ifConfigUpdate);
        talismanConfig = loadConfig("TalismanConfig", TalismanConfig.CODEC, TalismanConfig::ifConfigUpdate);
        treasureConfig = loadConfig("TreasureConfig", TreasureConfig.CODEC, TreasureConfig::ifConfigUpdate);
        warConfig = loadConfig("WarConfig", WarConfig.CODEC, WarConfig::ifConfigUpdate);
        weaponSpiritConfig = loadConfig("WeaponSpiritConfig", WeaponSpiritConfig.CODEC, WeaponSpiritConfig::ifConfigUpdate);
        webStoreConfig = loadConfig("WebStoreConfig", WebStoreConfig.CODEC, WebStoreConfig::ifConfigUpdate);
        worldBossConfig = loadConfig("WorldBossConfig", WorldBossConfig.CODEC, WorldBossConfig::ifConfigUpdate);

        QuestGiverComponent.init(getEntityStoreRegistry().registerComponent(QuestGiverComponent.class, QuestGiverComponent::new));
    }

    @Override
    protected void start() {
        LOGGER.atInfo().log("Cultivation %s started.", getVersion());
    }

    @Override
    protected void shutdown() {
        LOGGER.atInfo().log("Cultivation stopped.");
    }

    /** Reads a config file, heals its fixed fields, and writes it back with every default filled in. */
    private <T> Config<T> loadConfig(String name, BuilderCodec<T> codec, Predicate<T> update) {
        Config<T> config = withConfig(name, codec);
        update.test(config.get());
        config.save();
        return config;
    }

    public static Config<AlchemyConfig> getAlchemyConfig() {
        return alchemyConfig;
    }

    public static Config<BodyTemperingConfig> getBodyTemperingConfig() {
        return bodyTemperingConfig;
    }

    public static Config<BountyConfig> getBountyConfig() {
        return bountyConfig;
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

    public static Config<DungeonConfig> getDungeonConfig() {
        return dungeonConfig;
    }

    public static Config<FistConfig> getFistConfig() {
        return fistConfig;
    }

    public static Config<ForgingConfig> getForgingConfig() {
        return forgingConfig;
    }

    public static Config<HeavenlyRealmConfig> getHeavenlyRealmConfig() {
        return heavenlyRealmConfig;
    }

    public static Config<LeaderboardConfig> getLeaderboardConfig() {
        return leaderboardConfig;
    }

    public static Config<MarketConfig> getMarketConfig() {
        return marketConfig;
    }

    public static Config<MasterDiscipleConfig> getMasterDiscipleConfig() {
        return masterDiscipleConfig;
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

    public static Config<RetreatConfig> getRetreatConfig() {
        return retreatConfig;
    }

    public static Config<RivalConfig> getRivalConfig() {
        return rivalConfig;
    }

    public static Config<TalismanConfig> getTalismanConfig() {
        return talismanConfig;
    }

    public static Config<TreasureConfig> getTreasureConfig() {
        return treasureConfig;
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
}
