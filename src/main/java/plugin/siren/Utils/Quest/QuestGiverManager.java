package plugin.siren.Utils.Quest;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.QuestGiverComponent;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.QuestConfig;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;

/**
 * The wandering quest giver, as a world service. Every enabled chain that declares a
 * {@link QuestChain#getGiverRoleId() giver role} gets one spawned-and-timed slot per world.
 *
 * <p><b>Timing.</b> A slot stays closed for {@code giverVisitIntervalHours} (a randomised offset at
 * first sight), then spawns the giver near a random online player and holds it open for
 * {@code giverVisitDurationMinutes} before it is despawned. Worlds without online players get
 * no giver.
 *
 * <p><b>Hook seam.</b> {@link #SITE_ROLLER} is a {@link QuestManager.SiteRoller}: it reads the
 * current giver position and places the site {@code minDistance..maxDistance} blocks out at a
 * random bearing, in the giver's own world. {@link #getVisit} exposes the giver's position.
 *
 * <p><b>Persistence.</b> None. The visit slots are process-local state; after a restart every
 * slot re-randomises its next visit.
 */
public final class QuestGiverManager {

    /** Per world + chain: the visit cycle's state. */
    private static final Map<String, WorldVisit> VISITS = new ConcurrentHashMap<>();

    /**
     * Add-on locators consulted by {@link #getVisit} when no own visit is open: the hook by which
     * a giver outside this manager's own visit cycle can report its position. Registered through
     * {@link #registerSupplementalLocator}.
     */
    private static final List<java.util.function.BiFunction<String, String, GiverSnapshot>>
            SUPPLEMENTAL_LOCATORS = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Adds a locator to {@link #getVisit}.
     *
     * @param locator answers the giver position for a (world, chain) pair, or {@code null} when
     *                it has none.
     */
    public static void registerSupplementalLocator(
            @Nonnull java.util.function.BiFunction<String, String, GiverSnapshot> locator) {
        // Registration order decides which locator answers first in getVisit.
        SUPPLEMENTAL_LOCATORS.add(locator);
    }

    private QuestGiverManager() { }

    /** Mirrors {@link QuestManager#isEnabled()}. */
    public static boolean isEnabled() {
        return QuestManager.isEnabled();
    }

    /** One wandering quest-giver slot per (world, chain). */
    private static final class WorldVisit {
        /** Immutable identity — lets {@link #getActiveVisits} filter in place. */
        final String world;
        final String chainId;

        /** Epoch-millis of the next spawn attempt; {@code -1} = first sight, randomised on tick. */
        volatile long nextDueAtMillis = -1L;

        /** The live NPC entity, or {@code null} between visits / not yet spawned. */
        @Nullable volatile Ref<EntityStore> npcRef;

        /** Epoch-millis at/after which the visit is despawned. */
        volatile long closesAtMillis;

        /** The giver's last known position, refreshed while the visit is open. */
        @Nonnull
        volatile Vector3dc position = new Vector3d();

        WorldVisit(@Nonnull String world, @Nonnull String chainId) {
            this.world = world;
            this.chainId = chainId;
        }
    }

    /** Map key of a (world, chain) slot. */
    @Nonnull
    private static String key(@Nonnull String world, @Nonnull String chainId) {
        // "|" separates the two parts of the key. getVisit rebuilds the key the same way to find a
        // slot.
        return world + "|" + chainId;
    }

    /** World-thread pulse for one world. */
    public static void tick(@Nonnull Store<EntityStore> store, @Nonnull World world, long now) {
        if (!isEnabled()) return;
        QuestConfig config = QuestManager.config();
        String worldName = world.getName();
        // The quest giver never visits the heavenly realm.
        if (HeavenlyRealmManager.isHeavenlyWorld(worldName)) return;
        // Nor the Sea of Consciousness.
        if (SeaOfConsciousnessManager.isSeaWorld(worldName)) return;
        for (QuestChain chain : QuestRegistry.allEnabled()) {
            // A chain with no giver role has no giver to send.
            String roleId = chain.getGiverRoleId();
            // Skipped chains get no slot at all, so getVisit for them answers only from the
            // locators.
            if (roleId == null || roleId.isEmpty()) continue;
            tickGiver(store, world, worldName, chain, now, config);
        }
    }

    /** Drives one (chain, world) slot: despawn when its window lapses, else spawn when due. */
    private static void tickGiver(@Nonnull Store<EntityStore> store, @Nonnull World world,
            @Nonnull String worldName, @Nonnull QuestChain chain, long now, @Nonnull QuestConfig config) {
        // Exactly one slot per "world|chain" key, created on first tick and never removed.
        WorldVisit state = VISITS.computeIfAbsent(key(worldName, chain.getId()), w -> new WorldVisit(worldName, chain.getId()));
        Ref<EntityStore> npcRef = state.npcRef;
        if (npcRef != null) {
            // A live visit: close on a dangling ref or an elapsed window.
            if (!npcRef.isValid()) {
                // Died or removed externally — accept the loss and schedule the next visit.
                closeVisit(state, now, config);
                // The next visit is scheduled from now, not from when this visit opened.
                return;
            }
            if (now >= state.closesAtMillis) {
                // Removed before closeVisit clears npcRef, while the ref is still held.
                store.removeEntity(npcRef, RemoveReason.REMOVE);
                closeVisit(state, now, config);
                return;
            }
            // Mid-visit: remember the giver's live position.
            refreshVisitPosition(store, state, npcRef);
            return;
        }

        // -1 marks a slot never scheduled. A closed slot always holds a real due time.
        if (state.nextDueAtMillis < 0L) {
            // First sight of this slot: stagger its first appearance so worlds don't all fire at once.
            long first = ThreadLocalRandom.current().nextLong(0L, intervalMillis(config) + 1L);
            state.nextDueAtMillis = now + first;
            return;
        }
        if (now < state.nextDueAtMillis) return;
        // Due: spawn — unless the per-world cap is already met.
        if (concurrentVisitingCount(worldName) >= Math.max(0, config.getGiverMaxConcurrentPerWorld())) return;
        openVisit(store, world, state, chain, now, config);
    }

    /** How many slots in {@code worldName} currently have an open visit. */
    private static int concurrentVisitingCount(@Nonnull String worldName) {
        int n = 0;
        for (WorldVisit visit : VISITS.values()) {
            // Slots of every world share one map, so each count is per world.
            if (!visit.world.equals(worldName)) continue;
            Ref<EntityStore> ref = visit.npcRef;
            if (ref != null && ref.isValid()) n++;
        }
        return n;
    }

    /** Spawns the giver NPC near a random online player in {@code world} and opens its visit. */
    private static void openVisit(@Nonnull Store<EntityStore> store, @Nonnull World world,
            @Nonnull WorldVisit state, @Nonnull QuestChain chain, long now, @Nonnull QuestConfig config) {
        // Only spawn when there's a player to appear near; otherwise retry on a later tick.
        List<PlayerRef> players = new ArrayList<>();
        for (PlayerRef pr : world.getPlayerRefs()) {
            if (pr != null && pr.isValid()) players.add(pr);
        }
        // nextDueAtMillis is left untouched on every early return in this method, so a due slot
        // retries on each tick until a spawn succeeds.
        if (players.isEmpty()) return;

        PlayerRef anchor = players.get(ThreadLocalRandom.current().nextInt(players.size()));
        Ref<EntityStore> anchorRef = anchor.getReference();
        if (anchorRef == null || !anchorRef.isValid()) return;
        TransformComponent tc = store.getComponent(anchorRef, TransformComponent.getComponentType());
        if (tc == null) return;

        // The visit appears anywhere in the configured ring around the anchor.
        int rMin = config.getGiverAnchorMinRadiusChunks();
        int rMax = config.getGiverAnchorMaxRadiusChunks();
        int lo = Math.min(rMin, rMax);
        int hi = Math.max(rMin, rMax);
        // Equal or swapped bounds are tolerated. When lo >= hi the radius is hi. Otherwise it is
        // uniform over lo..hi inclusive, so 2 and 4 give 2, 3 or 4 chunks.
        int chunks = lo >= hi ? hi : lo + ThreadLocalRandom.current().nextInt(hi - lo + 1);
        int radiusBlocks = chunks * ChunkUtil.SIZE;
        double theta = ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);
        Vector3dc anchorPos = tc.getPosition();
        // Math.floor rather than an int cast, so negative coordinates round down to the right
        // block: -3.2 becomes -4, not -3.
        int x = (int) Math.floor(anchorPos.x() + radiusBlocks * Math.cos(theta));
        int z = (int) Math.floor(anchorPos.z() + radiusBlocks * Math.sin(theta));

        Integer ground = ChunkGeometry.groundHeightAt(world, x, z);
        if (ground == null) return; // no ground height available — next pass
        // Centres the NPC in the block column and places it one block above the ground height.
        Vector3d position = new Vector3d(x + 0.5D, ground + 1.0D, z + 0.5D);

        Pair<Ref<EntityStore>, INonPlayerCharacter> spawned = NPCPlugin.get().spawnNPC(
                store, chain.getGiverRoleId(), null, position, new Rotation3f());
        if (spawned == null) return;
        Ref<EntityStore> newRef = spawned.first();
        if (newRef == null || !newRef.isValid()) return;
        // The giver is temporary: keep it out of saved entity data.
        store.ensureComponent(newRef, EntityStore.REGISTRY.getNonSerializedComponentType());

        // Tag the live NPC with its chain. The component type may not be installed yet
        // (see QuestGiverComponent.init); then the giver spawns untagged and a warning is logged.
        ComponentType<EntityStore, QuestGiverComponent> qgType = QuestGiverComponent.getComponentType();
        if (qgType != null) {
            store.putComponent(newRef, qgType, new QuestGiverComponent(chain.getId()));
        } else {
            Cultivation.LOGGER.atWarning().log(
                    "QuestGiverComponent has no ComponentType installed yet - the '%s' giver spawned untagged. See QuestGiverComponent.init().",
                    chain.getId());
        }
        // The slot is marked open only after a valid spawn. Every failed step above leaves it
        // closed and due.
        state.npcRef = newRef;
        // Copied so the slot does not share the vector handed to spawnNPC.
        state.position = new Vector3d(position);
        // Minutes to ms, truncated: 15 min gives 900,000 ms.
        state.closesAtMillis = now + (long) (config.getGiverVisitDurationMinutes() * 60_000.0D);
    }

