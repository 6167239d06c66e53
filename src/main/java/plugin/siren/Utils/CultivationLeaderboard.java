package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.ProgressionProvider;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;

/**
 * The global cultivation leaderboard: a persistent record of every recorded
 * player, sorted by ascension count, then global level, then Qi.
 *
 * <p>Entries live in memory for fast reads and are persisted to the backing
 * data file on a debounced schedule (at most once a minute, plus whenever
 * {@link #flush()} finds unsaved changes).</p>
 */
public final class CultivationLeaderboard {

    /** Persist to disk at most once per interval after a change is recorded. */
    private static final long PERSIST_INTERVAL_MILLIS = 60_000L;

    /** One player's snapshot; realm and stage are kept as ordinals. */
    public record Entry(UUID uuid, String username, int realmOrdinal, int stageOrdinal,
            float qi, int level, String titleId, int ascensionCount) {
    }

    private static final Map<UUID, Entry> ENTRIES = new ConcurrentHashMap<>();

    private static Config<LeaderboardData> dataFile;
    private static volatile long lastPersistMillis;
    private static volatile boolean dirty;

    private CultivationLeaderboard() {
    }

    /**
     * Binds the backing data file and seeds the in-memory board from it.
     */
    public static void init(@Nonnull Config<LeaderboardData> file) {
        dataFile = file;
        ENTRIES.clear();
        for (LeaderboardEntry e : file.get().getEntries()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(e.getUuid());
            } catch (IllegalArgumentException ignored) {
                continue; // skip rows with a malformed uuid rather than failing the load
            }
            ENTRIES.put(uuid, new Entry(uuid, e.getUsername(), e.getRealmOrdinal(),
                    e.getStageOrdinal(), e.getQi(), e.getLevel(), e.getTitleId(),
                    e.getAscensionCount()));
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d leaderboard entr(ies).", ENTRIES.size());
    }

    /**
     * Records (or refreshes) a player's entry from their current data. Skipped
     * while a test profile is active so a test simulation never lands on the
     * real board. Persists on the debounced schedule.
     */
    public static void record(@Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
            @Nonnull CultivationComponent cultivation) {
        if (!playerRef.isValid()) return;

        CultivationProfilesComponent profiles = store.getComponent(ref,
                CultivationProfilesComponent.getComponentType());
        if (profiles != null && profiles.isTestActive()) return;

        CultivationSettingsComponent settings = store.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        String titleId = settings == null || settings.getTitleId() == null
                ? "" : settings.getTitleId();

        AscensionComponent ascension = store.getComponent(ref,
                AscensionComponent.getComponentType());
        int ascensions = ascension == null ? 0 : ascension.getAscensionCount();

        ENTRIES.put(playerRef.getUuid(), new Entry(playerRef.getUuid(),
                playerRef.getUsername(),
                CultivationManager.getEffectiveRealm(store, ref, cultivation).ordinal(),
                cultivation.getStage().ordinal(),
                CultivationManager.getQi(store, ref, cultivation),
                CultivationManager.getGlobalLevel(store, ref, cultivation),
                titleId, ascensions));

        dirty = true;
        long now = System.currentTimeMillis();
        if (now - lastPersistMillis >= PERSIST_INTERVAL_MILLIS) {
            lastPersistMillis = now;
            persist();
        }
    }

    /** Writes any unsaved changes to disk. */
    public static synchronized void flush() {
        if (dirty) persist();
    }

    private static synchronized void persist() {
        if (dataFile == null) return;
        LeaderboardEntry[] out = new LeaderboardEntry[ENTRIES.size()];
        int i = 0;
        for (Entry e : ENTRIES.values()) {
            if (i >= out.length) break;
            out[i++] = new LeaderboardEntry(e.uuid().toString(), e.username(),
                    e.realmOrdinal(), e.stageOrdinal(), e.qi(), e.level(),
                    e.titleId(), e.ascensionCount());
        }
        dataFile.get().setEntries(i == out.length ? out : Arrays.copyOf(out, i));
        dataFile.save();
        dirty = false;
    }

    /** Returns the recorded entry for a player, or {@code null} if never seen. */
    @Nullable
    public static Entry get(@Nonnull UUID uuid) {
        return ENTRIES.get(uuid);
    }

    /**
     * The top {@code limit} entries, ranked by ascension count, then global
     * level, then Qi (all descending). The returned list is a snapshot;
     * re-invoke to refresh.
     */
    public static List<Entry> top(int limit) {
        List<Entry> all = new ArrayList<>(ENTRIES.values());
        all.sort(Comparator.comparingInt(Entry::ascensionCount)
                .thenComparingInt(Entry::level)
                .thenComparingDouble(Entry::qi)
                .reversed());
        return all.size() > limit ? all.subList(0, limit) : all;
    }

    /**
     * Rendered rank title for a snapshot: the global progression's tier name
     * when active, otherwise the stored realm's translation key (frozen at the
     * time the entry was recorded).
     */
    @Nonnull
    public static Message rankLabelOf(@Nonnull Entry entry) {
        ProgressionProvider progression = CultivationAPI.getProgressionProvider();
        if (progression != null) {
            Message tier = progression.getRankLabelForLevel(entry.level());
            if (tier != null) return tier;
        }
        CultivationRealm[] realms = CultivationRealm.values();
        return Text.of(realms[clamp(entry.realmOrdinal(), realms.length)].getTranslationKey());
    }

    /**
     * Rendered sub-rank for a snapshot: the global progression's sub-tier when
     * the tier is active, otherwise the stored stage's translation key.
     */
    @Nonnull
    public static Message subRankLabelOf(@Nonnull Entry entry) {
        ProgressionProvider progression = CultivationAPI.getProgressionProvider();
        if (progression != null && progression.getRankLabelForLevel(entry.level()) != null) {
            Message sub = progression.getSubRankLabelForLevel(entry.level());
            return sub == null ? Message.empty() : sub;
        }
        CultivationStage[] stages = CultivationStage.values();
        return Text.of(stages[clamp(entry.stageOrdinal(), stages.length)].getTranslationKey());
    }

    private static int clamp(int ordinal, int length) {
        return Math.min(Math.max(ordinal, 0), length - 1);
    }
}
