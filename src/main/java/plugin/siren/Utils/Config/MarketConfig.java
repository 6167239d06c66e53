/*
 * Holds the tunable values for a player auction feature and for a timed merchant-visit schedule,
 * and maps them to and from a keyed data file through CODEC. Decoding builds an instance with the
 * no-argument constructor, so the field initializers are the starting values that decoded keys
 * overwrite. The codec's setter lambdas write fields directly, so the range clamps in the setters
 * apply only to code that calls those setters, not to values read from the file. After loading,
 * ifConfigUpdate puts the name, the version floor and both description texts back to the built-in
 * ones and reports whether anything changed.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Tunables for the Marketplace & trade - two independent player-facing
 * systems bundled into one config.
 *
 * 1. Auction House (/market) - players list stacks for spirit stones;
 *    gated behind {@link #MarketAuctionEnabled}.
 * 2. Traveling Merchant - a scheduled, time-boxed NPC visit opening a
 *    vanilla barter shop; gated behind {@link #MarketMerchantEnabled}.
 *    Stock/prices themselves live in
 *    {@code Server/BarterShops/Cultivation_TravelingMerchant.json} -
 *    this file only controls the *schedule*, not the contents.
 */
public class MarketConfig {
    /**
     * Each entry pairs a file key with a setter lambda used on decode and a getter lambda used on
     * encode, and entries are written in this order. The two Description keys carry help text that
     * ifConfigUpdate restores, and the single-space key always encodes as a single space whatever
     * was decoded into Space.
     */
    public static final BuilderCodec<MarketConfig> CODEC = BuilderCodec.builder(MarketConfig.class, MarketConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, s) -> config.ConfigName = s, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, s) -> config.ConfigVersion = s, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, s) -> config.Space = s, config -> " ").add()
            .append(new KeyedCodec<>("Market-Auction-Enabled", Codec.BOOLEAN), (config, s) -> config.MarketAuctionEnabled = s, config -> config.MarketAuctionEnabled).add()
            .append(new KeyedCodec<>("Market-Auction-Max-Listings-Per-Player", Codec.INTEGER), (config, s) -> config.MarketAuctionMaxListingsPerPlayer = s, config -> config.MarketAuctionMaxListingsPerPlayer).add()
            .append(new KeyedCodec<>("Market-Auction-House-Cut-Percent", Codec.FLOAT), (config, s) -> config.MarketAuctionHouseCutPercent = s, config -> config.MarketAuctionHouseCutPercent).add()
            .append(new KeyedCodec<>("Market-Auction-Listing-Duration-Hours", Codec.INTEGER), (config, s) -> config.MarketAuctionListingDurationHours = s, config -> config.MarketAuctionListingDurationHours).add()
            .append(new KeyedCodec<>("Market-Auction-Max-Price", Codec.INTEGER), (config, s) -> config.MarketAuctionMaxPrice = s, config -> config.MarketAuctionMaxPrice).add()
            .append(new KeyedCodec<>("Description-Market-Auction", Codec.STRING), (config, s) -> config.MarketAuctionDesc = s, config -> config.MarketAuctionDesc).add()
            .append(new KeyedCodec<>("Market-Merchant-Enabled", Codec.BOOLEAN), (config, s) -> config.MarketMerchantEnabled = s, config -> config.MarketMerchantEnabled).add()
            .append(new KeyedCodec<>("Market-Merchant-Schedule-Tick-Interval-Seconds", Codec.FLOAT), (config, s) -> config.MarketMerchantScheduleTickIntervalSeconds = s, config -> config.MarketMerchantScheduleTickIntervalSeconds).add()
            .append(new KeyedCodec<>("Market-Merchant-Visit-Interval-Hours", Codec.FLOAT), (config, s) -> config.MarketMerchantVisitIntervalHours = s, config -> config.MarketMerchantVisitIntervalHours).add()
            .append(new KeyedCodec<>("Market-Merchant-Visit-Duration-Minutes", Codec.FLOAT), (config, s) -> config.MarketMerchantVisitDurationMinutes = s, config -> config.MarketMerchantVisitDurationMinutes).add()
            .append(new KeyedCodec<>("Market-Merchant-Anchor-Min-Radius-Chunks", Codec.INTEGER), (config, s) -> config.MarketMerchantAnchorMinRadiusChunks = s, config -> config.MarketMerchantAnchorMinRadiusChunks).add()
            .append(new KeyedCodec<>("Market-Merchant-Anchor-Max-Radius-Chunks", Codec.INTEGER), (config, s) -> config.MarketMerchantAnchorMaxRadiusChunks = s, config -> config.MarketMerchantAnchorMaxRadiusChunks).add()
            .append(new KeyedCodec<>("Description-Market-Merchant", Codec.STRING), (config, s) -> config.MarketMerchantDesc = s, config -> config.MarketMerchantDesc).add()
            .build();

    /**
     * Reference value for ifConfigUpdate: any decoded ConfigName that differs from it, ignoring
     * case, is replaced.
     */
    private String ConfigNameDefault = "Market Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Minimum version: ifConfigUpdate raises a lower decoded ConfigVersion to this but leaves a
     * higher one untouched.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Both feature toggles start off, so a fresh file enables neither system until it is edited.
     */
    private boolean MarketAuctionEnabled = false;
    private int MarketAuctionMaxListingsPerPlayer = 5;
    /**
     * Percent on a 0 to 100 scale, not a fraction: 5.0 means five percent.
     */
    private float MarketAuctionHouseCutPercent = 5.0f;
    private int MarketAuctionListingDurationHours = 72;
    /**
     * One million; the underscores are only digit grouping.
     */
    private int MarketAuctionMaxPrice = 1_000_000;
    /**
     * Help text that ifConfigUpdate writes back whenever the loaded copy differs, so edits to the
     * text itself do not persist.
     */
    private String MarketAuctionDescDefault = "Market-Auction-Enabled is the master toggle for the player-run Auction House (/market). A player lists the whole item stack in their hand for a spirit-stone price with /market sell, capped at Market-Auction-Max-Listings-Per-Player active listings and Market-Auction-Max-Price per listing. Market-Auction-House-Cut-Percent is taken off the top when a listing sells - the seller receives the rest as a claimable parcel (see /market claim), since the buyer and seller are rarely online at the same moment. Market-Auction-Listing-Duration-Hours is how long an unsold listing sits before it is pulled and returned to its seller the same way (0 = never expires). Nobody's item is ever deleted: a pulled or sold listing always becomes something claimable.";
    private String MarketAuctionDesc = MarketAuctionDescDefault;

    private boolean MarketMerchantEnabled = false;
    /**
     * Seconds between schedule checks, separate from the visit interval in hours and the visit
     * length in minutes below, so mind the three different units.
     */
    private float MarketMerchantScheduleTickIntervalSeconds = 60.0f;
    private float MarketMerchantVisitIntervalHours = 6.0f;
    private float MarketMerchantVisitDurationMinutes = 20.0f;
    /**
     * Chunk radii bounding the merchant's offset from the anchor player, per the description text.
     */
    private int MarketMerchantAnchorMinRadiusChunks = 3;
    private int MarketMerchantAnchorMaxRadiusChunks = 10;
    private String MarketMerchantDescDefault = "Market-Merchant-Enabled is the master toggle for the scheduled Traveling Merchant NPC, who trades curated goods for spirit stones through a vanilla barter shop (Server/BarterShops/Cultivation_TravelingMerchant.json - edit that file directly to change stock and prices). Market-Merchant-Visit-Interval-Hours is how often a new visit is due per world; Market-Merchant-Visit-Duration-Minutes is how long the merchant stays before departing. The merchant appears near a random online player, offset by a random distance between Market-Merchant-Anchor-Min-Radius-Chunks and Market-Merchant-Anchor-Max-Radius-Chunks so visits don't always land in the same spot. Market-Merchant-Schedule-Tick-Interval-Seconds only controls how often the schedule itself is re-checked and rarely needs changing.";
    private String MarketMerchantDesc = MarketMerchantDescDefault;

    /**
     * Receives whatever the single-space key decodes to; encoding ignores it and always writes a
     * single space.
     */
    private String Space = " ";

    /**
     * Normalizes the fields the file should not own and returns true if at least one was changed,
     * so a caller can tell whether the in-memory copy now differs from what was loaded. The
     * toggles and numeric tunables are never touched here.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // The comparison is strictly greater, so an equal or newer version in the file is kept: a
        // file at version 0 becomes 1, while one at 3 stays 3.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // Compared ignoring case, so text that differs only in letter case is left unchanged.
        if (!MarketAuctionDesc.equalsIgnoreCase(MarketAuctionDescDefault)) {
            configUpdated = true;
            MarketAuctionDesc = MarketAuctionDescDefault;
        }

        if (!MarketMerchantDesc.equalsIgnoreCase(MarketMerchantDescDefault)) {
            configUpdated = true;
            MarketMerchantDesc = MarketMerchantDescDefault;
        }

        return configUpdated;
    }

    public boolean isMarketAuctionEnabled() {
        return MarketAuctionEnabled;
    }

    public void setMarketAuctionEnabled(boolean v) {
        MarketAuctionEnabled = v;
    }

    public int getMarketAuctionMaxListingsPerPlayer() {
        return MarketAuctionMaxListingsPerPlayer;
    }

    public void setMarketAuctionMaxListingsPerPlayer(int v) {
        // At least one listing: 0 or a negative value becomes 1.
        MarketAuctionMaxListingsPerPlayer = Math.max(1, v);
    }

    public float getMarketAuctionHouseCutPercent() {
        return MarketAuctionHouseCutPercent;
    }

    public void setMarketAuctionHouseCutPercent(float v) {
        // Clamped to 0 through 100: for example, 150 becomes 100 and -5 becomes 0.
        MarketAuctionHouseCutPercent = Math.max(0.0f, Math.min(100.0f, v));
    }

    public int getMarketAuctionListingDurationHours() {
        return MarketAuctionListingDurationHours;
    }

    public void setMarketAuctionListingDurationHours(int v) {
        // 0 is allowed and, per the description text, means listings never expire; negative values
        // become 0.
        MarketAuctionListingDurationHours = Math.max(0, v);
    }

    public int getMarketAuctionMaxPrice() {
        return MarketAuctionMaxPrice;
    }

    public void setMarketAuctionMaxPrice(int v) {
        // Floor of 1, so the price cap can never be zero or negative.
        MarketAuctionMaxPrice = Math.max(1, v);
    }

    public boolean isMarketMerchantEnabled() {
        return MarketMerchantEnabled;
    }

    public void setMarketMerchantEnabled(boolean v) {
        MarketMerchantEnabled = v;
    }

    public float getMarketMerchantScheduleTickIntervalSeconds() {
        return MarketMerchantScheduleTickIntervalSeconds;
    }

    public void setMarketMerchantScheduleTickIntervalSeconds(float v) {
        // Floor of one second between schedule checks.
        MarketMerchantScheduleTickIntervalSeconds = Math.max(1.0f, v);
    }

    public float getMarketMerchantVisitIntervalHours() {
        return MarketMerchantVisitIntervalHours;
    }

    public void setMarketMerchantVisitIntervalHours(float v) {
        // Floor of 0.1 hours, which is six minutes between visits.
        MarketMerchantVisitIntervalHours = Math.max(0.1f, v);
    }

    public float getMarketMerchantVisitDurationMinutes() {
        return MarketMerchantVisitDurationMinutes;
    }

    public void setMarketMerchantVisitDurationMinutes(float v) {
        // Floor of one minute per visit.
        MarketMerchantVisitDurationMinutes = Math.max(1.0f, v);
    }

    public int getMarketMerchantAnchorMinRadiusChunks() {
        return MarketMerchantAnchorMinRadiusChunks;
    }

    public void setMarketMerchantAnchorMinRadiusChunks(int v) {
        // Clamped to 0 or more on its own, with no comparison against the maximum radius.
        MarketMerchantAnchorMinRadiusChunks = Math.max(0, v);
    }

    public int getMarketMerchantAnchorMaxRadiusChunks() {
        return MarketMerchantAnchorMaxRadiusChunks;
    }

    public void setMarketMerchantAnchorMaxRadiusChunks(int v) {
        // Floor of 1 chunk; like the minimum, it is clamped without looking at the other radius.
        MarketMerchantAnchorMaxRadiusChunks = Math.max(1, v);
    }
}
