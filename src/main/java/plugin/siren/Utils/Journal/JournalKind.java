/*
 * Holds the registry of journal entry kinds, each pairing an id string with a translation key, and
 * offers lookup by id and iteration in registration order. The public String constants are the ids
 * that event hooks pass when recording. The static block registers each one with KEY plus a
 * matching suffix when the class initializes. Lookups return null for ids that were never
 * registered.
 */
package plugin.siren.Utils.Journal;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Catalog of kinds the cultivator journal can record.
 *
 * <p>Each kind is just an id + a translation key for its localized format
 * string. The actual stored params live in {@link JournalEntry}.
 *
 * <p>Kept as a tiny class (not an enum) so additional kinds can be registered
 * through {@link JournalManager#registerKind}.
 */
public final class JournalKind {

    /**
     * A LinkedHashMap keeps insertion order, so all() yields the built-in kinds in static-block
     * order, followed by any later registrations. It must be declared above the static block,
     * because static initializers run in textual order and register would otherwise see a null
     * map.
     */
    private static final Map<String, JournalKind> REGISTRY = new LinkedHashMap<>();
    private static final String KEY = "server.customUI.cultivation.codex.journal.entry.";

    /**
     * These ids are compile-time constants, so code that only reads them does not by itself
     * trigger the static block below.
     */
    public static final String DAO_CHOSEN = "cultivation:daoChosen";
    public static final String PERSONAL_DAO_MANIFEST = "cultivation:personalDaoManifest";
    public static final String OATH_SWORN = "cultivation:oathSworn";
    public static final String OATH_BREACH = "cultivation:oathBreach";
    public static final String SECT_JOIN = "cultivation:sectJoin";
    public static final String SECT_CREATE = "cultivation:sectCreate";
    public static final String BREAKTHROUGH = "cultivation:breakthrough";
    public static final String ADVANCEMENT_PEAK = "cultivation:advancementPeak";
    public static final String TRIBULATION_SURVIVED = "cultivation:tribulationSurvived";
    public static final String HEART_DEVIL_SURVIVED = "cultivation:heartDevilSurvived";
    public static final String QI_DEVIATION_DEMOTED = "cultivation:qiDeviationDemoted";
    public static final String ASCENSION = "cultivation:ascension";
    public static final String ASCENSION_PRESTIGE = "cultivation:ascensionPrestige";
    public static final String ASCENSION_FAILED = "cultivation:ascensionFailed";
    public static final String TECHNIQUE_LEARN = "cultivation:techniqueLearn";
    public static final String TECHNIQUE_MASTERY_MAX = "cultivation:techniqueMasteryMax";
    public static final String BEAST_BIND = "cultivation:beastBind";
    public static final String BEAST_EVOLVE_SUCCESS = "cultivation:beastEvolveSuccess";
    public static final String BEAST_EVOLVE_FAIL = "cultivation:beastEvolveFail";
    public static final String DWELLING_CLAIM = "cultivation:dwellingClaim";
    public static final String DWELLING_MOVE = "cultivation:dwellingMove";
    public static final String MERIDIAN_INJURY = "cultivation:meridianInjury";
    public static final String MERIDIAN_CURE = "cultivation:meridianCure";

    private final String id;
    private final String translationKey;

    private JournalKind(@Nonnull String id, @Nonnull String translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }

    @Nonnull
    static JournalKind register(@Nonnull String id, @Nonnull String translationKey) {
        // computeIfAbsent makes registration first-wins: registering an existing id returns the
        // stored instance and discards the new translation key, so a second register(DAO_CHOSEN,
        // other) still keeps the key ending in daoChosen.
        return REGISTRY.computeIfAbsent(id, key -> new JournalKind(id, translationKey));
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }

    @Nullable
    public static JournalKind get(@Nullable String id) {
        // Both null and unknown ids return null rather than throwing.
        return id == null ? null : REGISTRY.get(id);
    }

    @Nonnull
    public static Collection<JournalKind> all() {
        // Returns the map's live values view, so kinds registered later also appear in it.
        return REGISTRY.values();
    }

    static {
        register(DAO_CHOSEN, KEY + "daoChosen");
        register(PERSONAL_DAO_MANIFEST, KEY + "personalDaoManifest");
        register(OATH_SWORN, KEY + "oathSworn");
        register(OATH_BREACH, KEY + "oathBreach");
        register(SECT_JOIN, KEY + "sectJoin");
        register(SECT_CREATE, KEY + "sectCreate");
        register(BREAKTHROUGH, KEY + "breakthrough");
        register(ADVANCEMENT_PEAK, KEY + "advancementPeak");
        register(TRIBULATION_SURVIVED, KEY + "tribulationSurvived");
        register(HEART_DEVIL_SURVIVED, KEY + "heartDevilSurvived");
        register(QI_DEVIATION_DEMOTED, KEY + "qiDeviationDemoted");
        register(ASCENSION, KEY + "ascension");
        register(ASCENSION_PRESTIGE, KEY + "ascensionPrestige");
        register(ASCENSION_FAILED, KEY + "ascensionFailed");
        register(TECHNIQUE_LEARN, KEY + "techniqueLearn");
        register(TECHNIQUE_MASTERY_MAX, KEY + "techniqueMasteryMax");
        register(BEAST_BIND, KEY + "beastBind");
        register(BEAST_EVOLVE_SUCCESS, KEY + "beastEvolveSuccess");
        register(BEAST_EVOLVE_FAIL, KEY + "beastEvolveFail");
        register(DWELLING_CLAIM, KEY + "dwellingClaim");
        register(DWELLING_MOVE, KEY + "dwellingMove");
        register(MERIDIAN_INJURY, KEY + "meridianInjury");
        register(MERIDIAN_CURE, KEY + "meridianCure");
    }
}
