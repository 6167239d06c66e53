/*
 * Exposes player state and extension registries to other code through static methods only. Each
 * state reader looks up the player's components in the given store and returns a fixed fallback
 * (null, 0, 50, false or Float.MAX_VALUE) when the component is missing; otherwise it hands the
 * component to a manager class. Each registry is an insertion-ordered map keyed by its item's key
 * or mod id, read and written only inside synchronized static methods that share the class lock.
 * Getters return either immutable snapshots or freshly sorted lists, never the maps themselves.
 * The progression provider is kept apart in a volatile field and needs no lock.
 */
package plugin.siren.API;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.SkillTree.SkillTreeStat;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.CultivationModifiers;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.SpiritVeinManager;

/**
 * The public API of the Cultivation plugin for other plugins (and its own pages).
 *
 * <p>Reads a player's cultivation through the plugin's managers, and keeps the registries other
 * plugins extend: titles, palettes, Codex entries and categories, menu pages, admin config sections
 * and player actions, modifier sources, the progression provider, update and build checks and sect
 * banners. Registering under a key that is taken replaces the earlier registration. Events live in
 * the {@code …Events} classes of this package.
 */
public final class CultivationAPI {

    /**
     * LinkedHashMap keeps registration order for the unsorted getters; a put on an existing key
     * replaces the value but keeps the key's first position. The map is not thread-safe itself, so
     * every access below sits in a synchronized method.
     */
    private static final Map<String, CultivationTitle> TITLES = new LinkedHashMap<>();
    private static final Map<String, CultivationPalette> PALETTES = new LinkedHashMap<>();
    /**
     * Categories are keyed by their id() and entries by getId(), so an entry and a category may
     * share an id without clashing.
     */
    private static final Map<String, CodexCategory> CODEX_CATEGORIES = new LinkedHashMap<>();
    private static final Map<String, CodexEntry> CODEX_ENTRIES = new LinkedHashMap<>();
    private static final Map<String, CultivationMenuPage> MENU_PAGES = new LinkedHashMap<>();
    private static final Map<String, AdminConfigSection> ADMIN_SECTIONS = new LinkedHashMap<>();
    private static final Map<String, PlayerAdminAction> PLAYER_ADMIN_ACTIONS = new LinkedHashMap<>();
    /**
     * Update and build checks are keyed by mod id, so each mod holds at most one of each kind.
     */
    private static final Map<String, UpdateCheck> UPDATE_CHECKS = new LinkedHashMap<>();
    private static final Map<String, BuildCheck> BUILD_CHECKS = new LinkedHashMap<>();
    private static final Map<String, SectBanner> SECT_BANNERS = new LinkedHashMap<>();

    /**
     * Volatile so a provider set on one thread is seen by readers on others without the class
     * lock; null means none is installed.
     */
    @Nullable
    private static volatile ProgressionProvider progressionProvider;

    /**
     * No instances; all members are static.
     */
    private CultivationAPI() {}

    // ── Cultivation state ───────────────────────────────────────

    @Nullable
    public static CultivationComponent getCultivationComponent(@Nonnull ComponentAccessor<EntityStore> store,
                                                               @Nonnull Ref<EntityStore> ref) {
        // Null when the entity has no CultivationComponent; the readers below check for this
        // before calling CultivationManager.
        return store.getComponent(ref, CultivationComponent.getComponentType());
    }

    @Nullable
    public static CultivationStateComponent getCultivationStateComponent(
            @Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return store.getComponent(ref, CultivationStateComponent.getComponentType());
    }

    /** The realm the player counts as (the progression provider's equivalent when one is installed). */
    @Nullable
    public static CultivationRealm getRealm(@Nonnull ComponentAccessor<EntityStore> store,
                                            @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = getCultivationComponent(store, ref);
        // The component already fetched is passed on, so the manager does not need to look it up
        // again.
        return cultivation == null ? null : CultivationManager.getEffectiveRealm(store, ref, cultivation);
    }

    /**
     * A player without the component counts as level 0.
     */
    public static int getGlobalLevel(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = getCultivationComponent(store, ref);
        return cultivation == null ? 0 : CultivationManager.getGlobalLevel(store, ref, cultivation);
    }

    /**
     * False without the component, so an unset player is never treated as capped.
     */
    public static boolean isMaxLevel(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = getCultivationComponent(store, ref);
        return cultivation != null && CultivationManager.isMaxLevel(store, ref, cultivation);
    }

