package plugin.siren.Utils;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentDisplayName;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.ECS.Components.CultivationSettingsComponent;

/**
 * Sets and clears a player's equipped cultivation title: writes the
 * {@link CultivationSettingsComponent#getTitleId() titleId} and the {@code PersistentDisplayName} component.
 * Validates the title exists and the player has earned it before equipping.
 */
public final class TitleManager {

    private TitleManager() {}

    public enum Result {
        /** The title was equipped and the player's display name updated. */
        SUCCESS,
        /** The equipped title was cleared (display name component removed). */
        CLEARED,
        /** No cultivation settings component on the entity, or the title isn't registered. */
        NOT_FOUND,
        /** The title isn't visible to or not unlocked for this player. */
        NOT_EARNED
    }

    /**
     * Equips {@code titleKey} (or clears it when {@code null}/empty).
     *
     * @return the outcome — {@link Result#CLEARED} for a clear; {@link Result#SUCCESS} once the title is applied.
     */
    public static @Nonnull Result equip(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                        @Nonnull PlayerRef playerRef, @Nullable String titleKey) {
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) return Result.NOT_FOUND;

        if (titleKey == null || titleKey.isEmpty()) {
            settings.setTitleId(null);
            store.removeComponentIfExists(ref, PersistentDisplayName.getComponentType());
            CultivationAPI.refreshProgression(store, ref);
            return Result.CLEARED;
        }

        CultivationTitle title = CultivationAPI.getTitle(titleKey);
        if (title == null) return Result.NOT_FOUND;
        // Must be visible to this player AND satisfy the title's unlock gates.
        if (!title.isVisibleTo(playerRef) || !title.isUnlockedFor(store, ref, playerRef)) {
            return Result.NOT_EARNED;
        }

        settings.setTitleId(title.getKey());
        store.putComponent(ref, PersistentDisplayName.getComponentType(),
            (Component) new PersistentDisplayName(nameWithTitle(title.getKey(), playerRef.getUsername())));
        CultivationAPI.refreshProgression(store, ref);
        return Result.SUCCESS;
    }

    /** The currently equipped title id, or {@code null}. */
    public static @Nullable String equippedTitleId(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        return settings == null ? null : settings.getTitleId();
    }

    /** The player's name decorated with {@code titleKey}'s display name, falling back to the bare name. */
    public static @Nonnull Message nameWithTitle(@Nullable String titleKey, @Nonnull String playerName) {
        CultivationTitle title = titleKey == null || titleKey.isEmpty() ? null : CultivationAPI.getTitle(titleKey);
        if (title == null) return Message.raw(playerName);
        return Text.of("server.customUI.cultivation.title.namePrefixed")
            .param("title", title.getName())
            .param("name", Message.raw(playerName));
    }
}