    /** Ends a visit and schedules the next one. */
    private static void closeVisit(@Nonnull WorldVisit state, long now, @Nonnull QuestConfig config) {
        state.npcRef = null;
        state.nextDueAtMillis = now + intervalMillis(config);
    }

    /** Copies the giver's live position into its slot. */
    private static void refreshVisitPosition(@Nonnull Store<EntityStore> store, @Nonnull WorldVisit visit,
            @Nonnull Ref<EntityStore> npcRef) {
        TransformComponent tc = store.getComponent(npcRef, TransformComponent.getComponentType());
        // A fresh Vector3d, so the slot keeps a snapshot rather than the component's own vector.
        // With no transform, the last known position stands.
        if (tc != null) visit.position = new Vector3d(tc.getPosition());
    }

    private static long intervalMillis(@Nonnull QuestConfig config) {
        // Hours to ms, truncated: 1.5 h gives 5,400,000 ms.
        return (long) (config.getGiverVisitIntervalHours() * 3_600_000.0D);
    }

    /** A resolved giver position for a chain. */
    public record GiverSnapshot(@Nonnull String chainId, double x, double y, double z) { }

    /**
     * The giver position in {@code worldName} for {@code chainId}: the open visit's position,
     * else the first answer of a supplemental locator. Returns {@code null} when none is found.
     */
    @Nullable
    public static GiverSnapshot getVisit(@Nullable String worldName, @Nullable String chainId) {
        if (worldName == null || chainId == null) return null;
        WorldVisit visit = VISITS.get(key(worldName, chainId));
        // A slot between visits, or one whose NPC was removed, falls through to the locators.
        if (visit != null) {
            Ref<EntityStore> ref = visit.npcRef;
            if (ref != null && ref.isValid()) {
                Vector3dc p = visit.position;
                return new GiverSnapshot(chainId, p.x(), p.y(), p.z());
            }
        }
        // Locators are asked in registration order, and the first non-null answer wins. The
        // copy-on-write list allows registration while a lookup iterates.
        for (var loc : SUPPLEMENTAL_LOCATORS) {
            var snap = loc.apply(worldName, chainId);
            if (snap != null) return snap;
        }
        return null;
    }

