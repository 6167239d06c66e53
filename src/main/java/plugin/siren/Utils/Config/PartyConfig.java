/*
 * Holds the party settings and converts them to and from a keyed document through CODEC. On
 * decode, each setter lambda writes one field. On encode, each getter or inline lambda reads one
 * field back. The field initializers supply the starting values. After decoding, ifConfigUpdate
 * restores the name, version and description metadata to their defaults and reports whether any of
 * them changed. The public accessors cover only the three party settings.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

// Owns the player-party system /cultivation party. Parties are session-only
// groups of up to PartyMaxSize players; nothing persists across a server restart.
public class PartyConfig {
    /**
     * The key made of a single space always encodes the literal " " whatever Space holds.
     * ConfigName and PartyDesc are read through inline lambdas because they have no public
     * getters.
     */
    public static final BuilderCodec<PartyConfig> CODEC = BuilderCodec.builder(PartyConfig.class, PartyConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (PartyConfig config, String name) -> config.ConfigName = name, config -> config.ConfigName)
            .add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (PartyConfig config, Integer version) -> config.ConfigVersion = version, config -> config.ConfigVersion)
            .add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, space) -> config.Space = space, config -> " ").add()

            .append(new KeyedCodec<>("Party-Enabled", Codec.BOOLEAN),
                    (PartyConfig config, Boolean enabled) -> config.PartyEnabled = enabled, PartyConfig::isPartyEnabled)
            .add()
            .append(new KeyedCodec<>("Party-Max-Size", Codec.INTEGER),
                    (PartyConfig config, Integer max) -> config.PartyMaxSize = max, PartyConfig::getPartyMaxSize)
            .add()
            .append(new KeyedCodec<>("Party-Invite-Expiry-Seconds", Codec.FLOAT),
                    (PartyConfig config, Float seconds) -> config.PartyInviteExpirySeconds = seconds, PartyConfig::getPartyInviteExpirySeconds)
            .add()
            .append(new KeyedCodec<>("Description-Party", Codec.STRING),
                    (PartyConfig config, String text) -> config.PartyDesc = text, config -> config.PartyDesc)
            .add()

            .build();


    private String ConfigNameDefault = "Party Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * Being final, this is the version the current code expects. ifConfigUpdate raises a lower
     * stored version to it, but leaves a higher one untouched.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    // Master toggle for /cultivation party.
    private boolean PartyEnabled = true;

    // Leader included; 4 is the intended size for the upcoming multiplayer
    // dungeon feature this system is the foundation for.
    private int PartyMaxSize = 4;
    /**
     * A float so fractional seconds such as 2.5 are allowed; it pairs with Codec.FLOAT in CODEC.
     */
    private float PartyInviteExpirySeconds = 60.0f;
    /**
     * Because ifConfigUpdate compares PartyDesc with this text, any edit to Description-Party
     * beyond letter case is replaced on the next update check.
     */
    private String PartyDescDefault = "Party-Enabled is the master toggle for /cultivation party. Party-Max-Size caps how many cultivators (leader included) may share one party - the default of 4 is the intended size for the upcoming multiplayer dungeon feature this system is the foundation for. An invite sent with /cultivation party invite expires after Party-Invite-Expiry-Seconds if the target never answers. A party is purely session state: nothing here persists across a server restart, and leaving/disbanding never touches Qi, sects, or any other progression system.";
    private String PartyDesc = PartyDescDefault;

    private String Space = " ";

    /**
     * Only the three metadata fields are checked, and the party settings are never changed here.
     * Example: a loaded name "party config" equals the default ignoring case and is kept, while
     * version 0 becomes 1, so the method returns true.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        // A null ConfigName here would throw NullPointerException, as would a null PartyDesc
        // below.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }

        if (!this.PartyDesc.equalsIgnoreCase(this.PartyDescDefault)) {
            configUpdated = true;
            this.PartyDesc = this.PartyDescDefault;
        }

        return configUpdated;
    }

    public boolean isPartyEnabled() {
        return this.PartyEnabled;
    }

    public void setPartyEnabled(boolean value) {
        this.PartyEnabled = value;
    }

    public int getPartyMaxSize() {
        return this.PartyMaxSize;
    }

    /**
     * The value is stored as given, with no range check, so zero or negative sizes pass through.
     */
    public void setPartyMaxSize(int value) {
        this.PartyMaxSize = value;
    }

    public float getPartyInviteExpirySeconds() {
        return this.PartyInviteExpirySeconds;
    }

    public void setPartyInviteExpirySeconds(float value) {
        this.PartyInviteExpirySeconds = value;
    }
}
