package plugin.siren.Utils.Oath;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.API.OathEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.DaoHeartFlawComponent;
import plugin.siren.Utils.Config.OathConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Text;

/** Manages the lifecycle of a binding oath — offer, accept, active oaths, breach. */
public final class OathManager {

    /** Outcome of an oath operation. */
    public enum Result {
        /**
         * DISABLED is also returned when a listener vetoes a swearing.
         */
        SUCCESS, DISABLED, TYPE_DISABLED, SELF, ALREADY_ACTIVE, NO_OFFER,
        WAGER_TOO_HIGH, NO_SECT, COOLDOWN, NOT_BOUND
    }

    /** A pending offer waiting for its target to accept or decline. */
    private record PendingOffer(OathType type, int stake, String sectId, long expiryMillis) {}

    /** A pending dissolve offer, keyed by the target it was offered to. */
    private record PendingDissolveOffer(long expiryMillis) {}

    private static Config<OathsData> dataFile;

    /** Indexed by party UUID. Both parties of every indexed oath are keys. */
    private static final Map<UUID, List<Oath>> BY_PARTY = new ConcurrentHashMap<>();
    /** Indexed by oath ID. */
    private static final Map<String, Oath> BY_ID = new ConcurrentHashMap<>();
    /** Pending offers, keyed target → (offerer → offer). */
    private static final Map<UUID, Map<UUID, PendingOffer>> OFFERS = new ConcurrentHashMap<>();
    /** When each player last sent any offer — anti-spam cooldown. */
    private static final Map<UUID, Long> LAST_OFFER_MILLIS = new ConcurrentHashMap<>();
    private static final long OFFER_COOLDOWN_MILLIS = 3_000L;
    /** Pending mutual-dissolve offers, keyed target → (offerer → offer). */
    private static final Map<UUID, Map<UUID, PendingDissolveOffer>> DISSOLVE_OFFERS = new ConcurrentHashMap<>();
    /** When each player last sent any dissolve offer — anti-spam cooldown. */
    private static final Map<UUID, Long> LAST_DISSOLVE_OFFER_MILLIS = new ConcurrentHashMap<>();

    private OathManager() {
    }

    /**
     * Hooks the breakthrough and heart-devil events. Loading the oath data is done by
     * init(Config).
     */
    public static void init() {
        // Flawed cultivators fail to break through and face amplified heart-devil risk.
        CultivationEvents.onPreBreakthrough(OathManager::suppressBreakthroughIfFlawed);
        CultivationEvents.onPreHeartDevilTrial(OathManager::raiseHeartDevilRiskIfFlawed);
    }

