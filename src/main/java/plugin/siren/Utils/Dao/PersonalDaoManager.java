package plugin.siren.Utils.Dao;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.DaoComprehensionEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.Utils.Text;

/** Shared personal-dao rules for manifesting, take-up, broadcasts, and set-aside cooldowns. */
public final class PersonalDaoManager {

    private PersonalDaoManager() {
    }

    /** Normalised progress 0..1 toward a personal dao's maximum comprehension. */
    public static float fractionOf(@Nonnull DaoComprehensionComponent comprehension, @Nonnull PersonalDao dao) {
        // The floor keeps a zero or negative maximum from dividing by zero. With a maximum of 0,
        // any positive progress becomes 1 after the clamp below.
        float max = Math.max(0.0001f, dao.getMaxComprehension());
        return Math.max(0f, Math.min(1f, comprehension.getPersonalComprehension(dao.getKey()) / max));
    }

    /**
     * Called after a comprehension gain on a personal dao. Manifests the dao when the gain
     * crossed its threshold and the player is below the cap ({@code personalDaoMaxManifested});
     * at cap the player is told once instead. Server-wide broadcasts fire only on an actual manifest.
     */
    public static void handleManifestCrossing(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nonnull DaoComprehensionManager.ComprehensionResult result,
                                        @Nullable PlayerRef playerRef) {
        // Only a personal dao whose gain newly crossed its threshold and is not yet manifested
        // goes on. Every other result is ignored.
        if (!(result.subject() instanceof PersonalDao dao) || !result.crossedManifestThreshold()
                || result.alreadyManifested()) {
            return;
        }
        DaoComprehensionComponent comprehension = DaoComprehensionManager.getOrCreate(accessor, ref);
        int cap = Cultivation.getDaoComprehensionConfig().get().getPersonalDaoMaxManifested();
        // The cap is checked before the pre-event, so listeners never see a manifest attempt that
        // the cap would refuse.
        if (comprehension.getManifestedCount() >= cap) {
            notifyAtCapOnce(playerRef);
            return;
        }
        DaoComprehensionEvents.PrePersonalDaoManifestEvent preEvt =
                new DaoComprehensionEvents.PrePersonalDaoManifestEvent(playerRef, comprehension, dao);
        // A listener can cancel the manifest. Nothing is added and no message is sent.
        if (!DaoComprehensionEvents.firePrePersonalDaoManifest(preEvt)) {
            return;
        }
        // Stop if the dao was already in the manifested set.
        if (!comprehension.addManifested(dao.getKey())) {
            return;
        }
        // The key is in the manifested set before the manifestation hook and the event run.
        dao.getManifestation().onManifested(accessor, ref, playerRef);
        DaoComprehensionEvents.firePersonalDaoManifest(
                new DaoComprehensionEvents.PersonalDaoManifestEvent(playerRef, comprehension, dao));

        // With a null or invalid player the dao still manifests, but no title, message or
        // server-wide broadcast goes out.
        if (playerRef != null && playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.personalDao.title.manifested"),
                    Text.of("server.cultivation.personalDao.titleSub.manifested").param("dao", dao.getName()),
                    true);
            playerRef.sendMessage(Text.of("server.cultivation.personalDao.playerMsg.manifested").param("dao", dao.getName()));
            announce(Text.of("server.cultivation.personalDao.broadcast.manifested")
                .param("player", Message.raw(playerRef.getUsername()))
                .param("dao", dao.getName()));
        }
    }

    private static void announce(@Nonnull Message message) {
        Universe universe = Universe.get();
        if (universe == null) {
            return;
        }
        for (PlayerRef player : universe.getPlayers()) {
            if (player != null && player.isValid()) {
                player.sendMessage(message);
            }
        }
    }

    /** Players already told that their orbit is full. */
    private static final Map<UUID, Boolean> AT_CAP_NOTIFIED = new ConcurrentHashMap<>();

    /** One-shot "orbit full" message; re-armed when a dao is set aside or the player is forgotten. */
    private static void notifyAtCapOnce(@Nullable PlayerRef playerRef) {
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        UUID uuid = playerRef.getUuid();
        // putIfAbsent is atomic, so only the first caller per player sends the message, even
        // across threads. setAsidePersonalDao and forget clear the entry.
        if (AT_CAP_NOTIFIED.putIfAbsent(uuid, Boolean.TRUE) != null) {
            return;
        }
        playerRef.sendMessage(Text.of("server.cultivation.personalDao.playerMsg.atCap"));
    }

    /** outcome of setting a manifested personal dao aside. */
    public enum SetAsideResult {
        SUCCESS,
        NOT_MANIFESTED,
        UNKNOWN_DAO
    }

    /**
     * Set one manifested personal dao aside: remove it from the orbit, call
     * {@link DaoManifestation#onSetAside}, and start the after-set-aside
     * cooldown — taking a dao up again is blocked until it lapses.
     */
    @Nonnull
    public static SetAsideResult setAsidePersonalDao(@Nonnull ComponentAccessor<EntityStore> accessor,
                                               @Nonnull Ref<EntityStore> ref,
                                               @Nonnull String personalDaoKey,
                                               @Nullable PlayerRef playerRef) {
        PersonalDao dao = DaoComprehensionManager.getPersonalDao(personalDaoKey);
        if (dao == null) {
            return SetAsideResult.UNKNOWN_DAO;
        }
        DaoComprehensionComponent comprehension = DaoComprehensionManager.getOrCreate(accessor, ref);
        if (!comprehension.removeManifested(personalDaoKey)) {
            return SetAsideResult.NOT_MANIFESTED;
        }
        dao.getManifestation().onSetAside(accessor, ref, playerRef);

        float cooldownHours = Cultivation.getDaoComprehensionConfig().get().getPersonalDaoSetAsideCooldownHours();
        // Negative hours count as no cooldown. For example, 1.5 h becomes now + 5,400,000 ms. This
        // is one timestamp on the component, not one per dao.
        comprehension.setSetAsideMillis(System.currentTimeMillis() + (long) (Math.max(0f, cooldownHours) * 3_600_000f));
        DaoComprehensionEvents.firePersonalDaoSetAside(
                new DaoComprehensionEvents.PersonalDaoSetAsideEvent(playerRef, comprehension, dao));
        if (playerRef != null && playerRef.isValid()) {
            // A free slot opened up — the next manifest at cap earns a fresh (orbit full) message.
            AT_CAP_NOTIFIED.remove(playerRef.getUuid());
            playerRef.sendMessage(Text.of("server.cultivation.personalDao.playerMsg.setAside").param("dao", dao.getName()));
        }
        return SetAsideResult.SUCCESS;
    }

    /** outcome of taking up a fully comprehended personal dao. */
    public enum TakeUpResult {
        SUCCESS,
        ALREADY_MANIFESTED,
        NOT_COMPREHENDED,
        ON_COOLDOWN,
        AT_CAP,
        UNKNOWN_DAO
    }

    /**
     * Manifest a personal dao again: gated by its progress still being at threshold,
     * the after-set-aside cooldown, and the manifest cap.
     */
    @Nonnull
    public static TakeUpResult takeUpPersonalDao(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull String personalDaoKey,
                                           @Nullable PlayerRef playerRef) {
        PersonalDao dao = DaoComprehensionManager.getPersonalDao(personalDaoKey);
        if (dao == null) {
            return TakeUpResult.UNKNOWN_DAO;
        }
        DaoComprehensionComponent comprehension = DaoComprehensionManager.getOrCreate(accessor, ref);
        if (comprehension.isManifested(personalDaoKey)) {
            return TakeUpResult.ALREADY_MANIFESTED;
        }
        // A dao set aside keeps its comprehension. Take-up only needs progress still at or above
        // the threshold.
        if (comprehension.getPersonalComprehension(personalDaoKey) < dao.getManifestThreshold()) {
            return TakeUpResult.NOT_COMPREHENDED;
        }
        long now = System.currentTimeMillis();
        long readyAt = comprehension.getSetAsideMillis();
        if (now < readyAt) {
            if (playerRef != null && playerRef.isValid()) {
                // Hours are rounded up. 90 s left shows 1 and 3601 s left shows 2. The max keeps
                // sub-second remainders, where remainingSec is 0, from showing 0.
                long remainingSec = (readyAt - now) / 1000L;
                long hours = (remainingSec + 3599L) / 3600L;
                playerRef.sendMessage(Text.of("server.cultivation.personalDao.playerMsg.setAsideCooldown")
                        .param("hours", String.valueOf(Math.max(1L, hours))));
            }
            return TakeUpResult.ON_COOLDOWN;
        }
        // Cooldown is checked before the cap, so a player on cooldown gets ON_COOLDOWN even when
        // also at cap.
        int cap = Cultivation.getDaoComprehensionConfig().get().getPersonalDaoMaxManifested();
        if (comprehension.getManifestedCount() >= cap) {
            return TakeUpResult.AT_CAP;
        }
        // The return value is ignored because isManifested was already checked. No pre-manifest
        // event fires on this path, so listeners cannot cancel a take-up.
        comprehension.addManifested(personalDaoKey);
        dao.getManifestation().onManifested(accessor, ref, playerRef);
        DaoComprehensionEvents.firePersonalDaoManifest(
                new DaoComprehensionEvents.PersonalDaoManifestEvent(playerRef, comprehension, dao));
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.personalDao.playerMsg.takenUp").param("dao", dao.getName()));
        }
        return TakeUpResult.SUCCESS;
    }

    /** recent kill times for one killer's slaughter streak. */
    private static final class Streak {
        private final Deque<Long> hits = new ArrayDeque<>();
    }

    private static final Map<UUID, Streak> SLAUGHTER_STREAKS = new ConcurrentHashMap<>();

    /**
     * Register a kill against a killer's slaughter streak. Kills older than the trailing
     * window of {@code stackSeconds} drop off; the new kill is added while the stack is below
     * {@code maxStacks}.
     *
     * @return stack depth after this kill
     */
    public static int recordSlaughterKill(@Nonnull UUID killerUuid, int maxStacks, float stackSeconds) {
        // computeIfAbsent creates one Streak per killer atomically. The synchronized block guards
        // the ArrayDeque, which is not thread-safe.
        Streak streak = SLAUGHTER_STREAKS.computeIfAbsent(killerUuid, k -> new Streak());
        long now = System.currentTimeMillis();
        // A negative window becomes 0, so only kills in the same millisecond stay stacked.
        long windowMs = (long) (Math.max(0f, stackSeconds) * 1000f);
        synchronized (streak) {
            pruneExpired(streak, now, windowMs);
            // At maxStacks the new kill is not recorded, so kills do not refresh the window. With
            // a max of 3 and a 10 s window, kills at 0, 1, 2 and 5 s give 3, and at 10.001 s the
            // stack drops to 2.
            if (streak.hits.size() < Math.max(0, maxStacks)) {
                streak.hits.addLast(now);
            }
            return streak.hits.size();
        }
    }

    /** live stack depth after dropping expired kills; 0 when there is no streak. */
    public static int currentSlaughterStacks(@Nonnull UUID uuid, float stackSeconds) {
        // A plain get means queries never create map entries.
        Streak streak = SLAUGHTER_STREAKS.get(uuid);
        if (streak == null) {
            return 0;
        }
        long now = System.currentTimeMillis();
        long windowMs = (long) (Math.max(0f, stackSeconds) * 1000f);
        synchronized (streak) {
            pruneExpired(streak, now, windowMs);
            return streak.hits.size();
        }
    }

    private static void pruneExpired(@Nonnull Streak streak, long now, long windowMs) {
        // The comparison is strict, so a kill exactly windowMs old still counts. Hits are appended
        // in time order, so pruning from the front is enough.
        while (!streak.hits.isEmpty() && now - streak.hits.peekFirst() > windowMs) {
            streak.hits.pollFirst();
        }
    }

    /** Drop all transient streak state for one player. */
    public static void forget(@Nonnull UUID uuid) {
        // In this class, this is the only place streak entries are removed.
        SLAUGHTER_STREAKS.remove(uuid);
        AT_CAP_NOTIFIED.remove(uuid);
    }
}