    /**
     * Without the component this gives 0.0f, and 0.0f is below the Float.MAX_VALUE fallback of
     * getQiRequiredForNext, so a Qi-versus-requirement comparison fails for such a player.
     */
    public static float getQi(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = getCultivationComponent(store, ref);
        return cultivation == null ? 0.0f : CultivationManager.getQi(store, ref, cultivation);
    }

    /** The Qi the next step needs; {@code Float.MAX_VALUE} at the top or without cultivation. */
    public static float getQiRequiredForNext(@Nonnull ComponentAccessor<EntityStore> store,
                                             @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = getCultivationComponent(store, ref);
        return cultivation == null ? Float.MAX_VALUE : CultivationManager.getQiRequiredForNext(store, ref, cultivation);
    }

    /**
     * False without the component, so a player with no cultivation never shows as ready.
     */
    public static boolean isReadyForBreakthrough(@Nonnull ComponentAccessor<EntityStore> store,
                                                 @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = getCultivationComponent(store, ref);
        return cultivation != null && CultivationManager.isReadyForBreakthrough(store, ref, cultivation);
    }

    /**
     * Same fallback as isReadyForBreakthrough: false when the component is missing.
     */
    public static boolean isReadyForAdvancement(@Nonnull ComponentAccessor<EntityStore> store,
                                                @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = getCultivationComponent(store, ref);
        return cultivation != null && CultivationManager.isReadyForAdvancement(store, ref, cultivation);
    }

    /**
     * Reads the separate state component, not CultivationComponent; false when it is missing.
     */
    public static boolean isMeditating(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        CultivationStateComponent state = getCultivationStateComponent(store, ref);
        return state != null && state.isMeditating();
    }

    /**
     * Re-applies the player's realm stats and refreshes their HUD and leaderboard entry, after
     * something their progression or display depends on changed.
     */
    public static void refreshProgression(@Nonnull ComponentAccessor<EntityStore> store,
                                          @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = getCultivationComponent(store, ref);
        // Returns silently for entities without cultivation, so callers may pass any ref.
        if (cultivation == null) return;
        // Stats are applied first and the HUD refreshed second; both steps receive the same
        // component instance.
        CultivationManager.applyRealmStats(store, ref, cultivation);
        CultivationManager.refreshHud(store, ref, cultivation);
    }

    /**
     * The raw component, which may be null; getRace below does not use it and goes through the
     * manager instead.
     */
    @Nullable
    public static RaceComponent getRaceComponent(@Nonnull ComponentAccessor<EntityStore> store,
                                                 @Nonnull Ref<EntityStore> ref) {
        return store.getComponent(ref, RaceComponent.getComponentType());
    }

    /** The player's race; humans when none was chosen. */
    @Nonnull
    public static PlayerRace getRace(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // Unlike the other readers this does no component lookup or null check of its own; the
        // human fallback comes from CultivationManager.getRace.
        return CultivationManager.getRace(store, ref);
    }

    public static int getAvailableSkillPoints(@Nonnull ComponentAccessor<EntityStore> store,
                                              @Nonnull Ref<EntityStore> ref) {
        // Zero points when the entity has no skill tree component.
        SkillTreeComponent tree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        return tree == null ? 0 : tree.getAvailablePoints();
    }

    // ── Dao ─────────────────────────────────────────────────────

    /** The chosen Dao element (Mandate of Heaven), or {@code null} when none is chosen. */
    @Nullable
    public static DaoElement getDaoElement(@Nonnull ComponentAccessor<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref) {
        // Null covers two cases: no DaoComponent at all, or a component with no chosen element.
        DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
        return dao == null ? null : dao.getChosenElement();
    }

    /** The Yin share of the Yin-Yang alignment in percent; 50 without a Dao. */
    public static float getYinPercent(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
        // A missing component yields the midpoint 50, not 0.
        return dao == null ? 50.0f : dao.getYinPercent();
    }

    public static float getKarma(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
        // Karma falls back to 0 when the component is missing.
        return dao == null ? 0.0f : dao.getKarma();
    }

    @Nullable
    public static CultivationPath getPath(@Nonnull ComponentAccessor<EntityStore> store,
                                          @Nonnull Ref<EntityStore> ref) {
        DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
        CultivationComponent cultivation = getCultivationComponent(store, ref);
        // Needs both components; if either is missing the result is null and DaoManager is not
        // called.
        return dao == null || cultivation == null ? null : DaoManager.getPath(dao, cultivation);
    }

    // ── Beasts, sects, duels, abodes, veins ─────────────────────

