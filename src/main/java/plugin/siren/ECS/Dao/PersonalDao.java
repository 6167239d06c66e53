package plugin.siren.ECS.Dao;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Text;

/**
 * A Personal Dao: a Way earned through comprehension (see
 * {@link plugin.siren.Utils.Dao.DaoComprehensionManager DaoComprehensionManager})
 * and then manifested, with live consequences supplied by its {@link Manifestation}.
 * <p>
 * Personal Dao are defined in code through {@link #builder(String)}.
 */
public final class PersonalDao implements DaoComprehensionManager.Subject {

    /** Sort order low enough that a Way lists ahead of the default. */
    public static final int SORT_FIRST = 100;
    /** The default sort order every subject gets unless its author says otherwise. */
    public static final int SORT_DEFAULT = 1_000;

    private final String key;
    private final Supplier<Message> name;
    private final Supplier<Message> description;
    private final Supplier<Message> howToComprehend;
    private final int sortOrder;
    private final float manifestThreshold;
    private final float maxComprehension;
    private final boolean hiddenUntilComprehended;
    private final Predicate<PlayerRef> visible;
    private final Manifestation manifestation;

    private PersonalDao(Builder builder) {
        this.key = builder.key;
        this.name = builder.name;
        this.description = builder.description;
        this.howToComprehend = builder.howToComprehend;
        this.sortOrder = builder.sortOrder;
        this.manifestThreshold = builder.manifestThreshold;
        this.maxComprehension = builder.maxComprehension;
        this.hiddenUntilComprehended = builder.hiddenUntilComprehended;
        this.visible = builder.visible;
        this.manifestation = builder.manifestation;
    }

    /** Starts a builder for a Personal Dao with the given stable key. */
    @Nonnull
    public static Builder builder(@Nonnull String key) {
        return new Builder(key);
    }

    /** Stable identifier. */
    @Nonnull
    public String getKey() {
        return key;
    }

    @Nonnull
    public Message getName() {
        return name.get();
    }

    @Nonnull
    public Message getDescription() {
        return description.get();
    }

    @Nonnull
    public Message getHowToComprehend() {
        return howToComprehend.get();
    }

    /** Catalog sort order; lower lists first. */
    public int getSortOrder() {
        return sortOrder;
    }

    /** The comprehension a cultivator needs before they may manifest the Way. */
    public float getManifestThreshold() {
        return manifestThreshold;
    }

    /** Comprehension ceiling for this Way. */
    @Override
    public float getMaxComprehension() {
        return maxComprehension;
    }

    /** Whether this Way stays hidden from players until they have comprehended some of it. */
    public boolean isHiddenUntilComprehended() {
        return hiddenUntilComprehended;
    }

    /** Whether this Way may be seen by the given player at all. Defaults to everyone. */
    public boolean isVisibleTo(@Nonnull PlayerRef playerRef) {
        return visible == null || visible.test(playerRef);
    }

    @Nonnull
    public Manifestation getManifestation() {
        return manifestation;
    }

    /** The comprehension subject key is the Way's own key. */
    @Override
    @Nonnull
    public String getSubjectKey() {
        return getKey();
    }

    /** The comprehension subject name is the Way's display name. */
    @Override
    @Nonnull
    public Message getSubjectName() {
        return getName();
    }

    /** Fluent builder for {@link PersonalDao}. The key and the how-to-comprehend text are
     *  mandatory; everything else has a default. */
    public static final class Builder {
        private final String key;
        private Supplier<Message> name;
        private Supplier<Message> description = () -> Message.raw("");
        private Supplier<Message> howToComprehend;
        private int sortOrder = SORT_DEFAULT;
        private float manifestThreshold = 100.0f;
        private float maxComprehension = 500.0f;
        private boolean hiddenUntilComprehended = false;
        private Predicate<PlayerRef> visible;
        private Manifestation manifestation = new Manifestation() {};

        private Builder(@Nonnull String key) {
            this.key = key;
            this.name = () -> Message.raw(key);
        }

        /** Display name as a translation key resolved per player at read time. */
        @Nonnull
        public Builder name(@Nonnull String translationKey) {
            this.name = () -> Text.of(translationKey);
            return this;
        }

        /** Display name as a prebuilt message. */
        @Nonnull
        public Builder name(@Nonnull Message name) {
            this.name = () -> name;
            return this;
        }

        /** Display name resolved by the given supplier at read time. */
        @Nonnull
        public Builder name(@Nonnull Supplier<Message> name) {
            this.name = name;
            return this;
        }

