/*
 * Sends short localized weapon-spirit lines to a player when the spirit first stirs, levels up,
 * matures, bonds an art or nears death. Most events go through speak, which checks the config's
 * voice flag and builds two translation keys from the shared prefix. speak then sends a
 * tag-colored prefix and a quote-colored quote joined by a space. bondedArt instead sends one
 * quote-colored message carrying the technique's name.
 */
package plugin.siren.Utils.WeaponSpirit;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.Text;

/**
 * Short player-facing weapon-spirit lines for key moments.
 */
public final class WeaponSpiritVoice {

    /**
     * Each event appends its own name to this prefix, e.g. "levelUp" plus ".quote" gives
     * "server.cultivation.weaponSpirit.voice.levelUp.quote".
     */
    private static final String KEY = "server.cultivation.weaponSpirit.voice.";
    private static final String TAG_COLOR = "#8F6FAE";
    private static final String QUOTE_COLOR = "#D9BFF2";

    private WeaponSpiritVoice() {
    }

    public static void firstStirring(@Nonnull PlayerRef owner, @Nonnull WeaponSpiritConfig config) {
        speak(owner, config, KEY + "firstStirring.prefix", KEY + "firstStirring.quote", null, null);
    }

    public static void levelUp(
        @Nonnull PlayerRef owner,
        int newLevel,
        @Nonnull WeaponSpiritConfig config
    ) {
        // The level goes in as a string parameter named "level", e.g. 5 becomes "5".
        speak(owner, config, KEY + "levelUp.prefix", KEY + "levelUp.quote", "level", String.valueOf(newLevel));
    }

    public static void maturity(@Nonnull PlayerRef owner, @Nonnull WeaponSpiritConfig config) {
        speak(owner, config, KEY + "maturity.prefix", KEY + "maturity.quote", null, null);
    }

    public static void bondedArt(
        @Nonnull PlayerRef owner,
        @Nullable Technique technique,
        @Nonnull WeaponSpiritConfig config
    ) {
        // Does nothing when there is no technique or voice is disabled, so callers may pass null.
        if (technique == null || !config.isWeaponSpiritVoiceEnabled()) {
            return;
        }
        // Sends one message, not a prefix and quote pair, with the art's name message as the "art"
        // parameter.
        owner.sendMessage(Text.of(KEY + "bondedArt")
            .param("art", technique.toNameMessage())
            .color(QUOTE_COLOR));
    }

    public static void nearDeath(@Nonnull PlayerRef owner, @Nonnull WeaponSpiritConfig config) {
        speak(owner, config, KEY + "nearDeath.prefix", KEY + "nearDeath.quote", null, null);
    }

    private static void speak(
        @Nonnull PlayerRef owner,
        @Nonnull WeaponSpiritConfig config,
        @Nonnull String prefixKey,
        @Nonnull String quoteKey,
        @Nullable String paramName,
        @Nullable String paramValue
    ) {
        // Every speak-based event is muted here when the config disables the voice.
        if (!config.isWeaponSpiritVoiceEnabled()) {
            return;
        }
        Message quote = Text.of(quoteKey);
        // A parameter is attached only when a name is given, and paramValue is used as passed.
        if (paramName != null) {
            quote = quote.param(paramName, paramValue);
        }
        owner.sendMessage(Message.join(
            Text.of(prefixKey).color(TAG_COLOR),
            Message.raw(" "),
            quote.color(QUOTE_COLOR)
        ));
    }
}