    /** The player's bound spirit beast, or {@code null} when they have none. */
    @Nullable
    public static SpiritBeastComponent getBeast(@Nonnull ComponentAccessor<EntityStore> store,
                                                @Nonnull Ref<EntityStore> ref) {
        SpiritBeastComponent beast = store.getComponent(ref, SpiritBeastComponent.getComponentType());
        // The component can exist with no beast bound; that case is reported as null, the same as
        // having no component.
        return beast != null && beast.hasBeast() ? beast : null;
    }

    @Nullable
    public static Sect getSect(@Nonnull UUID player) {
        // Looked up by UUID through SectManager, so no store or ref is needed.
        return SectManager.getSectOf(player);
    }

    @Nullable
    public static DuelManager.Duel getDuel(@Nonnull UUID player) {
        // Also keyed by UUID; the result comes straight from DuelManager.
        return DuelManager.getDuel(player);
    }

    /** The player's own abode (personal dwelling), or {@code null}. */
    @Nullable
    public static Dwelling getAbode(@Nonnull UUID player) {
        // Only the personal dwelling is returned, through DwellingManager.getPersonal.
        return DwellingManager.getPersonal(player);
    }

    /** The spirit vein of a chunk as it is now, without changing it. */
    @Nonnull
    public static SpiritVeinManager.VeinReading readSpiritVein(@Nonnull World world, int chunkX, int chunkZ) {
        // The current epoch-millis is passed as the reading time, so the result reflects the
        // moment of the call.
        return SpiritSenseRange.read(world, chunkX, chunkZ, System.currentTimeMillis());
    }

    // ── Progression provider and modifiers ──────────────────────

    @Nullable
    public static ProgressionProvider getProgressionProvider() {
        return progressionProvider;
    }

    /** Installs (or with {@code null} removes) the provider that replaces the built-in progression. */
    public static void setProgressionProvider(@Nullable ProgressionProvider provider) {
        // A plain volatile write: a second call replaces the first provider without any notice to
        // it.
        progressionProvider = provider;
    }

    /** Registers a modifier source under {@code key}. */
    public static void registerModifierSource(@Nonnull String key, @Nonnull CultivationModifierSource source) {
        // The key is passed straight to CultivationModifiers; what happens on a repeated key is
        // decided there.
        CultivationModifiers.register(key, source);
    }

    /** A stat bonus for {@link CultivationModifierSource#bonuses}. */
    @Nonnull
    public static CultivationBonus newBonus(@Nullable String sourceKey, @Nonnull String statKey, float amount,
                                            boolean percent) {
        // sourceKey may be null; the other arguments are stored as given.
        return new CultivationBonus(sourceKey, statKey, amount, percent);
    }

    /** Stat keys for {@link #newBonus}, shared with the built-in bonuses so totals add up. */
    public static final class BonusStats {
        /**
         * Reuses the skill tree stat's translation key as the stat key, so the key also serves as
         * a lang key.
         */
        public static final String QI_GAIN_PERCENT = SkillTreeStat.QI_GAIN_PERCENT.getTranslationKey();
        public static final String RITUAL_SPEED_PERCENT = "server.customUI.cultivation.bonuses.stat.breakthroughSpeed";

        private BonusStats() {}
    }

    /** How many technique presets a player may keep. */
    public static int getMaxTechniquePresets() {
        // A constant, the same for every player.
        return TechniqueComponent.DEFAULT_MAX_PRESETS;
    }


    // ── Titles ──────────────────────────────────────────────────

    public static synchronized void registerTitle(@Nonnull CultivationTitle title) {
        // Put replaces any earlier title registered under the same key.
        TITLES.put(title.getKey(), title);
    }

    public static synchronized void unregisterTitle(@Nonnull String key) {
        // Removing an unknown key does nothing.
        TITLES.remove(key);
    }

    @Nullable
    public static synchronized CultivationTitle getTitle(@Nonnull String key) {
        return TITLES.get(key);
    }

    // ── Palettes ────────────────────────────────────────────────

    public static synchronized void registerPalette(@Nonnull CultivationPalette palette) {
        PALETTES.put(palette.getKey(), palette);
    }

    @Nonnull
    public static synchronized List<CultivationPalette> getPalettes() {
        // An immutable snapshot: titles added later do not appear in it, and callers cannot modify
        // it.
        return List.copyOf(PALETTES.values());
    }

