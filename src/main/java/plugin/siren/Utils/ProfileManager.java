package plugin.siren.Utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Components.TechniqueMasteryComponent;

/**
 * Cultivation profiles: a player may keep up to {@value #MAX_PROFILES} named snapshots of their
 * progression (cultivation, skill tree, Dao, techniques and their mastery, body tempering, fist
 * art, ascensions) and switch between them; the state they leave is saved into the profile they
 * leave. A test profile is a simulation: the real state is backed up, the player may then change
 * it freely (their leaderboard entry is frozen meanwhile), and after {@link #TEST_DURATION_MILLIS}
 * or when they end it the backup is put back. Profiles live in the {@link ProfilesData} file;
 * players who never used profiles have no record there.
 */
public final class ProfileManager {

    /** The outcome of a profile action. */
    public enum Result {
        OK,
        /** The player's cultivation is not there (yet). */
        NOT_READY,
        /** Meditating or in a breakthrough ritual: the state is not switched under it. */
        BUSY,
        TEST_ACTIVE,
        NO_TEST,
        UNKNOWN_PROFILE,
        ACTIVE_PROFILE,
        LIMIT_REACHED,
        BAD_NAME
    }

    public static final String DEFAULT_PROFILE = "Main";
    public static final int MAX_PROFILES = 3;
    public static final long TEST_DURATION_MILLIS = 30L * 60L * 1000L;

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9 _-]{1,24}");

    /** One saved component of a snapshot. */
    private record Part<T extends Component<EntityStore>>(String id, Supplier<ComponentType<EntityStore, T>> type,
                                                          BuilderCodec<T> codec, Supplier<T> fresh) {
        @Nullable
        JsonElement encode(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
            ComponentType<EntityStore, T> componentType = type.get();
            T component = componentType == null ? null : store.getComponent(ref, componentType);
            return component == null ? null : codec.encode(component);
        }

        void load(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nullable JsonElement json) {
            ComponentType<EntityStore, T> componentType = type.get();
            if (componentType == null) return;
            store.putComponent(ref, componentType, json == null || json.isJsonNull() ? fresh.get() : codec.decode(json));
        }
    }

    private static final List<Part<?>> PARTS = List.of(
            new Part<>("Cultivation", CultivationComponent::getComponentType, CultivationComponent.CODEC, CultivationComponent::new),
            new Part<>("SkillTree", SkillTreeComponent::getComponentType, SkillTreeComponent.CODEC, SkillTreeComponent::new),
            new Part<>("Dao", DaoComponent::getComponentType, DaoComponent.CODEC, DaoComponent::new),
            new Part<>("Technique", TechniqueComponent::getComponentType, TechniqueComponent.CODEC, TechniqueComponent::new),
            new Part<>("TechniqueMastery", TechniqueMasteryComponent::getComponentType, TechniqueMasteryComponent.CODEC,
                    TechniqueMasteryComponent::new),
            new Part<>("BodyTempering", BodyTemperingComponent::getComponentType, BodyTemperingComponent.CODEC,
                    BodyTemperingComponent::new),
            new Part<>("Fist", FistComponent::getComponentType, FistComponent.CODEC, FistComponent::new),
            new Part<>("Ascension", AscensionComponent::getComponentType, AscensionComponent.CODEC, AscensionComponent::new));

    private static final Map<UUID, ProfilesData.PlayerProfiles> PLAYERS = new ConcurrentHashMap<>();
    @Nullable
    private static Config<ProfilesData> dataFile;

    private ProfileManager() {}

    /** Binds the data file and reads every player's profiles from it. */
    public static synchronized void init(@Nonnull Config<ProfilesData> file) {
        dataFile = file;
        PLAYERS.clear();
        for (ProfilesData.PlayerProfiles profiles : file.get().getPlayers()) {
            try {
                PLAYERS.put(UUID.fromString(profiles.getUuid()), profiles);
            } catch (IllegalArgumentException ignored) {
                // a record with a malformed uuid belongs to nobody
            }
        }
        Cultivation.LOGGER.atInfo().log("Loaded cultivation profiles of %d player(s).", PLAYERS.size());
    }

    // ── Reading ─────────────────────────────────────────────────

    /** The name of the player's active profile. */
    @Nonnull
    public static String getActive(@Nonnull UUID player) {
        ProfilesData.PlayerProfiles profiles = PLAYERS.get(player);
        return profiles == null || profiles.getActive().isEmpty() ? DEFAULT_PROFILE : profiles.getActive();
    }

    /** The names of the player's saved profiles, in the order they were made. */
    @Nonnull
    public static List<String> getProfiles(@Nonnull UUID player) {
        ProfilesData.PlayerProfiles profiles = PLAYERS.get(player);
        List<String> names = new ArrayList<>();
        if (profiles != null) {
            for (ProfilesData.Profile profile : profiles.getProfiles()) names.add(profile.getName());
        }
        return names;
    }

    public static boolean isTestActive(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        CultivationProfilesComponent component = flagOf(store, ref);
        return component != null && component.isTestActive();
    }

    /** Milliseconds the player's test profile has left, 0 when none runs. */
    public static long getTestRemainingMillis(@Nonnull UUID player, long nowMillis) {
        ProfilesData.PlayerProfiles profiles = PLAYERS.get(player);
        return profiles == null || !profiles.hasTest() ? 0L : Math.max(0L, profiles.getTestExpiresAtMillis() - nowMillis);
    }

    // ── Profiles ────────────────────────────────────────────────

    /**
     * Saves the player's current state into their active profile, as when they leave. Players who
     * never used profiles, and a running test, save nothing.
     */
    @Nonnull
    public static Result save(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || store.getComponent(ref, CultivationComponent.getComponentType()) == null) {
            return Result.NOT_READY;
        }
        if (isTestActive(store, ref)) return Result.TEST_ACTIVE;
        ProfilesData.PlayerProfiles profiles = PLAYERS.get(playerRef.getUuid());
        if (profiles == null) return Result.OK;
        put(profiles, getActive(playerRef.getUuid()), snapshot(store, ref));
        persist();
        return Result.OK;
    }

    /**
     * Saves the current state under {@code name} (a new profile, or over an existing one) and makes
     * it the active profile. The profile being left keeps its last save, or this state if it had
     * none.
     */
    @Nonnull
    public static Result saveAs(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nonnull PlayerRef playerRef, @Nullable String name) {
        String cleaned = clean(name);
        if (cleaned == null) return Result.BAD_NAME;
        if (store.getComponent(ref, CultivationComponent.getComponentType()) == null) return Result.NOT_READY;
        if (isTestActive(store, ref)) return Result.TEST_ACTIVE;

        ProfilesData.PlayerProfiles existing = PLAYERS.get(playerRef.getUuid());
        String active = getActive(playerRef.getUuid());
        int saved = existing == null ? 0 : existing.getProfiles().length;
        int needed = (existing == null || find(existing, cleaned) == null ? 1 : 0)
                + (!active.equalsIgnoreCase(cleaned) && (existing == null || find(existing, active) == null) ? 1 : 0);
        if (saved + needed > MAX_PROFILES) return Result.LIMIT_REACHED;

        ProfilesData.PlayerProfiles profiles = profilesOf(playerRef.getUuid());
        String snapshot = snapshot(store, ref);
        if (find(profiles, active) == null) put(profiles, active, snapshot);
        put(profiles, cleaned, snapshot);
        profiles.setActive(find(profiles, cleaned).getName());
        persist();
        return Result.OK;
    }

    /** Saves the current state into the active profile and takes on the profile {@code name}. */
    @Nonnull
    public static Result switchTo(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull PlayerRef playerRef, @Nullable String name) {
        if (store.getComponent(ref, CultivationComponent.getComponentType()) == null) return Result.NOT_READY;
        if (isTestActive(store, ref)) return Result.TEST_ACTIVE;
        if (isBusy(store, ref)) return Result.BUSY;
        ProfilesData.PlayerProfiles profiles = PLAYERS.get(playerRef.getUuid());
        ProfilesData.Profile target = profiles == null || name == null ? null : find(profiles, name.trim());
        if (target == null) return Result.UNKNOWN_PROFILE;
        String active = getActive(playerRef.getUuid());
        if (target.getName().equalsIgnoreCase(active)) return Result.ACTIVE_PROFILE;

        put(profiles, active, snapshot(store, ref));
        load(store, ref, playerRef, target.getSnapshot());
        profiles.setActive(target.getName());
        persist();
        return Result.OK;
    }

    /** Deletes a saved profile other than the active one. */
    @Nonnull
    public static Result delete(@Nonnull UUID player, @Nullable String name) {
        ProfilesData.PlayerProfiles profiles = PLAYERS.get(player);
        ProfilesData.Profile target = profiles == null || name == null ? null : find(profiles, name.trim());
        if (target == null) return Result.UNKNOWN_PROFILE;
        if (target.getName().equalsIgnoreCase(getActive(player))) return Result.ACTIVE_PROFILE;
        List<ProfilesData.Profile> kept = new ArrayList<>(List.of(profiles.getProfiles()));
        kept.remove(target);
        profiles.setProfiles(kept.toArray(ProfilesData.Profile[]::new));
        persist();
        return Result.OK;
    }

    // ── Test profile ────────────────────────────────────────────

    /** Backs up the real state and starts a test profile that runs out after {@link #TEST_DURATION_MILLIS}. */
    @Nonnull
    public static Result startTest(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef, long nowMillis) {
        if (store.getComponent(ref, CultivationComponent.getComponentType()) == null
                || CultivationProfilesComponent.getComponentType() == null) {
            return Result.NOT_READY;
        }
        if (isTestActive(store, ref)) return Result.TEST_ACTIVE;
        if (isBusy(store, ref)) return Result.BUSY;
        ProfilesData.PlayerProfiles profiles = profilesOf(playerRef.getUuid());
        profiles.setTest(snapshot(store, ref), nowMillis + TEST_DURATION_MILLIS);
        store.ensureAndGetComponent(ref, CultivationProfilesComponent.getComponentType()).setTestActive(true);
        persist();
        return Result.OK;
    }

    /** Ends the test profile: the real state from before it is put back. */
    @Nonnull
    public static Result endTest(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 @Nonnull PlayerRef playerRef) {
        CultivationProfilesComponent component = flagOf(store, ref);
        ProfilesData.PlayerProfiles profiles = PLAYERS.get(playerRef.getUuid());
        if (profiles == null || !profiles.hasTest()) {
            if (component != null) component.setTestActive(false);
            return Result.NO_TEST;
        }
        if (isBusy(store, ref)) return Result.BUSY;
        String backup = profiles.getTestBackup();
        profiles.setTest("", 0L);
        if (component != null) component.setTestActive(false);
        load(store, ref, playerRef, backup);
        if (profiles.getProfiles().length == 0) PLAYERS.remove(playerRef.getUuid());
        persist();
        return Result.OK;
    }

    /**
     * Ends the player's test profile if it has run out by {@code nowMillis} (also while they were
     * away). @return whether a test ended
     */
    public static boolean expireTest(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull PlayerRef playerRef, long nowMillis) {
        ProfilesData.PlayerProfiles profiles = PLAYERS.get(playerRef.getUuid());
        if (profiles == null || !profiles.hasTest()) {
            // No backup to go back to: a stale flag is simply cleared.
            CultivationProfilesComponent component = flagOf(store, ref);
            if (component != null && component.isTestActive()) component.setTestActive(false);
            return false;
        }
        if (nowMillis < profiles.getTestExpiresAtMillis()) {
            // The test still runs (the flag is set again should the player's save have lost it).
            if (CultivationProfilesComponent.getComponentType() != null) {
                store.ensureAndGetComponent(ref, CultivationProfilesComponent.getComponentType()).setTestActive(true);
            }
            return false;
        }
        return endTest(store, ref, playerRef) == Result.OK;
    }

    // ── Internals ───────────────────────────────────────────────

    @Nullable
    private static CultivationProfilesComponent flagOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        ComponentType<EntityStore, CultivationProfilesComponent> type = CultivationProfilesComponent.getComponentType();
        return type == null ? null : store.getComponent(ref, type);
    }

    private static boolean isBusy(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        return state != null && (state.isMeditating() || state.isBreakthroughAttempting()
                || state.isAdvancementAttempting());
    }

    @Nonnull
    private static String snapshot(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        JsonObject snapshot = new JsonObject();
        for (Part<?> part : PARTS) {
            JsonElement json = part.encode(store, ref);
            if (json != null) snapshot.add(part.id(), json);
        }
        return snapshot.toString();
    }

    /** Puts the snapshot's components on the player and re-applies what depends on them. */
    private static void load(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                             @Nonnull PlayerRef playerRef, @Nonnull String snapshot) {
        JsonObject parts;
        try {
            parts = JsonParser.parseString(snapshot).getAsJsonObject();
        } catch (RuntimeException e) {
            Cultivation.LOGGER.atWarning().withCause(e).log("Unreadable cultivation profile of %s; starting it fresh.",
                    playerRef.getUsername());
            parts = new JsonObject();
        }
        for (Part<?> part : PARTS) {
            part.load(store, ref, parts.get(part.id()));
        }
        SkillTreeComponent tree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        if (tree != null) SkillTreeManager.applyModifiers(store, ref, tree);
        CultivationAPI.refreshProgression(store, ref);
        TechniqueHotkeys.invalidateBinds(playerRef.getUuid());
    }

    @Nonnull
    private static ProfilesData.PlayerProfiles profilesOf(@Nonnull UUID player) {
        return PLAYERS.computeIfAbsent(player, uuid -> new ProfilesData.PlayerProfiles(uuid.toString(), DEFAULT_PROFILE));
    }

    @Nullable
    private static ProfilesData.Profile find(@Nonnull ProfilesData.PlayerProfiles profiles, @Nonnull String name) {
        for (ProfilesData.Profile profile : profiles.getProfiles()) {
            if (profile.getName().equalsIgnoreCase(name)) return profile;
        }
        return null;
    }

    private static void put(@Nonnull ProfilesData.PlayerProfiles profiles, @Nonnull String name, @Nonnull String snapshot) {
        ProfilesData.Profile existing = find(profiles, name);
        if (existing != null) {
            existing.setSnapshot(snapshot);
            return;
        }
        List<ProfilesData.Profile> all = new ArrayList<>(List.of(profiles.getProfiles()));
        all.add(new ProfilesData.Profile(name, snapshot));
        profiles.setProfiles(all.toArray(ProfilesData.Profile[]::new));
    }

    @Nullable
    private static String clean(@Nullable String name) {
        if (name == null) return null;
        String trimmed = name.trim();
        return NAME.matcher(trimmed).matches() ? trimmed : null;
    }

    private static synchronized void persist() {
        if (dataFile == null) return;
        dataFile.get().setPlayers(PLAYERS.values().toArray(ProfilesData.PlayerProfiles[]::new));
        dataFile.save();
    }
}