    /**
     * The indexes are cleared first, so loading replaces rather than merges. Pending offers and
     * cooldowns are kept.
     */
    public static void init(Config<OathsData> file) {
        dataFile = file;
        BY_PARTY.clear();
        BY_ID.clear();
        for (Oath oath : file.get().getOaths()) {
            index(oath);
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d oath(s).", BY_ID.size());
    }

    /**
     * Both party UUIDs must parse and the type must be set. Otherwise the oath goes into neither
     * map, so lookups never see it and persist() never writes it back.
     */
    private static void index(Oath oath) {
        UUID a = safeUuid(oath.getPartyAUuidString());
        UUID b = safeUuid(oath.getPartyBUuidString());
        if (a == null || b == null || oath.getType() == null) {
            return;
        }
        BY_ID.put(oath.getId(), oath);
        // Copy-on-write lists let readers iterate while index() appends.
        BY_PARTY.computeIfAbsent(a, k -> new CopyOnWriteArrayList<>()).add(oath);
        BY_PARTY.computeIfAbsent(b, k -> new CopyOnWriteArrayList<>()).add(oath);
    }

    public static boolean isEnabled() {
        return Cultivation.getOathConfig().get().isOathsEnabled();
    }

    public static boolean isTypeEnabled(OathType type) {
        OathConfig cfg = Cultivation.getOathConfig().get();
        return switch (type) {
            case NON_AGGRESSION -> cfg.isOathNonAggressionEnabled();
            case SECT_LOYALTY -> cfg.isOathSectLoyaltyEnabled();
            case WAGERED_DUEL -> cfg.isOathWageredDuelEnabled();
            case MASTER_TEACH -> cfg.isOathMasterTeachEnabled();
        };
    }

    /** Sends an oath offer from {@code offerer} to {@code target}. Gating (enabled flag, wager cap) is checked here. */
    public static synchronized Result offer(UUID offerer, UUID target, OathType type, int stake, @Nullable String sectId) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        if (!isTypeEnabled(type)) {
            return Result.TYPE_DISABLED;
        }
        if (offerer.equals(target)) {
            return Result.SELF;
        }

        long now = System.currentTimeMillis();
        Long last = LAST_OFFER_MILLIS.get(offerer);
        // The cooldown is stamped only on a successful offer, so rejected attempts do not extend
        // it. Oath and dissolve offers keep separate cooldowns.
        if (last != null && now - last < OFFER_COOLDOWN_MILLIS) {
            return Result.COOLDOWN;
        }

        // Expired offers are dropped before any checks, so lapsed entries never count.
        sweepExpiredOffers();
        if (hasActiveOath(offerer, target, type)) {
            return Result.ALREADY_ACTIVE;
        }

        // Types without a stake always store 0. Negative stakes clamp to 0. A cap of 0 or less
        // means no cap; with a cap of 100, a stake of 150 returns WAGER_TOO_HIGH.
        int safeStake = type.usesStake() ? Math.max(0, stake) : 0;
        if (type.usesStake()) {
            int cap = Cultivation.getOathConfig().get().getOathMaxWager();
            if (cap > 0 && safeStake > cap) {
                return Result.WAGER_TOO_HIGH;
            }
        }
        // Types without a sect store "". Sect types need a non-empty sect ID.
        String safeSect = type.usesSect() ? safe(sectId) : "";
        if (type.usesSect() && safeSect.isEmpty()) {
            return Result.NO_SECT;
        }

        // Offer expiry seconds are converted to ms; 60.0 gives now + 60_000. A repeat offer from
        // the same offerer replaces the earlier one to that target.
        long expiry = System.currentTimeMillis()
            + (long) (Cultivation.getOathConfig().get().getOathOfferExpirySeconds() * 1000.0F);
        OFFERS.computeIfAbsent(target, k -> new ConcurrentHashMap<>())
            .put(offerer, new PendingOffer(type, safeStake, safeSect, expiry));
        LAST_OFFER_MILLIS.put(offerer, now);
        return Result.SUCCESS;
    }

    /** {@code accepter} accepts {@code offerer}'s pending offer — the oath takes effect. */
    public static synchronized Result accept(UUID accepter, UUID offerer) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        sweepExpiredOffers();

        Map<UUID, PendingOffer> mine = OFFERS.get(accepter);
        PendingOffer offer = mine == null ? null : mine.get(offerer);
        if (offer == null) {
            return Result.NO_OFFER;
        }
        if (!isTypeEnabled(offer.type())) {
            mine.remove(offerer);
            return Result.TYPE_DISABLED;
        }
        if (hasActiveOath(accepter, offerer, offer.type())) {
            mine.remove(offerer);
            return Result.ALREADY_ACTIVE;
        }

        // Let other plugin modules veto a swearing.
        OathEvents.PreOathSwearEvent pre = new OathEvents.PreOathSwearEvent(
            offerer, accepter, offer.type(), offer.stake(), offer.sectId());
        // A veto is reported as DISABLED and still uses up the offer.
        if (!OathEvents.firePreOathSwear(pre)) {
            mine.remove(offerer);
            return Result.DISABLED;
        }

