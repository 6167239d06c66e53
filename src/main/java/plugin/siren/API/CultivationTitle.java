package plugin.siren.API;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * A title a player can equip in front of their name. Built with {@link #builder(String)} and
 * registered through {@link CultivationAPI#registerTitle}; a title is shown to the players it is
 * visible to and may be equipped once its unlock condition holds.
 */
public final class CultivationTitle {

    /** Whether a player has earned a title. */
    @FunctionalInterface
    public interface Unlock {
        boolean isUnlocked(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef);
    }

    private final String key;
    private final Supplier<Message> name;
    @Nullable
    private final String section;
    @Nullable
    private final Supplier<Message> hint;
    private final Unlock unlocked;
    private final Predicate<PlayerRef> visible;

    private CultivationTitle(@Nonnull Builder builder) {
        this.key = builder.key;
        this.name = builder.name;
        this.section = builder.section;
        this.hint = builder.hint;
        this.unlocked = builder.unlocked;
        this.visible = builder.visible;
    }

    @Nonnull
    public static Builder builder(@Nonnull String key) {
        return new Builder(key);
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    /** The display name; the key itself when none was given. */
    @Nonnull
    public Message getName() {
        return name == null ? Message.raw(key) : name.get();
    }

    /** The lang key of the section the title is listed under, or {@code null}. */
    @Nullable
    public String getSection() {
        return section;
    }

    /** How to earn the title, or {@code null}. */
    @Nullable
    public Message getHint() {
        return hint == null ? null : hint.get();
    }

    public boolean isVisibleTo(@Nonnull PlayerRef playerRef) {
        return visible.test(playerRef);
    }

    public boolean isUnlockedFor(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 @Nonnull PlayerRef playerRef) {
        return unlocked.isUnlocked(store, ref, playerRef);
    }

    /** Builds a title: unlocked for everyone and visible to everyone unless told otherwise. */
    public static final class Builder {
        private final String key;
        private Supplier<Message> name;
        private String section;
        private Supplier<Message> hint;
        private Unlock unlocked = (store, ref, playerRef) -> true;
        private Predicate<PlayerRef> visible = playerRef -> true;

        private Builder(@Nonnull String key) {
            this.key = key;
        }

        /** The display name as a lang key. */
        public Builder name(@Nonnull String nameKey) {
            this.name = () -> Text.of(nameKey);
            return this;
        }

        /** The display name, built each time it is shown. */
        public Builder name(@Nonnull Supplier<Message> name) {
            this.name = name;
            return this;
        }

        public Builder section(@Nullable String sectionKey) {
            this.section = sectionKey;
            return this;
        }

        /** How to earn the title, as a lang key. */
        public Builder hint(@Nonnull String hintKey) {
            this.hint = () -> Text.of(hintKey);
            return this;
        }

        /** How to earn the title, built each time it is shown. */
        public Builder hint(@Nonnull Supplier<Message> hint) {
            this.hint = hint;
            return this;
        }

        public Builder unlocked(@Nonnull Unlock unlocked) {
            this.unlocked = unlocked;
            return this;
        }

        public Builder visible(@Nonnull Predicate<PlayerRef> visible) {
            this.visible = visible;
            return this;
        }

        @Nonnull
        public CultivationTitle build() {
            return new CultivationTitle(this);
        }
    }
}