        /** Description as a translation key resolved per player at read time. */
        @Nonnull
        public Builder description(@Nonnull String translationKey) {
            this.description = () -> Text.of(translationKey);
            return this;
        }

        /** Description as a prebuilt message. */
        @Nonnull
        public Builder description(@Nonnull Message description) {
            this.description = () -> description;
            return this;
        }

        /** Description resolved by the given supplier at read time. */
        @Nonnull
        public Builder description(@Nonnull Supplier<Message> description) {
            this.description = description;
            return this;
        }

        /** How-to-comprehend as a translation key resolved per player at read time. */
        @Nonnull
        public Builder howToComprehend(@Nonnull String translationKey) {
            this.howToComprehend = () -> Text.of(translationKey);
            return this;
        }

        /** How-to-comprehend as a prebuilt message. */
        @Nonnull
        public Builder howToComprehend(@Nonnull Message howToComprehend) {
            this.howToComprehend = () -> howToComprehend;
            return this;
        }

        /** How-to-comprehend resolved by the given supplier at read time. */
        @Nonnull
        public Builder howToComprehend(@Nonnull Supplier<Message> howToComprehend) {
            this.howToComprehend = howToComprehend;
            return this;
        }

        /** Catalog sort order; lower lists first. Default {@link #SORT_DEFAULT}. */
        @Nonnull
        public Builder sortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        /** The comprehension needed before the Way may be manifested. Defaults to 100. */
        @Nonnull
        public Builder manifestThreshold(float manifestThreshold) {
            this.manifestThreshold = manifestThreshold;
            return this;
        }

        /** The way's comprehension ceiling - see {@link #getMaxComprehension()}. Defaults to 500. */
        @Nonnull
        public Builder maxComprehension(float maxComprehension) {
            this.maxComprehension = maxComprehension;
            return this;
        }

        /** Whether the Way stays hidden until comprehended - see
         *  {@link #isHiddenUntilComprehended()}. Off by default. */
        @Nonnull
        public Builder hiddenUntilComprehended(boolean hiddenUntilComprehended) {
            this.hiddenUntilComprehended = hiddenUntilComprehended;
            return this;
        }

        /** Restricts the Way to players the predicate admits. */
        @Nonnull
        public Builder visible(@Nonnull Predicate<PlayerRef> visible) {
            this.visible = visible;
            return this;
        }

        /** Supplies the Way's live consequences; the default does nothing. */
        @Nonnull
        public Builder manifestation(@Nonnull Manifestation manifestation) {
            this.manifestation = manifestation;
            return this;
        }

        /** Assembles the immutable {@link PersonalDao}; fails when the key or the
         *  how-to-comprehend text is missing. */
        @Nonnull
        public PersonalDao build() {
            if (key == null || key.isEmpty()) {
                throw new IllegalStateException("A Personal Dao needs an id.");
            }
            if (howToComprehend == null) {
                throw new IllegalStateException("Personal Dao '" + key
                        + "' has no howToComprehend - a Way with no stated way to earn it is unplayable.");
            }
            return new PersonalDao(this);
        }
    }

    /**
     * Live consequences while a Personal Dao is <em>manifested</em>. Every hook has a
     * pass-through default.
     */
    public interface Manifestation {

        /**
         * Scales outgoing damage for this Way's wielder.
         * <em>Default: unscaled (1.0).</em>
         *
         * @param fraction the way's comprehension fraction
         */
        default float outgoingDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                @Nonnull Ref<EntityStore> attackerRef, @Nullable Ref<EntityStore> targetRef,
                float fraction) {
            return 1.0f;
        }

        /**
         * Adjusts the price of a technique about to be performed.
         * <em>Default: leave the cost as declared.</em>
         *
         * @param fraction the way's comprehension fraction
         */
        default void priceTechnique(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                @Nonnull TechniqueEvents.PreTechniquePerformEvent event, float fraction) {
        }

        /**
         * Fires when this Way becomes manifested. <em>Default: nothing.</em>
         *
         * @param playerRef the manifester, or null
         */
        default void onManifested(@Nonnull ComponentAccessor<EntityStore> accessor,
                @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
        }

        /**
         * Fires when this Way stops being manifested. <em>Default: nothing.</em>
         *
         * @param playerRef the wielder, or null
         */
        default void onSetAside(@Nonnull ComponentAccessor<EntityStore> accessor,
                @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
        }
    }
}