    @Nullable
    public static synchronized CultivationPalette getPalette(@Nullable String key) {
        // A null key short-circuits to null without reaching the map.
        return key == null ? null : PALETTES.get(key);
    }

    /**
     * The palette the player wears: the one their settings name, if it is registered and still
     * available to them; otherwise {@code null} (the default look).
     */
    @Nullable
    public static CultivationPalette getPalette(@Nonnull ComponentAccessor<EntityStore> store,
                                                @Nonnull Ref<EntityStore> ref) {
        // Missing settings give null, which the next step treats as no palette.
        CultivationSettingsComponent settings = store.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        // The id from settings goes through getPalette(String), so an unset or unregistered id
        // also yields null.
        CultivationPalette palette = settings == null ? null : getPalette(settings.getPaletteId());
        if (palette == null) return null;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // When the entity has no PlayerRef, the palette is returned without an availability check.
        // Example: palette "jade" is registered and named in the settings; with a PlayerRef for
        // whom isAvailableTo is false the result is null; with no PlayerRef the result is "jade".
        return playerRef == null || palette.isAvailableTo(playerRef) ? palette : null;
    }

    /** The {@code .ui} document to append for {@code path}: the palette's variant, or {@code path}. */
    @Nonnull
    public static String document(@Nullable CultivationPalette palette, @Nonnull String path) {
        // Null palette passes the path through unchanged, so callers need no null check of their
        // own.
        return palette == null ? path : palette.document(path);
    }

    // ── Codex ───────────────────────────────────────────────────

    public static synchronized void registerCodexCategory(@Nonnull CodexCategory category) {
        // Keyed by id(); a second category with the same id replaces the first.
        CODEX_CATEGORIES.put(category.id(), category);
    }

    public static synchronized void registerCodexEntry(@Nonnull CodexEntry entry) {
        // Keyed by getId(); re-registering an id swaps in the new entry.
        CODEX_ENTRIES.put(entry.getId(), entry);
    }

    /** The categories, lowest sort order first. */
    @Nonnull
    public static synchronized List<CodexCategory> getCodexCategories() {
        // A fresh mutable copy, so sorting it leaves the map order untouched.
        List<CodexCategory> categories = new ArrayList<>(CODEX_CATEGORIES.values());
        // List.sort is stable, so equal sort orders keep registration order. Example: A(5), B(0),
        // C(5) registered in that order come out as B, A, C.
        categories.sort(Comparator.comparingInt(CodexCategory::sortOrder));
        return categories;
    }


    /** The entries, lowest sort order first. */
    @Nonnull
    public static synchronized List<CodexEntry> getCodexEntries() {
        // All entries across every category in one list; neither category nor isVisibleTo is
        // applied here.
        List<CodexEntry> entries = new ArrayList<>(CODEX_ENTRIES.values());
        // Stable sort, so entries with the same sortOrder stay in registration order.
        entries.sort(Comparator.comparingInt(CodexEntry::getSortOrder));
        return entries;
    }

    // ── Menu pages ──────────────────────────────────────────────

    public static synchronized void registerMenuPage(@Nonnull CultivationMenuPage page) {
        // Keyed by getKey(); a repeated key replaces the earlier page.
        MENU_PAGES.put(page.getKey(), page);
    }

    @Nonnull
    public static synchronized List<CultivationMenuPage> getMenuPages() {
        // Registration order, unsorted, as an immutable snapshot.
        return List.copyOf(MENU_PAGES.values());
    }

    @Nullable
    public static synchronized CultivationMenuPage getMenuPage(@Nonnull String key) {
        // Null when no page has this key.
        return MENU_PAGES.get(key);
    }

