package plugin.siren.API;

import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * A page of the cultivation menu that players can bind to a hotkey (registered with
 * {@link CultivationAPI#registerMenuPage}). Its label is the lang key
 * {@code server.customUI.cultivation.nav.<key>}; {@link #createPage} makes a fresh page to open.
 */
public final class CultivationMenuPage {

    private final String key;
    private final Function<PlayerRef, CustomUIPage> factory;

    public CultivationMenuPage(@Nonnull String key, @Nonnull Function<PlayerRef, CustomUIPage> factory) {
        this.key = key;
        this.factory = factory;
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    @Nonnull
    public CustomUIPage createPage(@Nonnull PlayerRef playerRef) {
        return factory.apply(playerRef);
    }
}
