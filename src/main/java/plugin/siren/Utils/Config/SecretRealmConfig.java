/*
 * Holds every tunable for Secret Realms and the rarer Immortal Court tier as plain fields, with a
 * BuilderCodec that maps each hyphenated key to one field through a setter lambda on read and a
 * getter lambda on write. Each field starts at an inline default, so a freshly built instance is
 * already a complete configuration before the codec writes any decoded values into it. Each
 * Description-* text has a ...Default twin, and ifConfigUpdate restores those texts, the name and
 * a lower version, then reports whether it changed anything. The remaining accessors read and
 * write single fields and do no range checking.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Secret Realms - timed, chunk-anchored sites that open either on a schedule or
 * from a Realm Map Fragment item, boost Spirit Vein Qi inside, host a rarer wild
 * beast roster and are announced server-wide while open.
 *
 * A realm is meant to be found, not owned: there is no owner/member permission
 * tier - `Visitor-Permissions` is what EVERY visitor may do inside.
 *
 * The `Description-*` keys are reset to their defaults by `ifConfigUpdate`.
 */
public class SecretRealmConfig {
    /**
     * Each append pairs a key string with one field: the first lambda stores a decoded value and
     * the second supplies the value to write back. Each Description-* key sits right after the
     * settings it explains, and the Court-* and Ascension-Reward-* groups come last. Renaming a
     * key string means files that still use the old key no longer match it, while renaming a field
     * only requires updating both lambdas.
     */
    public static final BuilderCodec<SecretRealmConfig> CODEC = BuilderCodec
            .builder(SecretRealmConfig.class, SecretRealmConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, s) -> config.ConfigName = s, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, integer) -> config.ConfigVersion = integer, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, s) -> config.Space = s,
                    config -> " ").add()
            .append(new KeyedCodec<>("Realm-Enabled", Codec.BOOLEAN),
                    (config, bb) -> config.RealmEnabled = bb, config -> config.RealmEnabled).add()
            .append(new KeyedCodec<>("Realm-Presence-Tick-Interval-Seconds", Codec.FLOAT),
                    (config, f) -> config.RealmPresenceTickIntervalSeconds = f,
                    config -> config.RealmPresenceTickIntervalSeconds).add()
            .append(new KeyedCodec<>("Realm-Schedule-Tick-Interval-Seconds", Codec.FLOAT),
                    (config, f) -> config.RealmScheduleTickIntervalSeconds = f,
                    config -> config.RealmScheduleTickIntervalSeconds).add()
            .append(new KeyedCodec<>("Description-Realm", Codec.STRING),
                    (config, s) -> config.RealmDesc = s, config -> config.RealmDesc).add()
            .append(new KeyedCodec<>("Schedule-Enabled", Codec.BOOLEAN),
                    (config, bb) -> config.ScheduleEnabled = bb, config -> config.ScheduleEnabled).add()
            .append(new KeyedCodec<>("Schedule-Interval-Min-Minutes", Codec.FLOAT),
                    (config, f) -> config.ScheduleIntervalMinMinutes = f,
                    config -> config.ScheduleIntervalMinMinutes).add()
            .append(new KeyedCodec<>("Schedule-Interval-Max-Minutes", Codec.FLOAT),
                    (config, f) -> config.ScheduleIntervalMaxMinutes = f,
                    config -> config.ScheduleIntervalMaxMinutes).add()
            .append(new KeyedCodec<>("Schedule-Anchor-Min-Radius-Chunks", Codec.INTEGER),
                    (config, integer) -> config.ScheduleAnchorMinRadiusChunks = integer,
                    config -> config.ScheduleAnchorMinRadiusChunks).add()
            .append(new KeyedCodec<>("Schedule-Anchor-Max-Radius-Chunks", Codec.INTEGER),
                    (config, integer) -> config.ScheduleAnchorMaxRadiusChunks = integer,
                    config -> config.ScheduleAnchorMaxRadiusChunks).add()
            .append(new KeyedCodec<>("Max-Concurrent-Per-World", Codec.INTEGER),
                    (config, integer) -> config.MaxConcurrentPerWorld = integer,
                    config -> config.MaxConcurrentPerWorld).add()
            .append(new KeyedCodec<>("Description-Schedule", Codec.STRING),
                    (config, s) -> config.ScheduleDesc = s, config -> config.ScheduleDesc).add()
            .append(new KeyedCodec<>("Fragment-Enabled", Codec.BOOLEAN),
                    (config, bb) -> config.FragmentEnabled = bb, config -> config.FragmentEnabled).add()
            .append(new KeyedCodec<>("Fragment-Restricted-To-Opener-Sect", Codec.BOOLEAN),
                    (config, bb) -> config.FragmentRestrictedToOpenerSect = bb,
                    config -> config.FragmentRestrictedToOpenerSect).add()
            .append(new KeyedCodec<>("Fragment-Kill-Drop-Chance", Codec.FLOAT),
                    (config, f) -> config.FragmentKillDropChance = f, config -> config.FragmentKillDropChance).add()
            .append(new KeyedCodec<>("Description-Fragment", Codec.STRING),
                    (config, s) -> config.FragmentDesc = s, config -> config.FragmentDesc).add()
            .append(new KeyedCodec<>("Radius-Chunks", Codec.INTEGER),
                    (config, integer) -> config.RadiusChunks = integer, config -> config.RadiusChunks).add()
            .append(new KeyedCodec<>("Duration-Minutes", Codec.FLOAT),
                    (config, f) -> config.DurationMinutes = f, config -> config.DurationMinutes).add()
            .append(new KeyedCodec<>("Warning-Seconds", Codec.FLOAT),
                    (config, f) -> config.WarningSeconds = f, config -> config.WarningSeconds).add()
            .append(new KeyedCodec<>("Grace-Seconds", Codec.FLOAT),
                    (config, f) -> config.GraceSeconds = f, config -> config.GraceSeconds).add()
            .append(new KeyedCodec<>("Description-Lifecycle", Codec.STRING),
                    (config, s) -> config.LifecycleDesc = s, config -> config.LifecycleDesc).add()
            .append(new KeyedCodec<>("Min-Entry-Realm", Codec.INTEGER),
                    (config, integer) -> config.MinEntryRealm = integer, config -> config.MinEntryRealm).add()
            .append(new KeyedCodec<>("Visitor-Permissions", Codec.STRING),
                    (config, s) -> config.VisitorPermissions = s, config -> config.VisitorPermissions).add()
            .append(new KeyedCodec<>("Description-Access", Codec.STRING),
                    (config, s) -> config.AccessDesc = s, config -> config.AccessDesc).add()
            .append(new KeyedCodec<>("Qi-Multiplier", Codec.FLOAT),
                    (config, f) -> config.QiMultiplier = f, config -> config.QiMultiplier).add()
            .append(new KeyedCodec<>("Description-Qi", Codec.STRING),
                    (config, s) -> config.QiDesc = s, config -> config.QiDesc).add()
            .append(new KeyedCodec<>("Beast-Count-Min", Codec.INTEGER),
                    (config, integer) -> config.BeastCountMin = integer, config -> config.BeastCountMin).add()
            .append(new KeyedCodec<>("Beast-Count-Max", Codec.INTEGER),
                    (config, integer) -> config.BeastCountMax = integer, config -> config.BeastCountMax).add()
            .append(new KeyedCodec<>("Beast-Min-Species-Realm", Codec.INTEGER),
                    (config, integer) -> config.BeastMinSpeciesRealm = integer,
                    config -> config.BeastMinSpeciesRealm).add()
            .append(new KeyedCodec<>("Description-Beasts", Codec.STRING),
                    (config, s) -> config.BeastsDesc = s, config -> config.BeastsDesc).add()
            .append(new KeyedCodec<>("Manual-Bonus-Drop-Chance", Codec.FLOAT),
                    (config, f) -> config.ManualBonusDropChance = f,
                    config -> config.ManualBonusDropChance).add()
            .append(new KeyedCodec<>("Description-Loot", Codec.STRING),
                    (config, s) -> config.LootDesc = s, config -> config.LootDesc).add()
            .append(new KeyedCodec<>("Announce-Enabled", Codec.BOOLEAN),
                    (config, bb) -> config.AnnounceEnabled = bb, config -> config.AnnounceEnabled).add()
            .append(new KeyedCodec<>("Atmosphere-Weather-Id", Codec.STRING),
                    (config, s) -> config.AtmosphereWeatherId = s, config -> config.AtmosphereWeatherId).add()
            .append(new KeyedCodec<>("Atmosphere-Transition-Seconds", Codec.FLOAT),
                    (config, f) -> config.AtmosphereTransitionSeconds = f,
                    config -> config.AtmosphereTransitionSeconds).add()
            .append(new KeyedCodec<>("Description-Discovery", Codec.STRING),
                    (config, s) -> config.DiscoveryDesc = s, config -> config.DiscoveryDesc).add()
            .append(new KeyedCodec<>("Court-Enabled", Codec.BOOLEAN),
                    (config, bb) -> config.CourtEnabled = bb, config -> config.CourtEnabled).add()
            .append(new KeyedCodec<>("Court-Schedule-Interval-Min-Minutes", Codec.FLOAT),
                    (config, f) -> config.CourtScheduleIntervalMinMinutes = f,
                    config -> config.CourtScheduleIntervalMinMinutes).add()
            .append(new KeyedCodec<>("Court-Schedule-Interval-Max-Minutes", Codec.FLOAT),
                    (config, f) -> config.CourtScheduleIntervalMaxMinutes = f,
                    config -> config.CourtScheduleIntervalMaxMinutes).add()
            .append(new KeyedCodec<>("Court-Max-Concurrent-Per-World", Codec.INTEGER),
                    (config, integer) -> config.CourtMaxConcurrentPerWorld = integer,
                    config -> config.CourtMaxConcurrentPerWorld).add()
            .append(new KeyedCodec<>("Court-Duration-Minutes", Codec.FLOAT),
                    (config, f) -> config.CourtDurationMinutes = f,
                    config -> config.CourtDurationMinutes).add()
            .append(new KeyedCodec<>("Court-Qi-Multiplier", Codec.FLOAT),
                    (config, f) -> config.CourtQiMultiplier = f,
                    config -> config.CourtQiMultiplier).add()
            .append(new KeyedCodec<>("Court-Beast-Min-Species-Realm", Codec.INTEGER),
                    (config, integer) -> config.CourtBeastMinSpeciesRealm = integer,
                    config -> config.CourtBeastMinSpeciesRealm).add()
            .append(new KeyedCodec<>("Court-Manual-Bonus-Drop-Chance", Codec.FLOAT),
                    (config, f) -> config.CourtManualBonusDropChance = f,
                    config -> config.CourtManualBonusDropChance).add()
            .append(new KeyedCodec<>("Court-Atmosphere-Weather-Id", Codec.STRING),
                    (config, s) -> config.CourtAtmosphereWeatherId = s,
                    config -> config.CourtAtmosphereWeatherId).add()
            .append(new KeyedCodec<>("Description-Court", Codec.STRING),
                    (config, s) -> config.CourtDesc = s, config -> config.CourtDesc).add()
            .append(new KeyedCodec<>("Ascension-Reward-Enabled", Codec.BOOLEAN),
                    (config, bb) -> config.AscensionRewardEnabled = bb, config -> config.AscensionRewardEnabled).add()
            .append(new KeyedCodec<>("Ascension-Reward-Fragment-Count", Codec.INTEGER),
                    (config, integer) -> config.AscensionRewardFragmentCount = integer,
                    config -> config.AscensionRewardFragmentCount).add()
            .append(new KeyedCodec<>("Ascension-Reward-Manual-Bonus-Percent", Codec.FLOAT),
                    (config, f) -> config.AscensionRewardManualBonusPercent = f,
                    config -> config.AscensionRewardManualBonusPercent).add()
            .append(new KeyedCodec<>("Description-AscensionReward", Codec.STRING),
                    (config, s) -> config.AscensionRewardDesc = s, config -> config.AscensionRewardDesc).add()
            .build();

    /**
     * Not final, unlike the version default, though nothing in this class assigns it after
     * initialization; ifConfigUpdate compares ConfigName against it.
     */
    private String ConfigNameDefault = "Secret Realm Config";
    /**
     * Replaced by the decoded ConfigName key; ifConfigUpdate puts the default back unless the text
     * matches it ignoring case, so "secret realm config" would be kept as typed.
     */
    private String ConfigName = ConfigNameDefault;

    /**
     * Version this code expects; ifConfigUpdate raises a lower decoded value to it, so a stored 0
     * becomes 1 while a stored 2 stays 2.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Master switch that Description-Realm places over the schedule and fragment routes; nothing
     * in this class links it to the other toggles.
     */
    private boolean RealmEnabled = true;

    /**
     * Seconds between runs of the faster of the two background checks named in Description-Realm;
     * lowering it tightens timing at the cost of running the check more often.
     */
    private float RealmPresenceTickIntervalSeconds = 2.0f;

    /**
     * Seconds between schedule checks; at 30.0 there are 240 checks inside the shortest 120-minute
     * ordinary interval (120 × 60 / 30).
     */
    private float RealmScheduleTickIntervalSeconds = 30.0f;

    /**
     * Text only, with no getter; written under Description-Realm and put back by ifConfigUpdate,
     * so an edited copy in the file does not last.
     */
    private String RealmDescDefault = "Realm-Enabled is the master toggle for Secret Realms. A realm is a chunk-anchored, TIMED site: it opens (by schedule or from a map fragment), stays open for Duration-Minutes, then seals itself. While open it multiplies Spirit Vein Qi, hosts rarer spirit beasts, and is marked on the world map and announced server-wide. Realm-Presence-Tick-Interval-Seconds and Realm-Schedule-Tick-Interval-Seconds are the two background checks driving all of this - lower them for tighter timing at the cost of more frequent checks.";
    private String RealmDesc = RealmDescDefault;

    /**
     * Governs the ordinary schedule; the Court tier has its own CourtEnabled switch and Court-*
     * interval fields.
     */
    private boolean ScheduleEnabled = true;

    /**
     * Lower bound, in minutes, of the band from which Description-Schedule says a random gap
     * between scheduled openings is drawn; 120 to 240 is every two to four hours.
     */
    private float ScheduleIntervalMinMinutes = 120.0f;

    /**
     * Upper bound of that band; the setter does not check it against the minimum, so the two can
     * be stored in either order.
     */
    private float ScheduleIntervalMaxMinutes = 240.0f;

    /**
     * Nearest distance, in chunks, between a scheduled anchor and the random online player it is
     * placed around.
     */
    private int ScheduleAnchorMinRadiusChunks = 8;

    /**
     * Farthest distance for that anchor; with 8 and 24, a site lands between 8 and 24 chunks from
     * the chosen player.
     */
    private int ScheduleAnchorMaxRadiusChunks = 24;

    /**
     * Cap on ordinary realms open at once in one world; at 1, Description-Schedule says a world
     * that already has one open skips its roll.
     */
    private int MaxConcurrentPerWorld = 1;

    private String ScheduleDescDefault = "Schedule-Enabled lets the heavens open a realm on their own. Roughly every Schedule-Interval-Min..Max-Minutes (a random point in that band, so it never feels metronomic) each world with at least one online player and fewer than Max-Concurrent-Per-World realms already open rolls a new site: anchored Schedule-Anchor-Min..Max-Radius-Chunks from a random online player in that world, retried a few times if the roll lands on ground a sect or a warded claim already holds. There is no reliable 'centre of the world' to anchor to instead, so a random present player stands in for one.";
    private String ScheduleDesc = ScheduleDescDefault;

    /**
     * Lets a Realm Map Fragment item open a realm at the user's chunk; Description-Court says the
     * Court tier never opens this way.
     */
    private boolean FragmentEnabled = true;

    /**
     * False admits any visitor who meets Min-Entry-Realm to a fragment-opened realm; true narrows
     * entry to the opener's sect.
     */
    private boolean FragmentRestrictedToOpenerSect = false;

    /**
     * Chance per creature kill of a fragment drop, as a fraction: 0.003 is 0.3%, about one
     * fragment per 333 kills on average (1 / 0.003).
     */
    private float FragmentKillDropChance = 0.003f;

    /**
     * Text only, with no getter; ifConfigUpdate restores it like the other descriptions.
     */
    private String FragmentDescDefault = "Fragment-Enabled lets a Cultivation_RealmMapFragment item (found from creature kills at Fragment-Kill-Drop-Chance, or handed out by a server) open a realm anchored to the chunk the user stands in when they use it - refused if that ground is already claimed or warded, or if the user's own realm has not reached Min-Entry-Realm (using a fragment to open a realm you would immediately be turned away from is refused up front). Fragment-Restricted-To-Opener-Sect, if true, limits entry to the opener's own sect instead of everyone - off by default, since a found realm is meant to be a shared discovery.";
    private String FragmentDesc = FragmentDescDefault;

    /**
     * Chebyshev radius, in chunks, around the anchor chunk: with 3, a chunk is inside when both
     * its x and z offsets are at most 3, giving a 7 by 7 square of 49 chunks.
     */
    private int RadiusChunks = 3;

    /**
     * Minutes a realm stays open, whichever route opened it; 45 is 2700 seconds.
     */
    private float DurationMinutes = 45.0f;

    /**
     * Seconds before closing when visitors still inside get the single sealing notice; with 45
     * minutes and 60 seconds, the notice comes at the 44-minute mark.
     */
    private float WarningSeconds = 60.0f;

    /**
     * Seconds after closing during which stragglers are walked to the boundary instead of being
     * teleported; per Description-Lifecycle, the realm's benefits stop at the close, not at the
     * end of this window.
     */
    private float GraceSeconds = 30.0f;

    /**
     * Explains the four lifecycle values above; restored by ifConfigUpdate and has no getter.
     */
    private String LifecycleDescDefault = "Radius-Chunks is the realm's square (Chebyshev) footprint. Duration-Minutes is how long it stays open once it opens, by either route. Warning-Seconds before closing, anyone still inside is told once that the realm is beginning to seal. At the close, its benefits (elevated Qi, land protection, the entry gate) switch off immediately, but nobody is thrown out on the spot - see Grace-Seconds: for that long afterward, stragglers are gently walked out to the boundary rather than teleported the instant the timer runs out, which would punish someone for a fight or a slow client rather than for anything they chose.";
    private String LifecycleDesc = LifecycleDescDefault;

    /**
     * Cultivation realm a visitor must have reached to enter; anyone below 2 is turned back with a
     * message, and Description-Fragment says fragment use is refused to the same players.
     */
    private int MinEntryRealm = 2;

    /**
     * Comma-separated LandAction names that every visitor may perform; by Description-Access, this
     * default allows interact and entities and so refuses break, place and containers, while 'all'
     * opens everything and a blank value forbids everything. ifConfigUpdate does not reset it, so
     * a server's edit stays.
     */
    private String VisitorPermissions = "interact,entities";

    /**
     * Access text; restored by ifConfigUpdate.
     */
    private String AccessDescDefault = "Min-Entry-Realm is the realm floor a cultivator must have reached to set foot inside at all - anyone under it who wanders in is turned back with a message rather than harmed. Visitor-Permissions (see LandAction: break, place, containers, interact, entities) is what EVERY visitor may do inside - there is no owner or member tier, since nobody owns a realm; 'all' opens it completely, blank forbids everything but standing there. cultivation.land.bypass and the admin bypass both skip this exactly as they skip every other land claim.";
    private String AccessDesc = AccessDescDefault;

    /**
     * Factor applied to the Qi drawn per tick inside an open realm, stacking with other modifiers:
     * at 1.75, a 10-Qi tick becomes 17.5.
     */
    private float QiMultiplier = 1.75f;

    /**
     * Qi text; restored by ifConfigUpdate.
     */
    private String QiDescDefault = "Qi-Multiplier is how much better meditating inside an open realm is than the same ground outside one - it multiplies the amount drawn per tick, stacking with the vein's own tier, formations, dwellings, sect halls and every other Qi modifier rather than replacing any of them. This is the whole reason a realm is 'genuinely better ground', not merely different ground.";
    private String QiDesc = QiDescDefault;

    /**
     * Fewest beasts placed when a realm is stocked, which Description-Beasts says happens once, on
     * the first eligible cultivator found inside.
     */
    private int BeastCountMin = 4;

    /**
     * Most beasts placed at that stocking; the setter allows a value below BeastCountMin.
     */
    private int BeastCountMax = 7;

    /**
     * Lowest MinRealm a Beast-Species entry may have to be drawn for an ordinary realm; the Court
     * uses CourtBeastMinSpeciesRealm, 4, instead.
     */
    private int BeastMinSpeciesRealm = 2;

    /**
     * Beast text; restored by ifConfigUpdate.
     */
    private String BeastsDescDefault = "A realm's wild population is stocked once, the first time any eligible cultivator is detected inside an un-stocked open site: Beast-Count-Min..Max creatures, drawn from Beast-Species entries whose own MinRealm is at least Beast-Min-Species-Realm - the same roster Spirit Beast taming already uses, filtered to its rarer/stronger half so a realm's game is worth the trip. They are ordinary wild NPCs (tameable exactly like any other wild beast) and are NOT despawned when the realm closes - the barrier ends, the creatures it drew stay.";
    private String BeastsDesc = BeastsDescDefault;

    /**
     * Extra per-kill chance of a manual drop for kills inside an open realm, rolled on top of the
     * normal table: 0.05 is 5%, one in twenty.
     */
    private float ManualBonusDropChance = 0.05f;

    /**
     * Loot text; restored by ifConfigUpdate.
     */
    private String LootDescDefault = "Manual-Bonus-Drop-Chance is an EXTRA roll (on top of whatever the ordinary manual drop table already pays) for a creature kill landed while standing inside an open realm - the manuals that justify making the trip. Fragment-Kill-Drop-Chance (above, under Description-Fragment) is the other half of the loot loop: a fragment found anywhere can open the next realm.";
    private String LootDesc = LootDescDefault;

    /**
     * Controls the server-wide message and world-map marker raised when a realm opens.
     */
    private boolean AnnounceEnabled = true;

    /**
     * Weather asset id applied as a per-player sky override while a visitor is inside; this class
     * does not check that the id exists.
     */
    private String AtmosphereWeatherId = "Cultivation_SecretRealm";

    /**
     * Seconds the sky takes to blend in each direction, both when the override is applied and when
     * it is removed.
     */
    private float AtmosphereTransitionSeconds = 3.0f;

    /**
     * Discovery text; restored by ifConfigUpdate.
     */
    private String DiscoveryDescDefault = "Announce-Enabled broadcasts a server-wide message (and raises a world-map marker for as long as it stays open) whenever a realm opens, by either route - a realm is meant to be found, not stumbled into by luck alone. Atmosphere-Weather-Id is the Weather asset pushed as a PER-PLAYER sky override (see SecretRealmPresenceSystem) to every visitor inside, restored the moment they leave or it closes; Atmosphere-Transition-Seconds is how long that blend takes each way.";
    private String DiscoveryDesc = DiscoveryDescDefault;

    /**
     * Switch for the Immortal Court tier, which Description-Court says opens only on its own
     * schedule and admits only those who have completed Ascension.
     */
    private boolean CourtEnabled = true;

    /**
     * Lower bound of the Court gap band in minutes: 480 to 960 is eight to sixteen hours, four
     * times the ordinary 120 to 240.
     */
    private float CourtScheduleIntervalMinMinutes = 480.0f;

    /**
     * Upper bound of the Court band; like the ordinary pair, it is not checked against its
     * minimum.
     */
    private float CourtScheduleIntervalMaxMinutes = 960.0f;

    /**
     * Cap on Court sites open at once per world, held in its own field separate from
     * MaxConcurrentPerWorld.
     */
    private int CourtMaxConcurrentPerWorld = 1;

    /**
     * 30 minutes, shorter than the ordinary 45; Warning-Seconds applies unchanged, so the sealing
     * notice comes at the 29-minute mark.
     */
    private float CourtDurationMinutes = 30.0f;

    /**
     * 3.5 is twice the ordinary 1.75, so a 10-Qi tick becomes 35 inside a Court.
     */
    private float CourtQiMultiplier = 3.5f;

    /**
     * Species floor for Court stocking: 4, against the ordinary 2.
     */
    private int CourtBeastMinSpeciesRealm = 4;

    /**
     * 0.15 is 15%, three times the ordinary 5%; Description-Court says it is paid instead of the
     * ordinary chance, not in addition to it.
     */
    private float CourtManualBonusDropChance = 0.15f;

    /**
     * Separate weather id, so the Court sky differs from the ordinary realm's.
     */
    private String CourtAtmosphereWeatherId = "Cultivation_ImmortalCourt";

    /**
     * Court text; restored by ifConfigUpdate.
     */
    private String CourtDescDefault = "Court-Enabled lets the ascension-gated Immortal Court (仙廷) tier open at all - a far rarer (Court-Schedule-Interval-Min..Max-Minutes), harder, shorter-lived (Court-Duration-Minutes) Secret Realm entered only by a cultivator who has completed Ascension at least once (see AscensionComponent) rather than by any realm floor - never opened from a Realm Map Fragment or a bare admin /cultivation realms open, only the heavens' own separate, rarer schedule. It stacks Court-Qi-Multiplier the same way the ordinary realm's own multiplier does, stocks only Beast-Species entries at or above Court-Beast-Min-Species-Realm, pays Court-Manual-Bonus-Drop-Chance instead of the ordinary tier's, and pushes Court-Atmosphere-Weather-Id (a DIFFERENT sky to the ordinary realm's violet) - see docs/handoff/immortal-court.md. It otherwise seals exactly like any realm: the same Warning-Seconds and Grace-Seconds, the same walk-to-boundary escort, the same Radius-Chunks footprint.";
    private String CourtDesc = CourtDescDefault;

    /**
     * Gates both Ascension rewards below; Description-AscensionReward adds that the fragment grant
     * is also off when Realm-Enabled is off.
     */
    private boolean AscensionRewardEnabled = true;

    /**
     * Fragments handed over outright, with no roll, when Ascension completes; 1 by default.
     */
    private int AscensionRewardFragmentCount = 1;

    /**
     * Described as a percentage increase, not a flat addition, to a realm kill's manual chance for
     * anyone who has completed Ascension: under that reading, 25 turns 0.05 into 0.0625 and the
     * Court's 0.15 into 0.1875.
     */
    private float AscensionRewardManualBonusPercent = 25.0f;

    /**
     * Ascension reward text; restored by ifConfigUpdate.
     */
    private String AscensionRewardDescDefault = "Ascension-Reward-Enabled gates both rewards below - what completing Ascension (either ending) grants beyond the realm/stage reset itself and the standing Qi-gain/ritual-ease bonus (see BreakthroughConfig's own Ascension-Prestige-* keys). Ascension-Reward-Fragment-Count is a GUARANTEED (not rolled) handful of Realm Map Fragments handed over the moment Ascension completes - also off if Realm-Enabled itself is off, since a fragment is meaningless without realms. Ascension-Reward-Manual-Bonus-Percent is a standing PERCENTAGE increase (not a flat add) to a realm kill's manual-drop chance, ordinary tier or Court alike, for anyone who has ever completed Ascension - a permanent edge to realm-hunting that keeps paying off long after the ritual itself is over.";
    private String AscensionRewardDesc = AscensionRewardDescDefault;

    /**
     * Receives whatever the blank-named " " key decodes to, but the codec's getter writes a
     * literal single space rather than this field, so the saved value is always " ".
     */
    private String Space = " ";

    /**
     * Empty because every field already holds its default from its initializer; the codec's
     * SecretRealmConfig::new factory starts from this state.
     */
    public SecretRealmConfig() {
    }

    /**
     * Normalizes after loading: it puts back the config name, raises a stale version and restores
     * each of the eleven Description-* texts, returning true if any of them changed. Tuning values
     * such as intervals, chances and VisitorPermissions are never touched here.
     */
    public boolean ifConfigUpdate() {
        // Set by any branch that rewrites a field and never cleared, so a single change among the
        // thirteen checks is enough to return true.
        boolean configUpdated = false;

        // Because equalsIgnoreCase is used, a name that differs only in letter case counts as
        // unchanged and is kept as typed.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // Only a lower stored version is raised; a higher one is left alone and does not set the
        // flag.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // Every description block follows this pattern: text that does not match the default
        // ignoring case is replaced, so file edits to these keys do not survive this call.
        if (!RealmDesc.equalsIgnoreCase(RealmDescDefault)) {
            configUpdated = true;
            RealmDesc = RealmDescDefault;
        }

        if (!ScheduleDesc.equalsIgnoreCase(ScheduleDescDefault)) {
            configUpdated = true;
            ScheduleDesc = ScheduleDescDefault;
        }

        if (!FragmentDesc.equalsIgnoreCase(FragmentDescDefault)) {
            configUpdated = true;
            FragmentDesc = FragmentDescDefault;
        }

        if (!LifecycleDesc.equalsIgnoreCase(LifecycleDescDefault)) {
            configUpdated = true;
            LifecycleDesc = LifecycleDescDefault;
        }

        if (!AccessDesc.equalsIgnoreCase(AccessDescDefault)) {
            configUpdated = true;
            AccessDesc = AccessDescDefault;
        }

        if (!QiDesc.equalsIgnoreCase(QiDescDefault)) {
            configUpdated = true;
            QiDesc = QiDescDefault;
        }

        if (!BeastsDesc.equalsIgnoreCase(BeastsDescDefault)) {
            configUpdated = true;
            BeastsDesc = BeastsDescDefault;
        }

        if (!LootDesc.equalsIgnoreCase(LootDescDefault)) {
            configUpdated = true;
            LootDesc = LootDescDefault;
        }

        if (!DiscoveryDesc.equalsIgnoreCase(DiscoveryDescDefault)) {
            configUpdated = true;
            DiscoveryDesc = DiscoveryDescDefault;
        }

        // The Court and Ascension reward texts are checked the same way, which completes all
        // eleven Description-* keys listed in the codec.
        if (!CourtDesc.equalsIgnoreCase(CourtDescDefault)) {
            configUpdated = true;
            CourtDesc = CourtDescDefault;
        }

        if (!AscensionRewardDesc.equalsIgnoreCase(AscensionRewardDescDefault)) {
            configUpdated = true;
            AscensionRewardDesc = AscensionRewardDescDefault;
        }

        // True means at least one field now differs from what was decoded.
        return configUpdated;
    }

    /**
     * Returns the field as is; nothing in this class combines it with ScheduleEnabled,
     * FragmentEnabled or CourtEnabled.
     */
    public boolean isRealmEnabled() {
        return RealmEnabled;
    }

    /**
     * Changes only the value in memory; it reaches a file only when this object is written through
     * CODEC.
     */
    public void setRealmEnabled(boolean value) {
        RealmEnabled = value;
    }

    public float getRealmPresenceTickIntervalSeconds() {
        return RealmPresenceTickIntervalSeconds;
    }

    public void setRealmPresenceTickIntervalSeconds(float value) {
        RealmPresenceTickIntervalSeconds = value;
    }

    public float getRealmScheduleTickIntervalSeconds() {
        return RealmScheduleTickIntervalSeconds;
    }

    public void setRealmScheduleTickIntervalSeconds(float value) {
        RealmScheduleTickIntervalSeconds = value;
    }

    public boolean isScheduleEnabled() {
        return ScheduleEnabled;
    }

    public void setScheduleEnabled(boolean value) {
        ScheduleEnabled = value;
    }

    public float getScheduleIntervalMinMinutes() {
        return ScheduleIntervalMinMinutes;
    }

    /**
     * Stored as given; no check keeps it at or below ScheduleIntervalMaxMinutes.
     */
    public void setScheduleIntervalMinMinutes(float value) {
        ScheduleIntervalMinMinutes = value;
    }

    public float getScheduleIntervalMaxMinutes() {
        return ScheduleIntervalMaxMinutes;
    }

    public void setScheduleIntervalMaxMinutes(float value) {
        ScheduleIntervalMaxMinutes = value;
    }

    public int getScheduleAnchorMinRadiusChunks() {
        return ScheduleAnchorMinRadiusChunks;
    }

    /**
     * Stored as given; no check keeps it at or below ScheduleAnchorMaxRadiusChunks.
     */
    public void setScheduleAnchorMinRadiusChunks(int value) {
        ScheduleAnchorMinRadiusChunks = value;
    }

    public int getScheduleAnchorMaxRadiusChunks() {
        return ScheduleAnchorMaxRadiusChunks;
    }

    public void setScheduleAnchorMaxRadiusChunks(int value) {
        ScheduleAnchorMaxRadiusChunks = value;
    }

    public int getMaxConcurrentPerWorld() {
        return MaxConcurrentPerWorld;
    }

    public void setMaxConcurrentPerWorld(int value) {
        MaxConcurrentPerWorld = value;
    }

    public boolean isFragmentEnabled() {
        return FragmentEnabled;
    }

    public void setFragmentEnabled(boolean value) {
        FragmentEnabled = value;
    }

    public boolean isFragmentRestrictedToOpenerSect() {
        return FragmentRestrictedToOpenerSect;
    }

    public void setFragmentRestrictedToOpenerSect(boolean value) {
        FragmentRestrictedToOpenerSect = value;
    }

    public float getFragmentKillDropChance() {
        return FragmentKillDropChance;
    }

    public void setFragmentKillDropChance(float value) {
        FragmentKillDropChance = value;
    }

    public int getRadiusChunks() {
        return RadiusChunks;
    }

    /**
     * Accepts any int; at 0, the Chebyshev footprint is the anchor chunk alone.
     */
    public void setRadiusChunks(int value) {
        RadiusChunks = value;
    }

    public float getDurationMinutes() {
        return DurationMinutes;
    }

    public void setDurationMinutes(float value) {
        DurationMinutes = value;
    }

    public float getWarningSeconds() {
        return WarningSeconds;
    }

    public void setWarningSeconds(float value) {
        WarningSeconds = value;
    }

    public float getGraceSeconds() {
        return GraceSeconds;
    }

    public void setGraceSeconds(float value) {
        GraceSeconds = value;
    }

    public int getMinEntryRealm() {
        return MinEntryRealm;
    }

    public void setMinEntryRealm(int value) {
        MinEntryRealm = value;
    }

    public String getVisitorPermissions() {
        return VisitorPermissions;
    }

    /**
     * Takes the raw comma-separated string; this class neither splits it nor validates the
     * LandAction names.
     */
    public void setVisitorPermissions(String value) {
        VisitorPermissions = value;
    }

    public float getQiMultiplier() {
        return QiMultiplier;
    }

    public void setQiMultiplier(float value) {
        QiMultiplier = value;
    }

    public int getBeastCountMin() {
        return BeastCountMin;
    }

    /**
     * Stored as given; no check keeps it at or below BeastCountMax.
     */
    public void setBeastCountMin(int value) {
        BeastCountMin = value;
    }

    public int getBeastCountMax() {
        return BeastCountMax;
    }

    public void setBeastCountMax(int value) {
        BeastCountMax = value;
    }

    public int getBeastMinSpeciesRealm() {
        return BeastMinSpeciesRealm;
    }

    public void setBeastMinSpeciesRealm(int value) {
        BeastMinSpeciesRealm = value;
    }

    public float getManualBonusDropChance() {
        return ManualBonusDropChance;
    }

    public void setManualBonusDropChance(float value) {
        ManualBonusDropChance = value;
    }

    public boolean isAnnounceEnabled() {
        return AnnounceEnabled;
    }

    public void setAnnounceEnabled(boolean value) {
        AnnounceEnabled = value;
    }

    public String getAtmosphereWeatherId() {
        return AtmosphereWeatherId;
    }

    public void setAtmosphereWeatherId(String value) {
        AtmosphereWeatherId = value;
    }

    public float getAtmosphereTransitionSeconds() {
        return AtmosphereTransitionSeconds;
    }

    public void setAtmosphereTransitionSeconds(float value) {
        AtmosphereTransitionSeconds = value;
    }

    public boolean isCourtEnabled() {
        return CourtEnabled;
    }

    public void setCourtEnabled(boolean value) {
        CourtEnabled = value;
    }

    public float getCourtScheduleIntervalMinMinutes() {
        return CourtScheduleIntervalMinMinutes;
    }

    public void setCourtScheduleIntervalMinMinutes(float value) {
        CourtScheduleIntervalMinMinutes = value;
    }

    public float getCourtScheduleIntervalMaxMinutes() {
        return CourtScheduleIntervalMaxMinutes;
    }

    public void setCourtScheduleIntervalMaxMinutes(float value) {
        CourtScheduleIntervalMaxMinutes = value;
    }

    public int getCourtMaxConcurrentPerWorld() {
        return CourtMaxConcurrentPerWorld;
    }

    public void setCourtMaxConcurrentPerWorld(int value) {
        CourtMaxConcurrentPerWorld = value;
    }

    public float getCourtDurationMinutes() {
        return CourtDurationMinutes;
    }

    public void setCourtDurationMinutes(float value) {
        CourtDurationMinutes = value;
    }

    public float getCourtQiMultiplier() {
        return CourtQiMultiplier;
    }

    public void setCourtQiMultiplier(float value) {
        CourtQiMultiplier = value;
    }

    public int getCourtBeastMinSpeciesRealm() {
        return CourtBeastMinSpeciesRealm;
    }

    public void setCourtBeastMinSpeciesRealm(int value) {
        CourtBeastMinSpeciesRealm = value;
    }

    public float getCourtManualBonusDropChance() {
        return CourtManualBonusDropChance;
    }

    public void setCourtManualBonusDropChance(float value) {
        CourtManualBonusDropChance = value;
    }

    public String getCourtAtmosphereWeatherId() {
        return CourtAtmosphereWeatherId;
    }

    public void setCourtAtmosphereWeatherId(String value) {
        CourtAtmosphereWeatherId = value;
    }

    public boolean isAscensionRewardEnabled() {
        return AscensionRewardEnabled;
    }

    public void setAscensionRewardEnabled(boolean value) {
        AscensionRewardEnabled = value;
    }

    public int getAscensionRewardFragmentCount() {
        return AscensionRewardFragmentCount;
    }

    public void setAscensionRewardFragmentCount(int value) {
        AscensionRewardFragmentCount = value;
    }

    /**
     * Returns a percentage such as 25.0, not a fraction such as 0.25, matching the Percent in its
     * key.
     */
    public float getAscensionRewardManualBonusPercent() {
        return AscensionRewardManualBonusPercent;
    }

    public void setAscensionRewardManualBonusPercent(float value) {
        AscensionRewardManualBonusPercent = value;
    }
}
