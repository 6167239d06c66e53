package plugin.siren.Utils;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;

/**
 * Player-facing text. Every line the plugin shows is a lang key of its language file
 * ({@code server.cultivation.…}, {@code server.commands.…}, {@code server.customUI.…}), translated for
 * the player with the parameters the caller adds ({@code Text.of(key).param("realm", …)}).
 */
public final class Text {

    private Text() {}

    /** The translatable message for {@code key}. */
    @Nonnull
    public static Message of(@Nonnull String key) {
        return Message.translation(key);
    }
}
