/*
 * Keeps the cultivation-manual settings and reads and writes all of them through one BuilderCodec.
 * These are the on/off and consume-on-read switches, three drop chances, a role-id string and a
 * weighted table of manual entries. The codec creates each instance with ManualConfig::new, so the
 * field initialisers below are what an instance holds before any decoded value is set.
 * ifConfigUpdate restores the header and description fields. The getters for the role string and
 * the table guard against null, so callers always receive a usable value.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class ManualConfig {
    /**
     * Manuals is encoded as an array of ManualEntry objects through ArrayCodec.ofBuilderCodec. Its
     * setter assigns the decoded array outright, so a table read from a document replaces the
     * whole default pool rather than merging with it. As in LeaderboardConfig, the " " key always
     * encodes a single space and serves only as a spacer.
     */
    public static final BuilderCodec<ManualConfig> CODEC = BuilderCodec.builder(ManualConfig.class, ManualConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName)
            .add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion)
            .add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ")
            .add()
            .append(new KeyedCodec<>("Manuals-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.ManualsEnabled = value,
                    config -> config.ManualsEnabled)
            .add()
            .append(new KeyedCodec<>("Manual-Consumed-On-Use", Codec.BOOLEAN),
                    (config, value) -> config.ManualConsumedOnUse = value,
                    config -> config.ManualConsumedOnUse)
            .add()

                // Drop rates
            .append(new KeyedCodec<>("Manual-Tribulation-Drop-Chance", Codec.FLOAT),
                    (config, value) -> config.ManualTribulationDropChance = value,
                    config -> config.ManualTribulationDropChance)
            .add()
            .append(new KeyedCodec<>("Manual-Demonic-Cultivator-Drop-Chance", Codec.FLOAT),
                    (config, value) -> config.ManualDemonicCultivatorDropChance = value,
                    config -> config.ManualDemonicCultivatorDropChance)
            .add()
            .append(new KeyedCodec<>("Manual-Demonic-Cultivator-Npc-Roles", Codec.STRING),
                    (config, value) -> config.ManualDemonicCultivatorNpcRoles = value,
                    config -> config.ManualDemonicCultivatorNpcRoles)
            .add()
            .append(new KeyedCodec<>("Manual-Player-Kill-Drop-Chance", Codec.FLOAT),
                    (config, value) -> config.ManualPlayerKillDropChance = value,
                    config -> config.ManualPlayerKillDropChance)
            .add()

                // Manual pool
            .append(new KeyedCodec<>("Manuals", ArrayCodec.ofBuilderCodec(ManualEntry.CODEC, ManualEntry[]::new)),
                    (config, value) -> config.Manuals = value,
                    config -> config.Manuals)
            .add()
            .append(new KeyedCodec<>("Description-Manuals", Codec.STRING),
                    (config, value) -> config.ManualsDesc = value,
                    config -> config.ManualsDesc)
            .add()
            .build();

    private String ConfigNameDefault = "Manual Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * ifConfigUpdate raises any lower stored version to this one. For example, a document saved
     * with version 1 is set to 2 and reported as updated, while a stored 3 is left untouched.
     */
    private final int ConfigVersionDefault = 2;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * These two switches are the only settings here with setters, so they are the only ones
     * changeable at runtime through this class; the drop chances, role string and table have
     * getters only.
     */
    private boolean ManualsEnabled = true;
    private boolean ManualConsumedOnUse = true;

    // ── Drop rates ──
    private float ManualTribulationDropChance = 0.04f;
    /**
     * According to the description text, the tribulation chance is rolled once per strike endured.
     * At 0.04, a tribulation with several strikes therefore gives several separate chances, while
     * a demonic cultivator kill rolls its 0.12 once.
     */
    private float ManualDemonicCultivatorDropChance = 0.12f;
    // NPC role ids that count as "demonic cultivator" kills
    private String ManualDemonicCultivatorNpcRoles = "";
    // A deliberately tiny chance to shake loose one manual for an art the
    // victim themselves knew.
    private float ManualPlayerKillDropChance = 0.02f;

    /**
     * Every entry fills either the second or the third string argument, never both. The first five
     * put an id such as VITALITY_1 in the third, the rest put a technique id in the second, and
     * the tattered entry puts "*" there. Weights are not probabilities and do not sum to one. The
     * tattered entry's 2.5 is the largest in the table, and the description states that a weight
     * of 0 means an entry never drops on its own.
     */
    private ManualEntry[] Manuals = {
            // ── Skill-node manuals ──
            new ManualEntry("Cultivation_Manual_IronSinew", "", "VITALITY_1", 1.0f),
            new ManualEntry("Cultivation_Manual_HiddenEdge", "", "MIGHT_1", 1.0f),
            new ManualEntry("Cultivation_Manual_ClearSpring", "", "INSIGHT_1", 1.0f),
            new ManualEntry("Cultivation_Manual_UnmovingMountain", "", "WARDING_1", 0.6f),
            new ManualEntry("Cultivation_Manual_WindchaserStride", "", "SWIFTNESS_1", 0.6f),

            // ── Boosted drop rate ──
            new ManualEntry("Cultivation_Manual_OneStep", "one_step_thousand_li", "", 1.0f),
            new ManualEntry("Cultivation_Manual_CloudStep", "cloud_step", "", 1.0f),

            new ManualEntry("Cultivation_Manual_HealingPulse", "healing_pulse", "", 1.0f),
            new ManualEntry("Cultivation_Manual_QiInfusion", "qi_infusion", "", 1.0f),

            // ── Normal drop rate ──
            new ManualEntry("Cultivation_Manual_SwordQiSlash", "sword_qi_slash", "", 0.8f),
            new ManualEntry("Cultivation_Manual_IronBody", "iron_body", "", 0.8f),
            new ManualEntry("Cultivation_Manual_QiBarrier", "qi_barrier", "", 0.8f),

            // ── Rare drop rate ──
            new ManualEntry("Cultivation_Manual_SwordFlying", "sword_flying", "", 0.35f),
            new ManualEntry("Cultivation_Manual_ThunderPalm", "nine_heavens_thunder_palm", "", 0.2f),
            new ManualEntry("Cultivation_Manual_MyriadSwords", "myriad_swords", "", 0.3f),

            // ── Very rare drop rate ──
            new ManualEntry("Cultivation_Manual_QiBeam", "qi_beam", "", 0.15f),
            new ManualEntry("Cultivation_Manual_StarfallStrike", "starfall_strike", "", 0.1f),

            new ManualEntry("Cultivation_Manual_CrashingMountainFist", "crashing_mountain_fist", "", 0.7f),
            new ManualEntry("Cultivation_Manual_HundredRendingFists", "hundred_rending_fists", "", 0.5f),
            new ManualEntry("Cultivation_Manual_HeavenShakingFist", "heaven_shaking_fist", "", 0.25f),
            new ManualEntry("Cultivation_Manual_GaleRend", "gale_rend", "", 0.4f),
            new ManualEntry("Cultivation_Manual_VenomMist", "venom_mist", "", 0.4f),
            new ManualEntry("Cultivation_Manual_VerdantRenewal", "verdant_renewal", "", 0.4f),
            new ManualEntry("Cultivation_Manual_FlowingCurrent", "flowing_current", "", 0.4f),
            new ManualEntry("Cultivation_Manual_BlazingLotus", "blazing_lotus", "", 0.35f),
            new ManualEntry("Cultivation_Manual_FrozenDomain", "frozen_domain", "", 0.35f),
            new ManualEntry("Cultivation_Manual_GoldenEdge", "golden_edge", "", 0.35f),
            new ManualEntry("Cultivation_Manual_MountainPress", "mountain_press", "", 0.35f),
            new ManualEntry("Cultivation_Manual_ThunderclapDescent", "thunderclap_descent", "", 0.2f),
            new ManualEntry("Cultivation_Manual_VoidDevour", "void_devour", "", 0.12f),
            new ManualEntry("Cultivation_Manual_BoundlessPotential", "boundless_potential", "", 0.3f),
            new ManualEntry("Cultivation_Manual_BloodDevour", "blood_devour", "", 0.25f),
            new ManualEntry("Cultivation_Manual_DivineDescent", "divine_descent", "", 0.15f),

            // ── A tattered manual: names no art and teaches a random one
            // from those the reader has already grown into. ──
            new ManualEntry("Cultivation_Manual_Tattered", "*", "", 2.5f)
    };

    /**
     * ifConfigUpdate rewrites this text from the default whenever the stored copy differs beyond
     * letter case. Edits made to it in the document therefore do not last, and the wording has to
     * be changed here instead.
     */
    private String ManualsDescDefault =
            "Cultivation manuals are lootable books that permanently teach something: a manual with a " +
                    "TechniqueId teaches that technique, and a manual with a SkillNodeId unlocks that " +
                    "skill-tree node for free, still honoring the node's prerequisites but ignoring its " +
                    "point cost. Every technique requires unlocking now, so a manual is the ONLY unlock " +
                    "source a player can aim at, trade or loot - the others (enlightenment while meditating, " +
                    "the art a breakthrough grants, a sect hall's inscription) all choose for them. A " +
                    "TechniqueId of * marks a tattered manual, which names no art and instead teaches one " +
                    "at random from those the reader has already grown into; a reader who has come by " +
                    "everything their realm allows is refused and keeps the book, since it is worth opening " +
                    "again after their next breakthrough. Reading one consumes it when " +
                    "Manual-Consumed-On-Use is true; reading an art you already know is not wasted either " +
                    "- it is studied into that art's mastery instead (see Mastery-Stages in " +
                    "TechniqueConfig), and only a manual for an art already at the top rung is refused " +
                    "intact. Manuals drop from three " +
                    "places: surviving a tribulation strike (Manual-Tribulation-Drop-Chance, rolled per " +
                    "strike endured), slaying a demonic cultivator (Manual-Demonic-Cultivator-Drop-Chance, " +
                    "for any NPC whose role id is listed in Manual-Demonic-Cultivator-Npc-Roles), and " +
                    "slaying another player (Manual-Player-Kill-Drop-Chance - a deliberately tiny chance " +
                    "to shake loose one manual for an art the victim themselves knew; a tattered manual is " +
                    "never what falls here, because that drop is specifically about taking what they knew). " +
                    "Which manual drops is picked from the Manuals table by Weight; a Weight of 0 means it " +
                    "never drops on its own.";
    private String ManualsDesc = ManualsDescDefault;

    private String Space = " ";

    /**
     * Applies the same header restore as LeaderboardConfig and never touches the switches,
     * chances, role string or table, so those keep whatever the document set. Returns true if any
     * of the three checks reset a field.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // The comparison only fires when the default is strictly greater, so equal or newer stored
        // versions are never lowered.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // The comparison ignores case, so a description that differs only in capitalisation is
        // kept and does not count as an update.
        if (!ManualsDesc.equalsIgnoreCase(ManualsDescDefault)) {
            configUpdated = true;
            ManualsDesc = ManualsDescDefault;
        }

        return configUpdated;
    }

    public boolean isManualsEnabled() {
        return ManualsEnabled;
    }
    public void setManualsEnabled(boolean value) {
        this.ManualsEnabled = value;
    }

    /**
     * According to the description text, a manual is used up on reading only when this is true; a
     * refused read keeps the book either way.
     */
    public boolean isManualConsumedOnUse() {
        return ManualConsumedOnUse;
    }
    public void setManualConsumedOnUse(boolean value) {
        this.ManualConsumedOnUse = value;
    }

    public float getManualTribulationDropChance() {
        return ManualTribulationDropChance;
    }

    public float getManualDemonicCultivatorDropChance() {
        return ManualDemonicCultivatorDropChance;
    }

    /**
     * Returns "" in place of null, so callers can use the result without a null check.
     */
    public String getManualDemonicCultivatorNpcRoles() {
        return ManualDemonicCultivatorNpcRoles == null ? "" : ManualDemonicCultivatorNpcRoles;
    }

    /**
     * According to the description text, this chance picks only among manuals for arts the victim
     * knew, and a tattered manual is never the result.
     */
    public float getManualPlayerKillDropChance() {
        return ManualPlayerKillDropChance;
    }

    /**
     * Returns a new empty array when the table is null; otherwise it returns the stored array
     * itself rather than a copy, so changing an element a caller receives changes this config's
     * table.
     */
    public ManualEntry[] getManuals() {
        return Manuals == null ? new ManualEntry[0] : Manuals;
    }
}
