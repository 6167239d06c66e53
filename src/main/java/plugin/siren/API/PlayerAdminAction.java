package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An action another plugin adds to the admin page's players tab (registered with
 * {@link CultivationAPI#registerPlayerAdminAction}): a row with a label, a dropdown of choices and a
 * button that applies the chosen value to the targeted player.
 */
public interface PlayerAdminAction {

    /** The stable id the page's events carry. */
    @Nonnull
    String getKey();

    @Nonnull
    Message getLabel();

    @Nullable
    default String getTooltip() {
        return null;
    }

    @Nonnull
    Message getButtonLabel();

    @Nonnull
    List<AdminConfigChoice> getChoices();

    /** The choice id used until the admin picks another. */
    @Nonnull
    String getDefaultValue();

    /** Applies the chosen {@code value} to {@code target}; {@code admin} is who pressed the button. */
    void apply(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef target,
               @Nonnull PlayerRef admin, boolean targetingSelf, @Nonnull String value);
}
