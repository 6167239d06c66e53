package plugin.siren.API;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * One page of the Cultivation Codex, registered through {@link CultivationAPI#registerCodexEntry}:
 * its id, category, place in the category, title and summary (lang keys), who may read it, and the
 * body function that writes a {@link CodexPage} for a reader.
 */
public final class CodexEntry {

    private final String id;
    private final String category;
    private final int sortOrder;
    private final String titleKey;
    @Nullable
    private final String summaryKey;
    private final Predicate<PlayerRef> visible;
    private final Consumer<CodexPage> body;

    private CodexEntry(@Nonnull Builder builder) {
        this.id = builder.id;
        this.category = builder.category;
        this.sortOrder = builder.sortOrder;
        this.titleKey = builder.titleKey;
        this.summaryKey = builder.summaryKey;
        this.visible = builder.visible;
        this.body = builder.body;
    }

    @Nonnull
    public static Builder builder(@Nonnull String id) {
        return new Builder(id);
    }

    @Nonnull
    public String getId() {
        return id;
    }

    /** The id of the {@link CodexCategory} the entry is filed under. */
    @Nonnull
    public String getCategory() {
        return category;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    @Nonnull
    public Message getTitle() {
        return Text.of(titleKey);
    }

    @Nullable
    public Message getSummary() {
        return summaryKey == null ? null : Text.of(summaryKey);
    }

    public boolean isVisibleTo(@Nonnull PlayerRef playerRef) {
        return visible.test(playerRef);
    }

    /** Writes the entry's body for the reader {@code ref}. */
    @Nonnull
    public CodexPage render(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                            @Nonnull PlayerRef playerRef) {
        CodexPage page = new CodexPage(accessor, ref, playerRef);
        body.accept(page);
        return page;
    }

    /** Builds an entry; category and title are required, it is visible to everyone unless told otherwise. */
    public static final class Builder {
        private final String id;
        private String category;
        private int sortOrder;
        private String titleKey;
        private String summaryKey;
        private Predicate<PlayerRef> visible = playerRef -> true;
        private Consumer<CodexPage> body = page -> {};

        private Builder(@Nonnull String id) {
            this.id = id;
        }

        public Builder category(@Nonnull String category) {
            this.category = category;
            return this;
        }

        public Builder sortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Builder title(@Nonnull String titleKey) {
            this.titleKey = titleKey;
            return this;
        }

        public Builder summary(@Nullable String summaryKey) {
            this.summaryKey = summaryKey;
            return this;
        }

        public Builder visible(@Nonnull Predicate<PlayerRef> visible) {
            this.visible = visible;
            return this;
        }

        public Builder body(@Nonnull Consumer<CodexPage> body) {
            this.body = body;
            return this;
        }

        @Nonnull
        public CodexEntry build() {
            Objects.requireNonNull(category, "category");
            Objects.requireNonNull(titleKey, "title");
            return new CodexEntry(this);
        }
    }
}
