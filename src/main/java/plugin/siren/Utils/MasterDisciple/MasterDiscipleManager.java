package plugin.siren.Utils.MasterDisciple;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.API.OathEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Config.MasterDiscipleConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Oath.Oath;
import plugin.siren.Utils.Oath.OathManager;
import plugin.siren.Utils.Oath.OathType;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Static gameplay service for master-disciple bonds. A static {@code dataFile} handle is published
 * by {@link #init}, events are subscribed there, and everything is static thereafter. The bond
 * table is fully resident in RAM with a by-master and by-disciple index; persistence is
 * write-through on mutation only.
 */
public final class MasterDiscipleManager {

    /** Outcome of bond operations. */
    public enum Result {
        SUCCESS,
        /** Feature toggled off in config. */
        DISABLED,
        /** Actor and target are the same player. */
        SELF,
        /** The would-be disciple is already the would-be master's own master. */
        WOULD_CREATE_CYCLE,
        TARGET_OFFLINE,
        ALREADY_HAS_MASTER,
        ALREADY_YOUR_DISCIPLE,
        REALM_GAP_TOO_SMALL,
        MASTER_AT_CAPACITY,
        NO_OFFER,
        /** Master or disciple dissolved a bond within the dissolve cooldown. */
        RECENTLY_DISSOLVED,
        NOT_BONDED,
        /** The target is not this master's disciple (teach guard). */
        NOT_YOUR_DISCIPLE,
        /** The teach cooldown has not elapsed since the last teaching. */
        TEACH_ON_COOLDOWN
    }

    private static Config<MasterDiscipleData> dataFile;

    private record Offer(int masterRealmOrdinal, long expiryMillis) {}

    /** Companion found while meditating: the bonded partner's uuid, entity ref and username. */
    private record Companion(UUID uuid, Ref<EntityStore> ref, String username) {}

    // UUID-keyed maps; bond mutations are synchronized on this class.
    private static final Map<UUID, List<MasterDiscipleBond>> BY_MASTER = new ConcurrentHashMap<>();
    private static final Map<UUID, MasterDiscipleBond> BY_DISCIPLE = new ConcurrentHashMap<>();
    /** disciple -> (master -> offer) */
    private static final Map<UUID, Map<UUID, Offer>> OFFERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_DISSOLVED = new ConcurrentHashMap<>();
    /** Who each player last announced being in a meditation pair with, for transition-only messages. */
    private static final Map<UUID, UUID> MEDITATING_WITH = new ConcurrentHashMap<>();

    private MasterDiscipleManager() {}

    /**
     * Publishes the config handle, rebuilds both indexes from disk, and subscribes the
     * MeditationStop cleanup, the master breakthrough reward, and the MASTER_TEACH oath guard.
     */
    public static void init(@Nonnull Config<MasterDiscipleData> file) {
        dataFile = file;
        BY_MASTER.clear();
        BY_DISCIPLE.clear();
        for (MasterDiscipleBond bond : file.get().getBonds()) {
            index(bond);
        }

        CultivationEvents.onMeditationStop(event -> {
            PlayerRef player = event.player();
            if (player != null) {
                MEDITATING_WITH.remove(player.getUuid());
            }
        });
        CultivationEvents.onBreakthrough(MasterDiscipleManager::rewardMasterOnBreakthrough);
        OathEvents.onPreOathSwear(MasterDiscipleManager::vetoUnbondedMasterTeachOath);

        Cultivation.LOGGER.atInfo().log("Loaded %d master-disciple bond(s).", BY_DISCIPLE.size());
    }

    private static void index(@Nonnull MasterDiscipleBond bond) {
        UUID master = safeUuid(bond.getMasterUuid());
        UUID disciple = safeUuid(bond.getDiscipleUuid());
        if (master == null || disciple == null) {
            return; // corrupt row - skip rather than poison the index
        }
        BY_MASTER.computeIfAbsent(master, key -> new CopyOnWriteArrayList<>()).add(bond);
        BY_DISCIPLE.put(disciple, bond);
    }

    // ---- queries -------------------------------------------------------------------------------

    /** Whether the master-disciple feature is enabled in config. */
    public static boolean isEnabled() {
        return Cultivation.getMasterDiscipleConfig().get().isMasterDiscipleEnabled();
    }

    @Nullable
    public static UUID getMasterOf(@Nonnull UUID discipleUuid) {
        MasterDiscipleBond bond = BY_DISCIPLE.get(discipleUuid);
        return bond == null ? null : safeUuid(bond.getMasterUuid());
    }

    @Nonnull
    public static List<UUID> getDisciplesOf(@Nonnull UUID masterUuid) {
        List<MasterDiscipleBond> bonds = BY_MASTER.get(masterUuid);
        if (bonds == null || bonds.isEmpty()) {
            return Collections.emptyList();
        }
        List<UUID> result = new ArrayList<>(bonds.size());
        for (MasterDiscipleBond bond : bonds) {
            UUID uuid = safeUuid(bond.getDiscipleUuid());
            if (uuid != null) {
                result.add(uuid);
            }
        }
        return result;
    }

    /** The bond between the pair in either direction, or null. */
    @Nullable
    private static MasterDiscipleBond getBondBetween(@Nonnull UUID a, @Nonnull UUID b) {
        MasterDiscipleBond bBond = BY_DISCIPLE.get(b);
        if (bBond != null && a.toString().equalsIgnoreCase(bBond.getMasterUuid())) {
            return bBond;
        }
        MasterDiscipleBond aBond = BY_DISCIPLE.get(a);
        if (aBond != null && b.toString().equalsIgnoreCase(aBond.getMasterUuid())) {
            return aBond;
        }
        return null;
    }

    /** Whether the pair has a master-disciple bond in either direction. */
    public static boolean isBonded(@Nonnull UUID a, @Nonnull UUID b) {
        return getBondBetween(a, b) != null;
    }

    // ---- bond lifecycle ------------------------------------------------------------------------

    /**
     * Records a standing offer from a master to a potential disciple. Does NOT check the realm gap;
     * that is checked at {@link #accept} time against the disciple's realm then, and capacity is
     * re-checked there too. A later offer from the same master replaces the earlier one and
     * refreshes the expiry window.
     *
     * @param masterRealmOrdinal Ordinal of the offerer's realm at offer time, kept for the
     *                           accept-time gap check.
     */
    public static synchronized Result offer(@Nonnull UUID master, int masterRealmOrdinal,
                                            @Nonnull UUID disciple) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        if (master.equals(disciple)) {
            return Result.SELF;
        }
        // Two-node cycle guard: the would-be disciple already masters the would-be master.
        if (disciple.equals(getMasterOf(master))) {
            return Result.WOULD_CREATE_CYCLE;
        }
        sweepExpiredOffers();
        MasterDiscipleBond existing = BY_DISCIPLE.get(disciple);
        if (existing != null) {
            return master.toString().equalsIgnoreCase(existing.getMasterUuid())
                    ? Result.ALREADY_YOUR_DISCIPLE : Result.ALREADY_HAS_MASTER;
        }
        int maxDisciples = Cultivation.getMasterDiscipleConfig().get().getBondMaxDisciplesPerMaster();
        if (getDisciplesOf(master).size() >= maxDisciples) {
            return Result.MASTER_AT_CAPACITY;
        }
        if (isRecentlyDissolved(master) || isRecentlyDissolved(disciple)) {
            return Result.RECENTLY_DISSOLVED;
        }
        long expiry = System.currentTimeMillis()
                + (long) (Cultivation.getMasterDiscipleConfig().get().getBondOfferExpirySeconds() * 1000f);
        OFFERS.computeIfAbsent(disciple, key -> new ConcurrentHashMap<>())
                .put(master, new Offer(masterRealmOrdinal, expiry));
        return Result.SUCCESS;
    }

    /**
     * Accepts a standing offer, creating the bond. The realm gap is checked here between the
     * master's realm at offer time and the disciple's current realm; capacity is re-checked.
     *
     * @param discipleRealmOrdinal Ordinal of the accepter's current realm.
     */
    public static synchronized Result accept(@Nonnull UUID disciple, int discipleRealmOrdinal,
                                             @Nonnull UUID master) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        sweepExpiredOffers();
        Map<UUID, Offer> mine = OFFERS.get(disciple);
        Offer offer = mine == null ? null : mine.get(master);
        if (offer == null) {
            return Result.NO_OFFER;
        }
        if (BY_DISCIPLE.containsKey(disciple)) {
            mine.remove(master);
            return Result.ALREADY_HAS_MASTER;
        }
        int minGap = Cultivation.getMasterDiscipleConfig().get().getBondMinRealmGap();
        if (offer.masterRealmOrdinal() - discipleRealmOrdinal < minGap) {
            mine.remove(master);
            return Result.REALM_GAP_TOO_SMALL;
        }
        int maxDisciples = Cultivation.getMasterDiscipleConfig().get().getBondMaxDisciplesPerMaster();
        if (getDisciplesOf(master).size() >= maxDisciples) {
            mine.remove(master);
            return Result.MASTER_AT_CAPACITY;
        }
        mine.remove(master);
        MasterDiscipleBond bond = new MasterDiscipleBond(
                master.toString(), disciple.toString(), System.currentTimeMillis());
        BY_MASTER.computeIfAbsent(master, key -> new CopyOnWriteArrayList<>()).add(bond);
        BY_DISCIPLE.put(disciple, bond);
        persist();
        return Result.SUCCESS;
    }

    /** Drops a standing offer. */
    public static synchronized Result decline(@Nonnull UUID disciple, @Nonnull UUID master) {
        Map<UUID, Offer> mine = OFFERS.get(disciple);
        if (mine == null || mine.remove(master) == null) {
            return Result.NO_OFFER;
        }
        return Result.SUCCESS;
    }

    /**
     * Dissolves the pair's bond from either side. Records the dissolve cooldown for both parties so
     * neither can immediately make or receive a new offer.
     */
    public static synchronized Result dissolve(@Nonnull UUID actor, @Nonnull UUID other) {
        MasterDiscipleBond bond = getBondBetween(actor, other);
        if (bond == null) {
            return Result.NOT_BONDED;
        }
        UUID master = safeUuid(bond.getMasterUuid());
        UUID disciple = safeUuid(bond.getDiscipleUuid());
        if (master == null || disciple == null) {
            return Result.NOT_BONDED;
        }
        resolveMasterTeachOathOnDissolve(actor, master, disciple);
        List<MasterDiscipleBond> masterBonds = BY_MASTER.get(master);
        if (masterBonds != null) {
            masterBonds.remove(bond);
        }
        BY_DISCIPLE.remove(disciple);
        long now = System.currentTimeMillis();
        LAST_DISSOLVED.put(master, now);
        LAST_DISSOLVED.put(disciple, now);
        persist();
        return Result.SUCCESS;
    }

    /**
     * Settles an active MASTER_TEACH oath when its bond ends:
     * <ul>
     *   <li>The DISCIPLE dissolving dissolves the oath without a breach.</li>
     *   <li>The MASTER dissolving breaches the oath on the master's part.</li>
     * </ul>
     */
    private static void resolveMasterTeachOathOnDissolve(@Nonnull UUID actor, @Nonnull UUID master,
                                                         @Nonnull UUID disciple) {
        if (!OathManager.isEnabled() || !OathManager.isTypeEnabled(OathType.MASTER_TEACH)) {
            return;
        }
        if (actor.equals(master)) {
            Oath oath = OathManager.findActiveOath(master, disciple, OathType.MASTER_TEACH);
            if (oath != null) {
                OathManager.breach(oath, master);
            }
        } else {
            OathManager.dissolveActiveOath(master, disciple, OathType.MASTER_TEACH);
        }
    }

    /** Vetoes a MASTER_TEACH oath between pairs with no master-disciple bond. */
    private static void vetoUnbondedMasterTeachOath(@Nonnull OathEvents.PreOathSwearEvent event) {
        if (event.type() != OathType.MASTER_TEACH) {
            return;
        }
        if (!isBonded(event.offerer(), event.accepter())) {
            event.setCancelled(true);
        }
    }

    // ---- teaching ------------------------------------------------------------------------------

    /**
     * Whether {@code master} may teach {@code disciple} now: the bond must exist and the teach
     * cooldown must have elapsed since the last teaching.
     */
    public static synchronized Result canTeach(@Nonnull UUID master, @Nonnull UUID disciple) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        MasterDiscipleBond bond = BY_DISCIPLE.get(disciple);
        if (bond == null || !master.toString().equalsIgnoreCase(bond.getMasterUuid())) {
            return Result.NOT_YOUR_DISCIPLE;
        }
        float cooldownHours = Cultivation.getMasterDiscipleConfig().get().getBondTeachCooldownHours();
        long cooldownMillis = (long) (cooldownHours * 3_600_000f);
        if (System.currentTimeMillis() - bond.getLastTeachMillis() < cooldownMillis) {
            return Result.TEACH_ON_COOLDOWN;
        }
        return Result.SUCCESS;
    }

    /** Stamps the teach cooldown when a teaching with {@code disciple} is performed. */
    public static synchronized void markTaught(@Nonnull UUID master, @Nonnull UUID disciple) {
        MasterDiscipleBond bond = BY_DISCIPLE.get(disciple);
        if (bond == null || !master.toString().equalsIgnoreCase(bond.getMasterUuid())) {
            return;
        }
        bond.setLastTeachMillis(System.currentTimeMillis());
        persist();
    }

    /** Ceiling seconds until {@code master} may teach {@code disciple} again; 0 = ready now. */
    public static long getTeachCooldownRemainingSeconds(@Nonnull UUID master, @Nonnull UUID disciple) {
        MasterDiscipleBond bond = BY_DISCIPLE.get(disciple);
        if (bond == null || !master.toString().equalsIgnoreCase(bond.getMasterUuid())) {
            return 0L;
        }
        float cooldownHours = Cultivation.getMasterDiscipleConfig().get().getBondTeachCooldownHours();
        long cooldownMillis = (long) (cooldownHours * 3_600_000f);
        long remaining = cooldownMillis - (System.currentTimeMillis() - bond.getLastTeachMillis());
        return remaining <= 0L ? 0L : (remaining + 999L) / 1000L;
    }

    // ---- meditation companion ------------------------------------------------------------------

    /**
     * Finds the active meditation companion for a meditating player: a bonded partner (master or
     * disciple) online in the same world, themselves actively meditating, within the bond radius.
     * Announces transition-only chat lines. Returns the companion ref, or null when there is none.
     */
    @Nullable
    public static Ref<EntityStore> resolveCompanion(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                    @Nonnull Ref<EntityStore> ref,
                                                    @Nonnull PlayerRef playerRef,
                                                    @Nonnull CultivationComponent cultivation,
                                                    @Nonnull CultivationStateComponent state,
                                                    @Nonnull Vector3d position) {
        Companion companion = findCompanion(commandBuffer, playerRef, position);
        announceTransition(playerRef, companion);
        return companion == null ? null : companion.ref();
    }

    @Nullable
    private static Companion findCompanion(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                           @Nonnull PlayerRef playerRef, @Nonnull Vector3d position) {
        if (!isEnabled()) {
            return null;
        }
        List<UUID> candidates = new ArrayList<>();
        UUID master = getMasterOf(playerRef.getUuid());
        if (master != null) {
            candidates.add(master);
        }
        candidates.addAll(getDisciplesOf(playerRef.getUuid()));
        if (candidates.isEmpty()) {
            return null;
        }

        UUID ourWorld = playerRef.getWorldUuid();
        if (ourWorld == null) {
            return null;
        }
        float radius = Cultivation.getMasterDiscipleConfig().get().getBondRadiusBlocks();
        double radiusSq = (double) radius * radius;

        Companion nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        for (UUID candidateUuid : candidates) {
            PlayerRef candidatePlayerRef = Universe.get().getPlayer(candidateUuid);
            if (candidatePlayerRef == null || !candidatePlayerRef.isValid()) {
                continue;
            }
            UUID theirWorld = candidatePlayerRef.getWorldUuid();
            if (theirWorld == null || !ourWorld.equals(theirWorld)) {
                continue;
            }
            Ref<EntityStore> candidateRef = candidatePlayerRef.getReference();
            if (candidateRef == null || !candidateRef.isValid()) {
                continue;
            }
            CultivationStateComponent candidateState = commandBuffer.getComponent(
                    candidateRef, CultivationStateComponent.getComponentType());
            if (candidateState == null || !candidateState.isMeditating()) {
                continue; // partner must be meditating too
            }
            TransformComponent candidateTransform = commandBuffer.getComponent(
                    candidateRef, TransformComponent.getComponentType());
            if (candidateTransform == null) {
                continue;
            }
            Vector3d candidatePosition = candidateTransform.getPosition();
            if (candidatePosition == null) {
                continue;
            }
            double distSq = position.distanceSquared(candidatePosition);
            if (distSq > radiusSq || distSq >= nearestDistSq) {
                continue;
            }
            nearestDistSq = distSq;
            nearest = new Companion(candidateUuid, candidateRef, candidatePlayerRef.getUsername());
        }
        return nearest;
    }

    /** Sends a chat line only when the player's meditation-companion status changes. */
    private static void announceTransition(@Nonnull PlayerRef playerRef, @Nullable Companion companion) {
        UUID previous = MEDITATING_WITH.get(playerRef.getUuid());
        UUID current = companion == null ? null : companion.uuid();
        if (current != null && !current.equals(previous)) {
            MEDITATING_WITH.put(playerRef.getUuid(), current);
            boolean weAreMaster = getDisciplesOf(playerRef.getUuid()).contains(current);
            playerRef.sendMessage(Text.of(weAreMaster
                            ? "server.cultivation.masterDisciple.playerMsg.beganWithDisciple"
                            : "server.cultivation.masterDisciple.playerMsg.beganWithMaster")
                    .param("player", companion.username()));
        } else if (current == null && previous != null) {
            MEDITATING_WITH.remove(playerRef.getUuid());
            playerRef.sendMessage(Text.of(
                    "server.cultivation.masterDisciple.playerMsg.endedCompanion"));
        }
    }

    /** Qi multiplier for meditating with a bonded companion; 1 when absent or disabled. */
    public static float getQiMultiplier(boolean companionPresent) {
        if (!companionPresent || !isEnabled()) {
            return 1.0f;
        }
        return Cultivation.getMasterDiscipleConfig().get().getBondQiMultiplier();
    }

    // ---- breakthrough reward -------------------------------------------------------------------

    /**
     * Rewards the master when their disciple breaks through: a Qi deposit scaled by the new realm
     * and, optionally, sect progress XP for the master. Applies only to the disciple's master.
     */
    private static void rewardMasterOnBreakthrough(@Nonnull CultivationEvents.BreakthroughEvent event) {
        if (!isEnabled()) {
            return;
        }
        PlayerRef disciplePlayerRef = event.player();
        if (disciplePlayerRef == null) {
            return;
        }
        UUID masterUuid = getMasterOf(disciplePlayerRef.getUuid());
        if (masterUuid == null) {
            return;
        }
        PlayerRef masterPlayerRef = Universe.get().getPlayer(masterUuid);
        if (masterPlayerRef == null || !masterPlayerRef.isValid()) {
            return;
        }
        Ref<EntityStore> masterRef = masterPlayerRef.getReference();
        if (masterRef == null || !masterRef.isValid()) {
            return;
        }
        Store<EntityStore> masterStore = masterRef.getStore();
        World masterWorld = masterStore.getExternalData().getWorld();
        if (masterWorld == null) {
            return;
        }
        MasterDiscipleConfig config = Cultivation.getMasterDiscipleConfig().get();
        float qiReward = Math.max(0f, config.getBondBreakthroughQiRewardBase())
                * (event.newRealm().ordinal() + 1);
        boolean sectContribution = config.isBondBreakthroughSectContributionEnabled();
        String discipleName = disciplePlayerRef.getUsername();

        // Component access runs on the master's world thread.
        CompletableFuture.runAsync(() -> {
            if (!masterPlayerRef.isValid()) {
                return;
            }
            CultivationComponent masterCultivation = masterStore.getComponent(
                    masterRef, CultivationComponent.getComponentType());
            if (masterCultivation == null) {
                return;
            }
            if (qiReward > 0f) {
                CultivationManager.addQi(masterStore, masterRef, masterCultivation, qiReward, masterPlayerRef);
            }
            if (sectContribution) {
                SectManager.addMemberProgressXp(masterUuid, false);
            }
            masterPlayerRef.sendMessage(Text.of(
                            "server.cultivation.masterDisciple.playerMsg.discipleBrokeThrough")
                    .param("disciple", discipleName)
                    .param("realm", Text.of(event.newRealm().getTranslationKey()))
                    .param("qi", String.valueOf(Math.round(qiReward))));
        }, masterWorld);
    }

    // ---- housekeeping --------------------------------------------------------------------------

    private static synchronized void sweepExpiredOffers() {
        long now = System.currentTimeMillis();
        for (Map<UUID, Offer> byMaster : OFFERS.values()) {
            byMaster.values().removeIf(offer -> offer.expiryMillis() < now);
        }
        OFFERS.values().removeIf(Map::isEmpty);
    }

    private static boolean isRecentlyDissolved(@Nonnull UUID uuid) {
        Long last = LAST_DISSOLVED.get(uuid);
        if (last == null) {
            return false;
        }
        float cooldownHours = Cultivation.getMasterDiscipleConfig().get().getBondDissolveCooldownHours();
        long cooldownMillis = (long) (cooldownHours * 3_600_000f);
        return System.currentTimeMillis() - last < cooldownMillis;
    }

    @Nullable
    private static UUID safeUuid(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static void persist() {
        if (dataFile == null) {
            return;
        }
        List<MasterDiscipleBond> all = new ArrayList<>();
        for (List<MasterDiscipleBond> bonds : BY_MASTER.values()) {
            all.addAll(bonds);
        }
        dataFile.get().setBonds(all.toArray(MasterDiscipleBond[]::new));
        dataFile.save();
    }
}
