/*
 * Defines the campaign settings, which are read from and written to a keyed document through a
 * static BuilderCodec that maps each key to one field with a setter lambda and a getter lambda.
 * The fields hold a master switch, a role-id prefix, and four chapter blocks, each with a minimum
 * realm ordinal, item or slay counts, rewards and an NPC placement as a world name plus integer
 * X/Y/Z. After decoding, ifConfigUpdate puts the name, version and description texts back to their
 * defaults and reports whether anything changed. The other members are plain accessors for
 * gameplay code to read and change the tunable values.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Every key appended to CODEC has a matching private field with a default initializer, and every
 * tunable value except the description texts also has a getter and setter pair below.
 */
public class CampaignConfig {
    /**
     * Each append pairs a key name and value codec with a lambda that writes the decoded value
     * straight into a field and a lambda that reads it back for encoding. The instance comes from
     * the no-argument constructor, so its field initializers provide the starting values. The
     * setter lambdas bypass the public setters, so the null-to-empty handling in the world setters
     * does not run during decoding. Renaming a key means values stored under the old name are no
     * longer matched to their field.
     */
    public static final BuilderCodec<CampaignConfig> CODEC = BuilderCodec.builder(CampaignConfig.class, CampaignConfig::new)

            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            .append(new KeyedCodec<>("Campaign-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.CampaignEnabled = value,
                    config -> config.CampaignEnabled).add()
            .append(new KeyedCodec<>("Campaign-Kill-Role-Prefix", Codec.STRING),
                    (config, value) -> config.KillRolePrefix = value,
                    config -> config.KillRolePrefix).add()
            .append(new KeyedCodec<>("Description-General", Codec.STRING),
                    (config, value) -> config.GeneralDesc = value,
                    config -> config.GeneralDesc).add()

            .append(new KeyedCodec<>("Campaign-Ch1-Min-Realm-Ordinal", Codec.INTEGER),
                    (config, value) -> config.Ch1MinRealmOrdinal = value,
                    config -> config.Ch1MinRealmOrdinal).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Herb-Count", Codec.INTEGER),
                    (config, value) -> config.Ch1HerbCount = value,
                    config -> config.Ch1HerbCount).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Slay-Count", Codec.INTEGER),
                    (config, value) -> config.Ch1SlayCount = value,
                    config -> config.Ch1SlayCount).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Reward-Qi", Codec.FLOAT),
                    (config, value) -> config.Ch1RewardQi = value,
                    config -> config.Ch1RewardQi).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Reward-Faction-Standing", Codec.FLOAT),
                    (config, value) -> config.Ch1RewardFactionStanding = value,
                    config -> config.Ch1RewardFactionStanding).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Mentor-World", Codec.STRING),
                    (config, value) -> config.Ch1MentorWorld = value,
                    config -> config.Ch1MentorWorld).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Mentor-X", Codec.INTEGER),
                    (config, value) -> config.Ch1MentorX = value,
                    config -> config.Ch1MentorX).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Mentor-Y", Codec.INTEGER),
                    (config, value) -> config.Ch1MentorY = value,
                    config -> config.Ch1MentorY).add()
            .append(new KeyedCodec<>("Campaign-Ch1-Mentor-Z", Codec.INTEGER),
                    (config, value) -> config.Ch1MentorZ = value,
                    config -> config.Ch1MentorZ).add()
            .append(new KeyedCodec<>("Description-Ch1", Codec.STRING),
                    (config, value) -> config.Ch1Desc = value,
                    config -> config.Ch1Desc).add()

            .append(new KeyedCodec<>("Campaign-Ch2-Min-Realm-Ordinal", Codec.INTEGER),
                    (config, value) -> config.Ch2MinRealmOrdinal = value,
                    config -> config.Ch2MinRealmOrdinal).add()
            .append(new KeyedCodec<>("Campaign-Ch2-SpiritStone-Count", Codec.INTEGER),
                    (config, value) -> config.Ch2SpiritStoneCount = value,
                    config -> config.Ch2SpiritStoneCount).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Slay-Count", Codec.INTEGER),
                    (config, value) -> config.Ch2SlayCount = value,
                    config -> config.Ch2SlayCount).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Reward-Qi", Codec.FLOAT),
                    (config, value) -> config.Ch2RewardQi = value,
                    config -> config.Ch2RewardQi).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Reward-Manual-Chance", Codec.FLOAT),
                    (config, value) -> config.Ch2RewardManualChance = value,
                    config -> config.Ch2RewardManualChance).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Ally-World", Codec.STRING),
                    (config, value) -> config.Ch2AllyWorld = value,
                    config -> config.Ch2AllyWorld).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Ally-X", Codec.INTEGER),
                    (config, value) -> config.Ch2AllyX = value,
                    config -> config.Ch2AllyX).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Ally-Y", Codec.INTEGER),
                    (config, value) -> config.Ch2AllyY = value,
                    config -> config.Ch2AllyY).add()
            .append(new KeyedCodec<>("Campaign-Ch2-Ally-Z", Codec.INTEGER),
                    (config, value) -> config.Ch2AllyZ = value,
                    config -> config.Ch2AllyZ).add()
            .append(new KeyedCodec<>("Description-Ch2", Codec.STRING),
                    (config, value) -> config.Ch2Desc = value,
                    config -> config.Ch2Desc).add()

            .append(new KeyedCodec<>("Campaign-Ch3-Min-Realm-Ordinal", Codec.INTEGER),
                    (config, value) -> config.Ch3MinRealmOrdinal = value,
                    config -> config.Ch3MinRealmOrdinal).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Paper-Count", Codec.INTEGER),
                    (config, value) -> config.Ch3PaperCount = value,
                    config -> config.Ch3PaperCount).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Ink-Count", Codec.INTEGER),
                    (config, value) -> config.Ch3InkCount = value,
                    config -> config.Ch3InkCount).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Reward-Qi", Codec.FLOAT),
                    (config, value) -> config.Ch3RewardQi = value,
                    config -> config.Ch3RewardQi).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Mentor-World", Codec.STRING),
                    (config, value) -> config.Ch3MentorWorld = value,
                    config -> config.Ch3MentorWorld).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Mentor-X", Codec.INTEGER),
                    (config, value) -> config.Ch3MentorX = value,
                    config -> config.Ch3MentorX).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Mentor-Y", Codec.INTEGER),
                    (config, value) -> config.Ch3MentorY = value,
                    config -> config.Ch3MentorY).add()
            .append(new KeyedCodec<>("Campaign-Ch3-Mentor-Z", Codec.INTEGER),
                    (config, value) -> config.Ch3MentorZ = value,
                    config -> config.Ch3MentorZ).add()
            .append(new KeyedCodec<>("Description-Ch3", Codec.STRING),
                    (config, value) -> config.Ch3Desc = value,
                    config -> config.Ch3Desc).add()

            .append(new KeyedCodec<>("Campaign-Ch4-Min-Realm-Ordinal", Codec.INTEGER),
                    (config, value) -> config.Ch4MinRealmOrdinal = value,
                    config -> config.Ch4MinRealmOrdinal).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Slay-Count", Codec.INTEGER),
                    (config, value) -> config.Ch4SlayCount = value,
                    config -> config.Ch4SlayCount).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Reward-Qi-Trusted", Codec.FLOAT),
                    (config, value) -> config.Ch4RewardQiTrusted = value,
                    config -> config.Ch4RewardQiTrusted).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Reward-Qi-Confronted", Codec.FLOAT),
                    (config, value) -> config.Ch4RewardQiConfronted = value,
                    config -> config.Ch4RewardQiConfronted).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Reward-Faction-Standing-Confronted", Codec.FLOAT),
                    (config, value) -> config.Ch4RewardFactionStandingConfronted = value,
                    config -> config.Ch4RewardFactionStandingConfronted).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Antagonist-World", Codec.STRING),
                    (config, value) -> config.Ch4AntagonistWorld = value,
                    config -> config.Ch4AntagonistWorld).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Antagonist-X", Codec.INTEGER),
                    (config, value) -> config.Ch4AntagonistX = value,
                    config -> config.Ch4AntagonistX).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Antagonist-Y", Codec.INTEGER),
                    (config, value) -> config.Ch4AntagonistY = value,
                    config -> config.Ch4AntagonistY).add()
            .append(new KeyedCodec<>("Campaign-Ch4-Antagonist-Z", Codec.INTEGER),
                    (config, value) -> config.Ch4AntagonistZ = value,
                    config -> config.Ch4AntagonistZ).add()
            .append(new KeyedCodec<>("Description-Ch4", Codec.STRING),
                    (config, value) -> config.Ch4Desc = value,
                    config -> config.Ch4Desc).add()

            .build();

    /**
     * ConfigNameDefault must be declared above ConfigName because Java runs field initializers in
     * textual order, and ConfigName copies it. The same holds for every Default/value pair below.
     */
    private String ConfigNameDefault = "Campaign Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * A final instance field fixed at 1. ifConfigUpdate compares the decoded ConfigVersion against
     * it and only ever raises the version, never lowers it.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * The codec reads and writes these two fields, and ifConfigUpdate never touches them, so
     * values an admin edits here survive the update pass.
     */
    private boolean CampaignEnabled = true;
    private String KillRolePrefix = "Cultivation_Corrupted_";

    /**
     * The description strings name the codec keys word for word, so renaming a key in CODEC also
     * means editing this text. Otherwise the document that gets written points to a key that no
     * longer exists.
     */
    private String GeneralDescDefault = "Campaign-Enabled is the master switch for the whole narrative Campaign system (/cultivation campaign). Campaign-Kill-Role-Prefix is matched by prefix against a slain NPC's role id for every chapter's own SLAY_ROLE_PREFIX step - it defaults to the same 'Cultivation_Corrupted_' prefix the Cloud-Ferry Merchant quest already hunts, since the Campaign's antagonist is that same corruption's source.";
    private String GeneralDesc = GeneralDescDefault;

    /**
     * The minimum realm ordinals default to 0, 0, 1 and 2 across the four chapters. This class
     * only stores them and never compares them against anything.
     */
    private int Ch1MinRealmOrdinal = 0;
    private int Ch1HerbCount = 6;
    private int Ch1SlayCount = 4;
    /**
     * Qi and standing rewards are floats decoded with Codec.FLOAT, while counts and coordinates
     * are ints decoded with Codec.INTEGER. Changing a field's type means changing its codec in
     * CODEC to match.
     */
    private float Ch1RewardQi = 250f;
    private float Ch1RewardFactionStanding = 15f;
    // A blank World means Elder Shen has not been placed yet.
    private String Ch1MentorWorld = "";
    /**
     * The three coordinates share one declaration and default to the origin. They are stored and
     * encoded even while the world name is blank.
     */
    private int Ch1MentorX = 0, Ch1MentorY = 0, Ch1MentorZ = 0;
    /**
     * Like the other description defaults, this text is forced back by ifConfigUpdate whenever the
     * stored copy differs beyond letter case. Edits made to it in the stored document do not last
     * past the next update pass.
     */
    private String Ch1DescDefault = "Chapter 1 (Inciting Incident): turn in Campaign-Ch1-Herb-Count purifying herbs, cull Campaign-Ch1-Slay-Count corrupted beasts, then report to Elder Shen for Campaign-Ch1-Reward-Qi Qi and Campaign-Ch1-Reward-Faction-Standing standing with the Azure Dawn. Campaign-Ch1-Mentor-World/-X/-Y/-Z is where Elder Shen physically appears for this chapter - a blank World means he has not been placed yet, and /cultivation campaign refuses to begin the chapter until he is.";
    private String Ch1Desc = Ch1DescDefault;

    private int Ch2MinRealmOrdinal = 0;
    private int Ch2SpiritStoneCount = 20;
    private int Ch2SlayCount = 8;
    private float Ch2RewardQi = 450f;
    /**
     * Stored as a float with a default of 0.6. Nothing in this class clamps it to any range, so
     * any value that decodes is kept as is.
     */
    private float Ch2RewardManualChance = 0.6f;
    /**
     * Chapter 2's placement uses Ally fields rather than Mentor fields, but follows the same
     * world-plus-X/Y/Z layout and empty-string default as the other chapters.
     */
    private String Ch2AllyWorld = "";
    private int Ch2AllyX = 0, Ch2AllyY = 0, Ch2AllyZ = 0;
    private String Ch2DescDefault = "Chapter 2 (Rising Action): fund Lin Qingzhu's search with Campaign-Ch2-SpiritStone-Count spirit stones, cull Campaign-Ch2-Slay-Count of the antagonist's corrupted minions, then speak with her for Campaign-Ch2-Reward-Qi Qi and a Campaign-Ch2-Reward-Manual-Chance chance at a manual. Campaign-Ch2-Ally-World/-X/-Y/-Z is where Lin Qingzhu appears.";
    private String Ch2Desc = Ch2DescDefault;

    private int Ch3MinRealmOrdinal = 1;
    private int Ch3PaperCount = 8;
    private int Ch3InkCount = 4;
    private float Ch3RewardQi = 300f;
    /**
     * This second mentor placement is kept in its own four fields, apart from Ch1MentorWorld and
     * its coordinates, so the two appearances can be set independently.
     */
    private String Ch3MentorWorld = "";
    private int Ch3MentorX = 0, Ch3MentorY = 0, Ch3MentorZ = 0;
    private String Ch3DescDefault = "Chapter 3 (Complication): seal the tainted shrine with Campaign-Ch3-Paper-Count talisman papers and Campaign-Ch3-Ink-Count cinnabar ink, then Elder Shen presents the branching choice that decides how Chapter 4 opens - see BuiltInCampaign's own doc for the two options and their consequence. Campaign-Ch3-Mentor-World/-X/-Y/-Z is Elder Shen's SECOND, separate appearance - deliberately a different point in the world than Chapter 1's, since the story has moved on.";
    private String Ch3Desc = Ch3DescDefault;

    private int Ch4MinRealmOrdinal = 2;
    private int Ch4SlayCount = 12;
    /**
     * Chapter 4 has two Qi reward fields and only one standing field, which goes with the
     * Confronted value. The Trusted path has no standing amount configured here.
     */
    private float Ch4RewardQiTrusted = 900f;
    private float Ch4RewardQiConfronted = 1300f;
    private float Ch4RewardFactionStandingConfronted = 40f;
    /**
     * Like the other world fields, this starts as the empty string, and its setter turns null into
     * the empty string.
     */
    private String Ch4AntagonistWorld = "";
    private int Ch4AntagonistX = 0, Ch4AntagonistY = 0, Ch4AntagonistZ = 0;
    private String Ch4DescDefault = "Chapter 4 (Confrontation), gated at Campaign-Ch4-Min-Realm-Ordinal (Foundation Establishment by default) so the climax cannot be rushed: cull Campaign-Ch4-Slay-Count of Duan Heiyan's forces and face him. The Qi reward is Campaign-Ch4-Reward-Qi-Trusted if Chapter 3's choice trusted Elder Shen, or the larger Campaign-Ch4-Reward-Qi-Confronted plus Campaign-Ch4-Reward-Faction-Standing-Confronted Azure Dawn standing if he was confronted instead - the branching choice's real, mechanical consequence. Campaign-Ch4-Antagonist-World/-X/-Y/-Z is where Duan Heiyan finally appears in person.";
    private String Ch4Desc = Ch4DescDefault;

    /**
     * Filled by the " " key's decode lambda. The encode lambda for that key always writes the
     * literal " " instead of reading this field, so whatever is stored here never changes the
     * output.
     */
    private String Space = " ";

    /**
     * A public no-argument constructor is required because CODEC creates instances through
     * CampaignConfig::new before applying decoded values.
     */
    public CampaignConfig() {}

    /**
     * Puts the identity and documentation fields back to their defaults after loading, and returns
     * true when at least one field was changed. For example, a stored ConfigVersion of 0 is raised
     * to 1 and the method returns true, while a stored version of 3 is left alone. Every compared
     * string field must be non-null, because equalsIgnoreCase is called on the field itself. The
     * tunable gameplay values are never touched, so admin edits to them are preserved.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        // The comparison ignores letter case, so a stored name that differs from the default only
        // in capitalization is kept as loaded and does not count as a change.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) { configUpdated = true; this.ConfigName = ConfigNameDefault; }
        // Uses a strict greater-than test, so an equal or newer stored version leaves both the
        // field and the return flag unchanged.
        if (ConfigVersionDefault > ConfigVersion) { configUpdated = true; this.ConfigVersion = ConfigVersionDefault; }
        // Each description check works independently and does not stop early, so all stale texts
        // are reset in one call even after the flag is already true.
        if (!GeneralDesc.equalsIgnoreCase(GeneralDescDefault)) { configUpdated = true; this.GeneralDesc = GeneralDescDefault; }
        if (!Ch1Desc.equalsIgnoreCase(Ch1DescDefault)) { configUpdated = true; this.Ch1Desc = Ch1DescDefault; }
        if (!Ch2Desc.equalsIgnoreCase(Ch2DescDefault)) { configUpdated = true; this.Ch2Desc = Ch2DescDefault; }
        if (!Ch3Desc.equalsIgnoreCase(Ch3DescDefault)) { configUpdated = true; this.Ch3Desc = Ch3DescDefault; }
        if (!Ch4Desc.equalsIgnoreCase(Ch4DescDefault)) { configUpdated = true; this.Ch4Desc = Ch4DescDefault; }
        // Only reports whether a change happened. Nothing is saved here, so writing the corrected
        // values back through CODEC is up to the caller.
        return configUpdated;
    }

    /**
     * The accessors read and write the same fields the codec uses, so changes made at runtime
     * through a setter are included the next time the object is encoded.
     */
    public boolean isCampaignEnabled() { return CampaignEnabled; }
    public void setCampaignEnabled(boolean v) { this.CampaignEnabled = v; }
    public String getKillRolePrefix() { return KillRolePrefix; }
    public void setKillRolePrefix(String v) { this.KillRolePrefix = v; }

    /**
     * None of the numeric setters check their range, so zero or negative counts, ordinals and
     * rewards are stored exactly as given.
     */
    public int getCh1MinRealmOrdinal() { return Ch1MinRealmOrdinal; }
    public void setCh1MinRealmOrdinal(int v) { this.Ch1MinRealmOrdinal = v; }
    public int getCh1HerbCount() { return Ch1HerbCount; }
    public void setCh1HerbCount(int v) { this.Ch1HerbCount = v; }
    public int getCh1SlayCount() { return Ch1SlayCount; }
    public void setCh1SlayCount(int v) { this.Ch1SlayCount = v; }
    public float getCh1RewardQi() { return Ch1RewardQi; }
    public void setCh1RewardQi(float v) { this.Ch1RewardQi = v; }
    public float getCh1RewardFactionStanding() { return Ch1RewardFactionStanding; }
    public void setCh1RewardFactionStanding(float v) { this.Ch1RewardFactionStanding = v; }
    public String getCh1MentorWorld() { return Ch1MentorWorld; }
    /**
     * Turns null into the empty string, so a cleared placement is always stored as empty rather
     * than null and still encodes as a string.
     */
    public void setCh1MentorWorld(String v) { this.Ch1MentorWorld = v == null ? "" : v; }
    public int getCh1MentorX() { return Ch1MentorX; }
    public void setCh1MentorX(int v) { this.Ch1MentorX = v; }
    public int getCh1MentorY() { return Ch1MentorY; }
    public void setCh1MentorY(int v) { this.Ch1MentorY = v; }
    public int getCh1MentorZ() { return Ch1MentorZ; }
    public void setCh1MentorZ(int v) { this.Ch1MentorZ = v; }

    /**
     * Chapter 2 accessors follow the same pattern as Chapter 1. Its requirement is a spirit stone
     * count rather than a herb count, and its second reward is a float chance rather than faction
     * standing.
     */
    public int getCh2MinRealmOrdinal() { return Ch2MinRealmOrdinal; }
    public void setCh2MinRealmOrdinal(int v) { this.Ch2MinRealmOrdinal = v; }
    public int getCh2SpiritStoneCount() { return Ch2SpiritStoneCount; }
    public void setCh2SpiritStoneCount(int v) { this.Ch2SpiritStoneCount = v; }
    public int getCh2SlayCount() { return Ch2SlayCount; }
    public void setCh2SlayCount(int v) { this.Ch2SlayCount = v; }
    public float getCh2RewardQi() { return Ch2RewardQi; }
    public void setCh2RewardQi(float v) { this.Ch2RewardQi = v; }
    public float getCh2RewardManualChance() { return Ch2RewardManualChance; }
    public void setCh2RewardManualChance(float v) { this.Ch2RewardManualChance = v; }
    public String getCh2AllyWorld() { return Ch2AllyWorld; }
    /**
     * Turns null into the empty string, the same way as the Chapter 1 mentor world setter.
     */
    public void setCh2AllyWorld(String v) { this.Ch2AllyWorld = v == null ? "" : v; }
    public int getCh2AllyX() { return Ch2AllyX; }
    public void setCh2AllyX(int v) { this.Ch2AllyX = v; }
    public int getCh2AllyY() { return Ch2AllyY; }
    public void setCh2AllyY(int v) { this.Ch2AllyY = v; }
    public int getCh2AllyZ() { return Ch2AllyZ; }
    public void setCh2AllyZ(int v) { this.Ch2AllyZ = v; }

    /**
     * Chapter 3 has no slay count. Its two requirements are the paper count and the ink count.
     */
    public int getCh3MinRealmOrdinal() { return Ch3MinRealmOrdinal; }
    public void setCh3MinRealmOrdinal(int v) { this.Ch3MinRealmOrdinal = v; }
    public int getCh3PaperCount() { return Ch3PaperCount; }
    public void setCh3PaperCount(int v) { this.Ch3PaperCount = v; }
    public int getCh3InkCount() { return Ch3InkCount; }
    public void setCh3InkCount(int v) { this.Ch3InkCount = v; }
    public float getCh3RewardQi() { return Ch3RewardQi; }
    public void setCh3RewardQi(float v) { this.Ch3RewardQi = v; }
    public String getCh3MentorWorld() { return Ch3MentorWorld; }
    /**
     * Writes only Chapter 3's mentor world. Chapter 1's placement stays as it is.
     */
    public void setCh3MentorWorld(String v) { this.Ch3MentorWorld = v == null ? "" : v; }
    public int getCh3MentorX() { return Ch3MentorX; }
    public void setCh3MentorX(int v) { this.Ch3MentorX = v; }
    public int getCh3MentorY() { return Ch3MentorY; }
    public void setCh3MentorY(int v) { this.Ch3MentorY = v; }
    public int getCh3MentorZ() { return Ch3MentorZ; }
    public void setCh3MentorZ(int v) { this.Ch3MentorZ = v; }

    /**
     * Chapter 4 accessors expose both Qi reward values. Choosing between them is left to the
     * caller.
     */
    public int getCh4MinRealmOrdinal() { return Ch4MinRealmOrdinal; }
    public void setCh4MinRealmOrdinal(int v) { this.Ch4MinRealmOrdinal = v; }
    public int getCh4SlayCount() { return Ch4SlayCount; }
    public void setCh4SlayCount(int v) { this.Ch4SlayCount = v; }
    public float getCh4RewardQiTrusted() { return Ch4RewardQiTrusted; }
    public void setCh4RewardQiTrusted(float v) { this.Ch4RewardQiTrusted = v; }
    public float getCh4RewardQiConfronted() { return Ch4RewardQiConfronted; }
    public void setCh4RewardQiConfronted(float v) { this.Ch4RewardQiConfronted = v; }
    public float getCh4RewardFactionStandingConfronted() { return Ch4RewardFactionStandingConfronted; }
    public void setCh4RewardFactionStandingConfronted(float v) { this.Ch4RewardFactionStandingConfronted = v; }
    public String getCh4AntagonistWorld() { return Ch4AntagonistWorld; }
    /**
     * Turns null into the empty string, like the other world setters. The X/Y/Z setters that
     * follow accept any int.
     */
    public void setCh4AntagonistWorld(String v) { this.Ch4AntagonistWorld = v == null ? "" : v; }
    public int getCh4AntagonistX() { return Ch4AntagonistX; }
    public void setCh4AntagonistX(int v) { this.Ch4AntagonistX = v; }
    public int getCh4AntagonistY() { return Ch4AntagonistY; }
    public void setCh4AntagonistY(int v) { this.Ch4AntagonistY = v; }
    public int getCh4AntagonistZ() { return Ch4AntagonistZ; }
    /**
     * The last accessor pair, for the antagonist's Z coordinate. Like the other coordinates, it is
     * an unchecked int that the codec writes back under the Campaign-Ch4-Antagonist-Z key.
     */
    public void setCh4AntagonistZ(int v) { this.Ch4AntagonistZ = v; }
}