    /** The positions of every open visit in {@code worldName}, for the map marker. */
    @Nonnull
    public static List<GiverSnapshot> getActiveVisits(@Nullable String worldName) {
        if (worldName == null) return List.of();
        List<GiverSnapshot> out = new ArrayList<>();
        for (WorldVisit visit : VISITS.values()) {
            if (!visit.world.equals(worldName)) continue;
            Ref<EntityStore> ref = visit.npcRef;
            if (ref != null && ref.isValid()) {
                Vector3dc p = visit.position;
                out.add(new GiverSnapshot(visit.chainId, p.x(), p.y(), p.z()));
            }
        }
        return out;
    }

    /**
     * Places the site {@code minDistance..maxDistance} blocks from the giver's current position
     * at a random bearing, in the giver's world. Declines (false) while no giver is found.
     */
    public static final class GraveWardenSiteRoller implements QuestManager.SiteRoller {
        @Override
        public boolean roll(@Nonnull com.hypixel.hytale.component.ComponentAccessor<EntityStore> accessor,
                @Nonnull Ref<EntityStore> playerRef, @Nonnull QuestChain chain,
                @Nonnull QuestStep.ReachSite step, @Nonnull QuestProgress progress) {
            // getExternalData needs a Store. Any other accessor declines the roll.
            if (!(accessor instanceof Store<?> raw)) return false;
            @SuppressWarnings("unchecked")
            Store<EntityStore> store = (Store<EntityStore>) raw;
            World world = store.getExternalData().getWorld();
            if (world == null) return false;
            // The lookup is scoped to the player's current world, so with no giver there the roll
            // declines even if one is open elsewhere.
            GiverSnapshot visit = QuestGiverManager.getVisit(world.getName(), chain.getId());
            if (visit == null) return false;
            int min = step.minDistance();
            int max = step.maxDistance();
            // Unlike the giver ring, the bounds are not swapped. If min >= max the distance is
            // max. Otherwise it is uniform over min..max inclusive, so 40 and 60 give 40 to 60
            // blocks.
            int dist = min >= max ? max : min + ThreadLocalRandom.current().nextInt(max - min + 1);
            double theta = ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);
            int tx = (int) Math.floor(visit.x() + dist * Math.cos(theta));
            int tz = (int) Math.floor(visit.z() + dist * Math.sin(theta));
            // Site committed in the giver's world.
            progress.setSiteWorld(world.getName());
            progress.setSiteX(tx);
            progress.setSiteZ(tz);
            return true;
        }
    }

    /** The shared site roller instance. */
    public static final QuestManager.SiteRoller SITE_ROLLER = new GraveWardenSiteRoller();
}