        // The offer is removed before the oath is created. Together with the synchronized method,
        // this means one offer yields at most one oath.
        mine.remove(offerer);
        String id = UUID.randomUUID().toString();
        // Listeners may change the stake and sect. The changed stake is only clamped to be
        // non-negative here; the wager cap is not applied to it.
        Oath oath = new Oath(id, offer.type(), offerer, accepter, System.currentTimeMillis(), 0L,
            Math.max(0, pre.stake()), pre.sectId());
        index(oath);
        // Saved before the sworn event fires, so listeners see the oath already on disk.
        persist();
        OathEvents.fireOathSworn(new OathEvents.OathSwornEvent(
            id, offer.type(), offerer, accepter, oath.getStake(), oath.getSectId()));
        return Result.SUCCESS;
    }

    /** Removes a pending offer from {@code offerer} to {@code target}. Returns SUCCESS if one was removed. */
    public static synchronized Result decline(UUID target, UUID offerer) {
        Map<UUID, PendingOffer> mine = OFFERS.get(target);
        if (mine == null || mine.remove(offerer) == null) {
            return Result.NO_OFFER;
        }
        return Result.SUCCESS;
    }

    /**
     * The type of a still-valid pending oath offer from {@code offerer} to
     * {@code target}, or {@code null} if there is none. Lets callers see an
     * offered oath before accepting it.
     */
    public static @Nullable OathType getPendingOfferType(UUID target, UUID offerer) {
        sweepExpiredOffers();
        Map<UUID, PendingOffer> mine = OFFERS.get(target);
        PendingOffer offer = mine == null ? null : mine.get(offerer);
        return offer == null ? null : offer.type();
    }

    /** {@code offerer} offers a mutual dissolve of their shared bond to {@code target}. */
    public static synchronized Result offerDissolve(UUID offerer, UUID target) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        if (offerer.equals(target)) {
            return Result.SELF;
        }

        long now = System.currentTimeMillis();
        Long last = LAST_DISSOLVE_OFFER_MILLIS.get(offerer);
        if (last != null && now - last < OFFER_COOLDOWN_MILLIS) {
            return Result.COOLDOWN;
        }

        sweepExpiredDissolveOffers();
        // Any active oath of any type between the two counts as a bond.
        if (getActiveOathsBetween(offerer, target).isEmpty()) {
            return Result.NOT_BOUND;
        }

        long expiry = now + (long) (Cultivation.getOathConfig().get().getOathOfferExpirySeconds() * 1000.0F);
        DISSOLVE_OFFERS.computeIfAbsent(target, k -> new ConcurrentHashMap<>())
            .put(offerer, new PendingDissolveOffer(expiry));
        LAST_DISSOLVE_OFFER_MILLIS.put(offerer, now);
        return Result.SUCCESS;
    }

    /** {@code accepter} accepts {@code offerer}'s pending dissolve proposal — every shared bond is dissolved, no penalty. */
    public static synchronized Result acceptDissolve(UUID accepter, UUID offerer) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        sweepExpiredDissolveOffers();

        Map<UUID, PendingDissolveOffer> mine = DISSOLVE_OFFERS.get(accepter);
        PendingDissolveOffer offer = mine == null ? null : mine.get(offerer);
        if (offer == null) {
            return Result.NO_OFFER;
        }
        // The dissolve offer is used up even when the bond turns out to be gone and NOT_BOUND is
        // returned.
        mine.remove(offerer);

        List<Oath> shared = getActiveOathsBetween(accepter, offerer);
        if (shared.isEmpty()) {
            return Result.NOT_BOUND;
        }
        boolean any = false;
        for (Oath oath : shared) {
            // The non-short-circuit |= tries every shared oath even after one succeeds. SUCCESS
            // means at least one was dissolved, because each oath can be vetoed on its own.
            any |= dissolveOne(oath, offerer, accepter);
        }
        return any ? Result.SUCCESS : Result.NOT_BOUND;
    }

    /** Removes a pending dissolve proposal from {@code offerer} to {@code target}. Returns SUCCESS if one was removed. */
    public static synchronized Result declineDissolve(UUID target, UUID offerer) {
        Map<UUID, PendingDissolveOffer> mine = DISSOLVE_OFFERS.get(target);
        if (mine == null || mine.remove(offerer) == null) {
            return Result.NO_OFFER;
        }
        return Result.SUCCESS;
    }

    /** Whether {@code offerer} has a still-valid dissolve proposal pending toward {@code target}. */
    public static boolean hasPendingDissolveOffer(UUID target, UUID offerer) {
        sweepExpiredDissolveOffers();
        Map<UUID, PendingDissolveOffer> mine = DISSOLVE_OFFERS.get(target);
        return mine != null && mine.containsKey(offerer);
    }

    /**
     * Dissolves the active oath of {@code type} between {@code a} and
     * {@code b} without a breach penalty.
     *
     * @return {@code true} if an active oath was found and dissolved.
     */
    public static synchronized boolean dissolveActiveOath(UUID a, UUID b, OathType type) {
        Oath oath = findActiveOath(a, b, type);
        return oath != null && dissolveOne(oath, a, b);
    }

    /** Dissolves one oath if present and still active — shared by direct and mutual-offer dissolve. */
    private static boolean dissolveOne(Oath oath, UUID partyA, UUID partyB) {
        // Works on the instance held in BY_ID, so status changes land on the object that persist()
        // writes.
        Oath live = BY_ID.get(oath.getId());
        if (live == null || !live.isActive()) {
            return false;
        }
        OathEvents.PreOathDissolveEvent pre = new OathEvents.PreOathDissolveEvent(
            live.getId(), live.getType(), partyA, partyB);
        if (!OathEvents.firePreOathDissolve(pre)) {
            return false;
        }
        live.setStatus(Oath.Status.DISSOLVED);
        persist();
        OathEvents.fireOathDissolve(new OathEvents.OathDissolveEvent(
            live.getId(), live.getType(), partyA, partyB));
        return true;
    }

    private static synchronized void sweepExpiredDissolveOffers() {
        long now = System.currentTimeMillis();
        for (Map<UUID, PendingDissolveOffer> byOfferer : DISSOLVE_OFFERS.values()) {
            // The comparison is strict, so an offer is still valid in its exact expiry
            // millisecond.
            byOfferer.values().removeIf(o -> o.expiryMillis() < now);
        }
        DISSOLVE_OFFERS.values().removeIf(Map::isEmpty);
    }

    /** All currently active oaths involving {@code uuid}; oaths whose duration has elapsed are expired and left out. */
    public static List<Oath> getActiveOaths(UUID uuid) {
        List<Oath> all = BY_PARTY.get(uuid);
        if (all == null || all.isEmpty()) {
            return Collections.emptyList();
        }
        List<Oath> active = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Oath oath : all) {
            if (!oath.isActive()) {
                continue;
            }
            // Reading active oaths has a side effect: overdue oaths are switched to EXPIRED and
            // saved here.
            if (expireIfDue(oath, now)) {
                continue;
            }
            active.add(oath);
        }
        return active;
    }

    /** Active oaths between exactly {@code a} and {@code b}. */
    public static List<Oath> getActiveOathsBetween(UUID a, UUID b) {
        List<Oath> mine = getActiveOaths(a);
        if (mine.isEmpty()) {
            return Collections.emptyList();
        }
        List<Oath> shared = new ArrayList<>();
        for (Oath oath : mine) {
            if (oath.isParty(b)) {
                shared.add(oath);
            }
        }
        return shared;
    }

    /** Finds an active oath of {@code type} between {@code a} and {@code b}, or {@code null}. */
    public static @Nullable Oath findActiveOath(UUID a, UUID b, OathType type) {
        List<Oath> mine = BY_PARTY.get(a);
        if (mine == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        for (Oath oath : mine) {
            // Returns the first matching oath still active after the expiry check.
            if (oath.getType() != type || !oath.isParty(b) || !oath.isActive()) {
                continue;
            }
            if (expireIfDue(oath, now)) {
                continue;
            }
            return oath;
        }
        return null;
    }

    /** Whether an active oath of {@code type} exists between {@code a} and {@code b}. */
    public static boolean hasActiveOath(UUID a, UUID b, OathType type) {
        return findActiveOath(a, b, type) != null;
    }

    public static @Nullable Oath getOathById(String oathId) {
        return BY_ID.get(oathId);
    }

    /** Transitions {@code oath} to {@link Oath.Status#EXPIRED} when its duration has elapsed. @return whether it was just expired */
    private static synchronized boolean expireIfDue(Oath oath, long now) {
        if (!oath.isActive() || !oath.isExpired(now)) {
            return false;
        }
        oath.setStatus(Oath.Status.EXPIRED);
        persist();
        return true;
    }

    /**
     * Breaches {@code oath} on behalf of {@code breaker}, applying the
     * configured qi-loss + karma swing + flaw to the breaker and — for a
     * wagered duel — transferring the stake to the victim.
     *
     * @return whether the breach was applied (false if the oath is not an
     *         active oath involving {@code breaker})
     */
    public static synchronized boolean breach(Oath oath, UUID breaker) {
        Oath live = BY_ID.get(oath.getId());
        if (live == null || !live.isActive() || !live.isParty(breaker)) {
            return false;
        }

        // Resolve the breached party — must be the other side.
        UUID victim = safeUuid(live.getOtherPartyUuidString(breaker));
        if (victim == null) {
            return false;
        }

        OathConfig config = Cultivation.getOathConfig().get();
        // Let other plugin modules veto a breaking or adjust its penalty.
        OathEvents.PreOathBreachEvent pre = new OathEvents.PreOathBreachEvent(
            live.getId(), live.getType(), breaker, victim,
            config.getBreachQiLossPercent(), config.getBreachKarmaSwing(),
            config.getFlawBaseDurationMinutes(), config.getFlawSeverityPercent());
        if (!OathEvents.firePreOathBreach(pre)) {
            return false;
        }

        // The oath is marked broken and saved before any penalty runs, so a second breach() on the
        // same oath fails the isActive() check and returns false.
        live.markBroken(breaker, System.currentTimeMillis());
        persist();

        applyBreachPenalty(live, breaker, victim, pre.qiLossPercent(), pre.karmaSwing(),
            pre.flawDurationMinutes(), pre.flawSeverity());

        // Wagered duel: the breaker's staked qi goes to the victim.
        if (live.getType() == OathType.WAGERED_DUEL && live.getStake() > 0) {
            transferStake(breaker, victim, live.getStake());
        }
        return true;
    }

    private static void applyBreachPenalty(Oath oath, UUID breaker, UUID victim,
                                           float qiLossPercent, float karmaSwing,
                                           float flawDurationMinutes, float flawSeverity) {
        String oathId = oath.getId();
        OathType type = oath.getType();

        PlayerRef breakerRef = Universe.get().getPlayer(breaker);
        Ref<EntityStore> ref = breakerRef == null || !breakerRef.isValid() ? null : breakerRef.getReference();
        // An offline breaker still has the oath marked broken, but takes no qi, karma or flaw. The
        // event reports 0 qi and 0 karma. A wager transfer is still attempted; debitStakeQi yields
        // 0 for an offline player, so the victim gets nothing.
        if (breakerRef == null || !breakerRef.isValid() || ref == null || !ref.isValid()) {
            // Offline breaker — no penalty is applied, only the event fires.
            OathEvents.fireOathBreach(new OathEvents.OathBreachEvent(oathId, type, breaker, victim, 0.0F, 0.0F));
            return;
        }

        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // The flaw end is fixed on the calling thread, not when the world task runs. For example,
        // 30 minutes gives now + 1_800_000 ms. A negative duration clamps to 0, so the flaw ends
        // at once.
        long flawUntilMillis = System.currentTimeMillis()
            + (long) (Math.max(0.0F, flawDurationMinutes) * 60_000L);

        // Component reads and writes run on the world's executor, so they run after breach() has
        // returned.
        CompletableFuture.runAsync(() -> {
            // Qi loss — percent of current qi reserve.
            CultivationComponent cult = store.getComponent(ref, CultivationComponent.getComponentType());
            float qiLost = 0.0F;
            if (cult != null && qiLossPercent > 0.0F) {
                // The percent is clamped to 0..100. With qi 200 and 25%, 50 is lost.
                qiLost = cult.getQi() * Math.max(0.0F, Math.min(100.0F, qiLossPercent)) / 100.0F;
                cult.setQi(cult.getQi() - qiLost);
                CultivationManager.refreshHud(store, ref, cult);
            }

            // Karma swing.
            float karmaGained = 0.0F;
            // Only a positive swing is applied; zero or negative leaves karma unchanged.
            if (karmaSwing > 0.0F) {
                DaoComponent dao = DaoManager.getOrCreate(store, ref);
                dao.addKarma(karmaSwing);
                karmaGained = karmaSwing;
            }

            // Heart-devil flaw — duration from config.
            DaoHeartFlawComponent flaw = store.getComponent(ref, DaoHeartFlawComponent.getComponentType());
            if (flaw == null) {
                flaw = new DaoHeartFlawComponent();
                store.putComponent(ref, DaoHeartFlawComponent.getComponentType(), flaw);
            }
            // A new breach overwrites any existing flaw, including its bonded party and source
            // oath. Resetting the reminder to 0 makes the first reminder due on the next tick.
            flaw.setAfflictedUntilMillis(flawUntilMillis);
            flaw.setSeverity(flawSeverity);
            flaw.setBondedPartyUuid(victim.toString());
            flaw.setSourceOathId(oathId);
            flaw.setLastReminderMillis(0L);

            // The breaker may disconnect between the breach and this task, so validity is checked
            // again.
            if (breakerRef.isValid()) {
                breakerRef.sendMessage(
                    Text.of("server.cultivation.oath.playerMsg.breachedByYou")
                        .param("qi", String.valueOf(Math.round(qiLost)))
                        .param("karma", String.valueOf(Math.round(karmaGained)))
                        .param("minutes", String.valueOf(Math.max(1, Math.round(flawDurationMinutes)))));
                NotificationUtil.sendNotification(breakerRef.getPacketHandler(),
                    Text.of("server.cultivation.oath.notice.flawed"),
                    null, null, null, NotificationStyle.Warning);
            }

            PlayerRef victimRef = Universe.get().getPlayer(victim);
            if (victimRef != null && victimRef.isValid()) {
                victimRef.sendMessage(
                    Text.of("server.cultivation.oath.playerMsg.breachedAgainstYou")
                        .param("player", breakerRef.getUsername()));
            }

            OathEvents.fireOathBreach(new OathEvents.OathBreachEvent(
                oathId, type, breaker, victim, qiLost, karmaGained));
        }, world);
    }

    private static void transferStake(UUID breaker, UUID victim, int stake) {
        // The credit waits for the debit result, so the victim never receives more than the
        // breaker lost.
        debitStakeQi(breaker, stake).thenAccept(actualLost -> {
            if (actualLost > 0) {
                creditStakeQi(victim, actualLost);
            }
        });
    }

    private static CompletableFuture<Integer> debitStakeQi(UUID uuid, int amount) {
        PlayerRef playerRef = Universe.get().getPlayer(uuid);
        if (playerRef == null || !playerRef.isValid()) {
            return CompletableFuture.completedFuture(0);
        }
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return CompletableFuture.completedFuture(0);
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        return CompletableFuture.supplyAsync(() -> {
            CultivationComponent cult = store.getComponent(ref, CultivationComponent.getComponentType());
            if (cult == null) {
                return 0;
            }
            // Only qi actually held is taken, and the cast truncates. With qi 40.7 and a stake of
            // 100, 40 is lost. The victim is credited only that 40, and only after this task
            // finishes.
            int lost = (int) Math.min(amount, cult.getQi());
            cult.setQi(cult.getQi() - lost);
            CultivationManager.refreshHud(store, ref, cult);
            if (playerRef.isValid()) {
                playerRef.sendMessage(
                    Text.of("server.cultivation.oath.playerMsg.stakeForfeited")
                        .param("qi", String.valueOf(lost)));
            }
            return lost;
        }, world);
    }

    private static void creditStakeQi(UUID uuid, int amount) {
        PlayerRef playerRef = Universe.get().getPlayer(uuid);
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        CompletableFuture.runAsync(() -> {
            CultivationComponent cult = store.getComponent(ref, CultivationComponent.getComponentType());
            if (cult == null) {
                return;
            }
            cult.setQi(cult.getQi() + amount);
            CultivationManager.refreshHud(store, ref, cult);
            if (playerRef.isValid()) {
                playerRef.sendMessage(
                    Text.of("server.cultivation.oath.playerMsg.stakeWon")
                        .param("qi", String.valueOf(amount)));
            }
        }, world);
    }

    public static boolean isFlawed(@Nullable DaoHeartFlawComponent flaw) {
        // A strictly later end time is required, so 0 or any past time means not flawed.
        return flaw != null && System.currentTimeMillis() < flaw.getAfflictedUntilMillis();
    }

    /**
     * Suppresses the breakthrough for a flawed cultivator: cancels the
     * event and tells the player how long the flaw remains.
     */
    private static void suppressBreakthroughIfFlawed(CultivationEvents.PreBreakthroughEvent event) {
        Store<EntityStore> store = event.ref().getStore();
        if (store == null) {
            return;
        }
        DaoHeartFlawComponent flaw = store.getComponent(event.ref(), DaoHeartFlawComponent.getComponentType());
        if (!isFlawed(flaw)) {
            return;
        }
        event.setCancelled(true);
        PlayerRef player = event.player();
        if (player != null && player.isValid()) {
            // Remaining time is rounded to whole minutes, with a floor of 1. For example, 90 s
            // becomes 1.5, which rounds to 2.
            long remainingSeconds = Math.max(0L, (flaw.getAfflictedUntilMillis() - System.currentTimeMillis()) / 1000L);
            player.sendMessage(
                Text.of("server.cultivation.oath.playerMsg.breakthroughSuppressed")
                    .param("minutes", String.valueOf(Math.max(1, Math.round(remainingSeconds / 60.0F)))));
        }
    }

    /**
     * Scales the heart-devil trial's composure drain by the configured risk
     * increase, weighted by the flaw severity percent.
     */
    private static void raiseHeartDevilRiskIfFlawed(CultivationEvents.PreHeartDevilTrialEvent event) {
        Store<EntityStore> store = event.ref().getStore();
        if (store == null) {
            return;
        }
        DaoHeartFlawComponent flaw = store.getComponent(event.ref(), DaoHeartFlawComponent.getComponentType());
        if (!isFlawed(flaw)) {
            return;
        }
        // The risk scales with severity. With a 50% configured increase and severity 40,
        // riskPercent is 20, so the drain is multiplied by 1.2.
        float riskPercent = Cultivation.getOathConfig().get().getFlawHeartDevilRiskIncreasePercent()
            * (flaw.getSeverity() / 100.0F);
        if (riskPercent <= 0.0F) {
            return;
        }
        event.setComposureDrain(event.composureDrain() * (1.0F + riskPercent / 100.0F));
    }

    /**
     * Removes the active flaw on {@code ref} via a curing item. Returns
     * {@code true} when the flaw was cleared; {@code false} when the
     * player wasn't flawed or the cleanse was vetoed.
     */
    public static boolean cureWithItem(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref,
                                       @Nullable PlayerRef playerRef) {
        DaoHeartFlawComponent flaw = commandBuffer.getComponent(ref, DaoHeartFlawComponent.getComponentType());
        if (!isFlawed(flaw)) {
            return false;
        }
        UUID uuid = playerRef == null ? null : playerRef.getUuid();
        // Without a player UUID, no veto event is fired and no cleanse event follows.
        if (uuid != null) {
            OathEvents.PreOathFlawCleanseEvent pre = new OathEvents.PreOathFlawCleanseEvent(
                uuid, OathEvents.FlawCleanseRoute.ITEM);
            if (!OathEvents.firePreOathFlawCleanse(pre)) {
                return false;
            }
        }
        // Only the end time is cleared; the component stays. Because tickFlawCompanionAssist
        // returns early on 0, an item cure never produces an EXPIRED cleanse event.
        flaw.setAfflictedUntilMillis(0L);
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.flawCuredByItem"));
        }
        if (uuid != null) {
            OathEvents.fireOathFlawCleanse(new OathEvents.OathFlawCleanseEvent(
                uuid, OathEvents.FlawCleanseRoute.ITEM));
        }
        return true;
    }

    /**
     * Per-tick flaw handling. Accelerates the active flaw's wear when the
     * cultivator's bonded party is in the same world, inside the configured
     * radius, and currently meditating. Once the flaw clears, fires
     * {@link OathEvents.OathFlawCleanseEvent} with route EXPIRED; otherwise
     * sends a periodic reminder.
     */
    public static void tickFlawCompanionAssist(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref,
                                               PlayerRef playerRef, Vector3d position, float dt) {
        if (!isEnabled()) {
            return;
        }
        DaoHeartFlawComponent flaw = commandBuffer.getComponent(ref, DaoHeartFlawComponent.getComponentType());
        // A value of 0 means the flaw was already cleared or handled. This keeps the EXPIRED event
        // below from firing on every tick.
        if (flaw == null || flaw.getAfflictedUntilMillis() <= 0L) {
            return;
        }
        OathConfig config = Cultivation.getOathConfig().get();

        // 1. Companion-assist: if the bonded party is meditating within
        //    the configured radius, drain the flaw at multiplier speed.
        if (isBondedPartyMeditatingNearby(commandBuffer, playerRef, position, flaw.getBondedPartyUuid(),
            config.getFlawCompanionRadiusBlocks())) {
            // Decrement remaining duration by an extra (multiplier - 1) seconds per second.
            float extraMultiplier = Math.max(0.0F, config.getFlawCompanionCureMultiplier() - 1.0F);
            // The extra drain is (multiplier − 1) × dt. A multiplier of 3.0 with dt 0.05 takes off
            // 100 ms on top of normal time. A multiplier of 1 or less adds nothing. Amounts under
            // 1 ms truncate to 0.
            long reduceByMillis = (long) (extraMultiplier * dt * 1000.0F);
            if (reduceByMillis > 0L) {
                flaw.setAfflictedUntilMillis(flaw.getAfflictedUntilMillis() - reduceByMillis);
            }
        }

        // 2. Expiry check — if the flaw has run out, fire the cleanse event.
        long now = System.currentTimeMillis();
        if (!isFlawed(flaw)) {
            // Zeroed so the EXPIRED event and message happen once, not every tick after expiry.
            flaw.setAfflictedUntilMillis(0L);
            OathEvents.fireOathFlawCleanse(new OathEvents.OathFlawCleanseEvent(
                playerRef.getUuid(), OathEvents.FlawCleanseRoute.EXPIRED));
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.flawWornOff"));
            }
            return;
        }

        // 3. Periodic reminder for the player.
        if (!playerRef.isValid()) {
            return;
        }
        float reminderIntervalSeconds = config.getFlawReminderIntervalSeconds();
        if (reminderIntervalSeconds <= 0.0F) {
            return;
        }
        // A last-reminder time of 0 makes the first reminder due immediately.
        if (now - flaw.getLastReminderMillis() < (long) (reminderIntervalSeconds * 1000.0F)) {
            return;
        }
        flaw.setLastReminderMillis(now);
        long remainingSeconds = Math.max(0L, (flaw.getAfflictedUntilMillis() - now) / 1000L);
        playerRef.sendMessage(
            Text.of("server.cultivation.oath.playerMsg.flawReminder")
                .param("minutes", String.valueOf(Math.max(1, Math.round(remainingSeconds / 60.0F)))));
    }

    private static boolean isBondedPartyMeditatingNearby(CommandBuffer<EntityStore> commandBuffer,
                                                         PlayerRef playerRef,
                                                         Vector3d position,
                                                         String bondedPartyUuidString,
                                                         float radius) {
        UUID bondedParty = safeUuid(bondedPartyUuidString);
        if (bondedParty == null) {
            return false;
        }
        // The bonded party must be in the same world as this player; otherwise there is no assist.
        UUID ourWorld = playerRef.getWorldUuid();
        if (ourWorld == null) {
            return false;
        }
        PlayerRef otherRef = Universe.get().getPlayer(bondedParty);
        if (otherRef == null || !otherRef.isValid()) {
            return false;
        }
        UUID theirWorld = otherRef.getWorldUuid();
        if (theirWorld == null || !ourWorld.equals(theirWorld)) {
            return false;
        }
        Ref<EntityStore> otherEntityRef = otherRef.getReference();
        if (otherEntityRef == null || !otherEntityRef.isValid()) {
            return false;
        }
        CultivationStateComponent otherState = commandBuffer.getComponent(otherEntityRef,
            CultivationStateComponent.getComponentType());
        if (otherState == null || !otherState.isMeditating()) {
            return false;
        }
        TransformComponent otherTransform = commandBuffer.getComponent(otherEntityRef,
            TransformComponent.getComponentType());
        if (otherTransform == null) {
            return false;
        }
        Vector3d otherPosition = otherTransform.getPosition();
        if (otherPosition == null) {
            return false;
        }
        // Squared distances are compared, so no square root is needed. A radius of 10 accepts
        // distances up to 10 blocks.
        double radiusSq = (double) radius * (double) radius;
        return position.distanceSquared(otherPosition) <= radiusSq;
    }

    private static synchronized void sweepExpiredOffers() {
        long now = System.currentTimeMillis();
        for (Map<UUID, PendingOffer> byOfferer : OFFERS.values()) {
            byOfferer.values().removeIf(offer -> offer.expiryMillis() < now);
        }
        OFFERS.values().removeIf(Map::isEmpty);
    }

    private static @Nullable UUID safeUuid(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String safe(@Nullable String value) {
        return value == null ? "" : value;
    }

    private static void persist() {
        // Before init(Config) runs, changes stay in memory only.
        if (dataFile == null) {
            return;
        }
        OathsData data = dataFile.get();
        // Writes every indexed oath back, including broken, dissolved and expired ones, so their
        // statuses survive a reload. An oath that index() skipped is not in BY_ID and is therefore
        // left out of the saved file.
        data.setOaths(BY_ID.values().toArray(new Oath[0]));
        dataFile.save();
    }
}