    /** Opens {@code page} for the player {@code ref}. */
    public static void openMenuPage(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull CustomUIPage page) {
        // Does nothing when the entity has no Player component.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) {
            player.getPageManager().openCustomPage(ref, store, page);
        }
    }

    // ── Admin page ──────────────────────────────────────────────

    /**
     * A config section for the admin page.
     *
     * @param sortOrder place among the sections, lower first
     * @param onSave    persists the config after its fields were edited
     */
    @Nonnull
    public static AdminConfigSection newAdminConfigSection(@Nonnull String key, @Nonnull String labelKey,
                                                           @Nonnull String hintKey, int sortOrder,
                                                           @Nonnull Runnable onSave,
                                                           @Nonnull List<AdminConfigField> fields) {
        // Only builds the section; it is not listed until passed to registerAdminConfigSection.
        return new AdminConfigSection(key, labelKey, hintKey, sortOrder, onSave, fields);
    }

    /** A decimal number field. */
    @Nonnull
    public static AdminConfigField newAdminConfigField(@Nonnull String key, @Nonnull Message label,
                                                       @Nonnull DoubleSupplier getter,
                                                       @Nonnull DoubleConsumer setter) {
        // Wraps the supplier and consumer without adapting them.
        return AdminConfigField.number(key, label, getter, setter);
    }

    /** A whole number field. */
    @Nonnull
    public static AdminConfigField newAdminIntField(@Nonnull String key, @Nonnull Message label,
                                                    @Nonnull IntSupplier getter, @Nonnull IntConsumer setter) {
        // The edited double is rounded with Math.rint, so halves go to the even neighbour (2.5
        // becomes 2, 3.5 becomes 4) before the int cast, which clamps values outside the int
        // range.
        return AdminConfigField.integer(key, label, getter::getAsInt, value -> setter.accept((int) Math.rint(value)));
    }

    /** An on/off field. */
    @Nonnull
    public static AdminConfigField newAdminBooleanField(@Nonnull String key, @Nonnull Message label,
                                                        @Nonnull BooleanSupplier getter,
                                                        @Nonnull Consumer<Boolean> setter) {
        // Wraps the supplier and setter as an on/off field.
        return AdminConfigField.bool(key, label, getter, setter);
    }

    /** A text field. */
    @Nonnull
    public static AdminConfigField newAdminTextField(@Nonnull String key, @Nonnull Message label,
                                                     @Nonnull Supplier<String> getter,
                                                     @Nonnull Consumer<String> setter) {
        // Wraps the text getter and setter without adapting them.
        return AdminConfigField.text(key, label, getter, setter);
    }

    public static synchronized void registerAdminConfigSection(@Nonnull AdminConfigSection section) {
        // Keyed by getKey(); re-registering a key replaces the section.
        ADMIN_SECTIONS.put(section.getKey(), section);
    }

    /** The sections, lowest sort order first. */
    @Nonnull
    public static synchronized List<AdminConfigSection> getAdminConfigSections() {
        List<AdminConfigSection> sections = new ArrayList<>(ADMIN_SECTIONS.values());
        // Stable sort on getSortOrder, so ties keep registration order.
        sections.sort(Comparator.comparingInt(AdminConfigSection::getSortOrder));
        return sections;
    }

    public static synchronized void registerPlayerAdminAction(@Nonnull PlayerAdminAction action) {
        // Keyed by getKey(); listed in registration order, not sorted.
        PLAYER_ADMIN_ACTIONS.put(action.getKey(), action);
    }

    @Nonnull
    public static synchronized List<PlayerAdminAction> getPlayerAdminActions() {
        // Immutable snapshot in registration order.
        return List.copyOf(PLAYER_ADMIN_ACTIONS.values());
    }

    // ── Update and build checks ─────────────────────────────────

    public static synchronized void registerUpdateCheck(@Nonnull UpdateCheck check) {
        // Keyed by mod id, so one update check per mod; a second registration replaces the first.
        UPDATE_CHECKS.put(check.getModId(), check);
    }

    @Nonnull
    public static synchronized List<UpdateCheck> getUpdateChecks() {
        // Immutable snapshot in registration order.
        return List.copyOf(UPDATE_CHECKS.values());
    }

    public static synchronized void registerBuildCheck(@Nonnull BuildCheck check) {
        // Same one-per-mod-id rule as the update checks.
        BUILD_CHECKS.put(check.getModId(), check);
    }

    @Nonnull
    public static synchronized List<BuildCheck> getBuildChecks() {
        // Immutable snapshot in registration order.
        return List.copyOf(BUILD_CHECKS.values());
    }

    // ── Sect banners ────────────────────────────────────────────

    public static synchronized void registerSectBanner(@Nonnull SectBanner banner) {
        // Keyed by getKey(); a repeated key replaces the earlier banner.
        SECT_BANNERS.put(banner.getKey(), banner);
    }

    /** The banner with {@code key}; {@code null} for none, an empty key or an unknown one. */
    @Nullable
    public static synchronized SectBanner getSectBanner(@Nullable String key) {
        // An empty key counts as no banner and returns null without a map lookup.
        return key == null || key.isEmpty() ? null : SECT_BANNERS.get(key);
    }

    @Nonnull
    public static synchronized List<SectBanner> getSectBanners() {
        // Immutable snapshot in registration order.
        return List.copyOf(SECT_BANNERS.values());
    }
}
