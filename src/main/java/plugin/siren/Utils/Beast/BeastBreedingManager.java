/*
 * Keeps pending breeding offers in memory, keyed by target and then offerer with an expiry time,
 * plus a per-offerer cooldown stamp; both maps are changed only inside methods synchronized on the
 * class. Accepting removes the offer, then snapshots both players on their own world threads and
 * combines the two snapshots. The combined step runs ordered gates, fires a veto event, and rolls
 * offspring, traits and quality. It then schedules seating a ritual component on each player's
 * world thread. Separate helpers build an incubating egg item and place it into a player's
 * inventory.
 */
package plugin.siren.Utils.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.BreedingEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BreedingRitualComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Config.BreedingConfig;
import plugin.siren.Utils.Text;

/**
 * In-memory pending-offer ledger + the accept/preflight path a breed
 * request goes through. A breeding seats {@link
 * plugin.siren.ECS.Components.BreedingRitualComponent} on BOTH partners,
 * each on its own world thread: neither side's task touches the partner's
 * entity data directly, only its own.
 *
 * Pending offers are not persisted, so they are gone after a server restart.
 */
public final class BeastBreedingManager {

    private BeastBreedingManager() {}

    /** Whichever gate the request failed first with, for caller-side messaging. */
    public enum Result {
        SUCCESS,
        DISABLED,
        SELF,
        NO_OFFER,
        OFFERER_OFFLINE,
        ACCEPTER_OFFLINE,
        OFFERER_NO_BEAST,
        ACCEPTER_NO_BEAST,
        OFFERER_ALREADY_BREEDING,
        ACCEPTER_ALREADY_BREEDING,
        DIFFERENT_WORLDS,
        NO_SHARED_PEN,
        OFFERER_NOT_ENOUGH_QI,
        ACCEPTER_NOT_ENOUGH_QI,
        NO_ELIGIBLE_OFFSPRING,
        VETOED,
        /**
         * Returned only by offer, when the same offerer's last successful offer was less than the
         * cooldown ago.
         */
        COOLDOWN,
    }

    /** targetUuid → (offererUuid → expiresAtMillis). */
    private static final Map<UUID, Map<UUID, Long>> OFFERS = new ConcurrentHashMap<>();
    /** offererUuid → lastOfferAtMillis (System.currentTimeMillis()) — anti-spam cooldown. */
    private static final Map<UUID, Long> LAST_OFFER_MILLIS = new ConcurrentHashMap<>();
    /**
     * Example: an offer recorded at 10000 ms blocks a retry at 12500 ms (2500 < 3000) and allows
     * one at 13000 ms. The stamp is per offerer, so it applies across every target.
     */
    private static final long OFFER_COOLDOWN_MILLIS = 3_000L;

    /** Item ID of the spirit-beast egg. */
    public static final String EGG_ITEM_ID = "Cultivation_SpiritBeastEgg";

    /**
     * Reads the breeding config on every call, so a toggle applies from the next offer or accept;
     * decline and hasPendingOffer do not check it.
     */
    public static boolean isEnabled() {
        return Cultivation.getBreedingConfig().get().isBreedingEnabled();
    }

    /**
     * Starts (or refreshes) an offer from {@code offererUuid} to
     * {@code targetUuid}. Re-offering simply overwrites any prior record for
     * that exact pair and restarts its expiry; no stacking/queueing.
     */
    public static synchronized Result offer(@Nonnull UUID offererUuid, @Nonnull UUID targetUuid) {
        // The disabled and self checks come before the cooldown check and return before any stamp
        // is written, so a rejected call does not start a cooldown.
        if (!isEnabled()) return Result.DISABLED;
        if (offererUuid.equals(targetUuid)) return Result.SELF;
        long nowMillis = System.currentTimeMillis();
        Long lastOffer = LAST_OFFER_MILLIS.get(offererUuid);
        if (lastOffer != null && (nowMillis - lastOffer) < OFFER_COOLDOWN_MILLIS) {
            return Result.COOLDOWN;
        }
        // Expired entries from every target are dropped before inserting, so the map only grows by
        // live offers.
        sweepStale();
        // The configured seconds are multiplied by 1000 and truncated to whole milliseconds: 30.5
        // s gives now + 30500.
        long expiresAt = nowMillis
                + (long) (Cultivation.getBreedingConfig().get().getBreedingOfferExpirySeconds() * 1000f);
        // The inner map is created on the target's first offer; put replaces any earlier expiry
        // for this exact pair, which restarts its timer.
        OFFERS.computeIfAbsent(targetUuid, k -> new ConcurrentHashMap<>()).put(offererUuid, expiresAt);
        // Written only on success, so the cooldown counts from the last recorded offer.
        LAST_OFFER_MILLIS.put(offererUuid, nowMillis);
        return Result.SUCCESS;
    }

    /**
     * No sweep runs here, so an offer past its expiry that no sweep has removed yet still counts
     * and yields SUCCESS. An inner map left empty is removed by the next sweep.
     */
    public static synchronized Result decline(@Nonnull UUID targetUuid, @Nonnull UUID fromOffererUuid) {
        Map<UUID, Long> byOfferer = OFFERS.get(targetUuid);
        if (byOfferer == null || byOfferer.remove(fromOffererUuid) == null) {
            return Result.NO_OFFER;
        }
        return Result.SUCCESS;
    }

    public static synchronized boolean hasPendingOffer(@Nonnull UUID targetUuid,
                                                        @Nonnull UUID fromOffererUuid) {
        // Sweeping first makes an expired offer report false instead of lingering as pending.
        sweepStale();
        Map<UUID, Long> byOfferer = OFFERS.get(targetUuid);
        return byOfferer != null && byOfferer.containsKey(fromOffererUuid);
    }

    /**
     * The expiry test is strict, so an offer whose expiry equals the current millisecond still
     * counts. Callers already hold the class lock, and the lock is reentrant. The second pass
     * drops targets whose offer maps emptied.
     */
    private static synchronized void sweepStale() {
        long now = System.currentTimeMillis();
        for (Map<UUID, Long> byOfferer : OFFERS.values()) {
            byOfferer.values().removeIf(expiresAt -> expiresAt < now);
        }
        OFFERS.values().removeIf(Map::isEmpty);
    }

    /**
     * Consumes the pending offer, re-validates and, if everything still checks out,
     * starts the breeding ritual on BOTH partners.
     *
     * @param accepterUuid the player accepting the offer
     * @param offererUuid  the player who sent the offer
     * @return a future resolving to {@link Result#SUCCESS} on success, or the
     * specific re-validation gate that failed otherwise (offline, no beast,
     * already breeding, different worlds, no shared pen, not-enough-qi,
     * veto, etc.)
     */
    @Nonnull
    public static CompletableFuture<Result> accept(@Nonnull UUID accepterUuid, @Nonnull UUID offererUuid) {
        // These checks run before the offer is consumed, so a disabled or self call leaves the
        // offer in place.
        if (!isEnabled()) return CompletableFuture.completedFuture(Result.DISABLED);
        if (accepterUuid.equals(offererUuid)) return CompletableFuture.completedFuture(Result.SELF);
        // The offer is removed before any re-validation, so a later gate failure still uses it up
        // and the offerer must offer again.
        if (!consumeOffer(accepterUuid, offererUuid)) {
            return CompletableFuture.completedFuture(Result.NO_OFFER);
        }

        // Both snapshots start at once, each on its owner's world thread. thenCombine runs
        // resolveAndSeat only after both complete, and not necessarily on either world thread.
        // resolveAndSeat therefore reads only snapshot fields, and entity writes go through
        // seatSide. If either snapshot fails with an exception, the returned future fails too.
        CompletableFuture<Snapshot> offererFuture = resolveSnapshot(offererUuid);
        CompletableFuture<Snapshot> accepterFuture = resolveSnapshot(accepterUuid);
        return offererFuture.thenCombine(accepterFuture,
                (offererSnap, accepterSnap) -> resolveAndSeat(offererSnap, accepterSnap));
    }

    /**
     * The check and the remove happen under one lock, so when two accepts of the same offer race,
     * only one sees true.
     */
    private static synchronized boolean consumeOffer(@Nonnull UUID accepterUuid,
                                                      @Nonnull UUID offererUuid) {
        sweepStale();
        Map<UUID, Long> byOfferer = OFFERS.get(accepterUuid);
        return byOfferer != null && byOfferer.remove(offererUuid) != null;
    }

    /**
     * Immutable values read on the player's own world thread; qi, realm and position are as of
     * snapshot time, not as of seating.
     */
    private record Snapshot(@Nonnull PlayerRef playerRef,
                             @Nonnull Ref<EntityStore> ref,
                             @Nonnull World world,
                             @Nullable String speciesRoleId,
                             boolean alreadyBreeding,
                             double x,
                             double y,
                             double z,
                             float qi,
                             int realmOrdinal) {}

    /**
     * Snapshots one player's position/beast/ritual/qi state on their own
     * world thread. Resolves to null if the player is offline, their entity
     * reference is invalid, or the needed components are missing.
     */
    @Nonnull
    private static CompletableFuture<Snapshot> resolveSnapshot(@Nonnull UUID uuid) {
        // A null result is the offline signal, which resolveAndSeat maps to OFFERER_OFFLINE or
        // ACCEPTER_OFFLINE.
        PlayerRef playerRef = Universe.get().getPlayer(uuid);
        if (playerRef == null || !playerRef.isValid()) {
            return CompletableFuture.completedFuture(null);
        }
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return CompletableFuture.completedFuture(null);
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // The world is passed as the executor, so the component reads run on that world's thread.
        // A missing transform or cultivation component also yields null and is reported as
        // offline.
        return CompletableFuture.supplyAsync(() -> {
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            SpiritBeastComponent beastComp = store.getComponent(ref, SpiritBeastComponent.getComponentType());
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            BreedingRitualComponent ritual = store.getComponent(ref, BreedingRitualComponent.getComponentType());
            if (transform == null || cultivation == null) return null;
            Vector3d pos = transform.getPosition();
            // A missing beast component does not fail the snapshot; it leaves the species null,
            // which becomes a NO_BEAST result.
            String speciesRoleId = (beastComp != null && beastComp.hasBeast())
                    ? beastComp.getSpeciesRoleId() : null;
            boolean alreadyBreeding = ritual != null && ritual.isActive();
            return new Snapshot(playerRef, ref, world, speciesRoleId, alreadyBreeding,
                    pos.x, pos.y, pos.z, cultivation.getQi(), cultivation.getRealm().ordinal());
        }, world);
    }

    /**
     * Gates run in a fixed order and return the first failure; within each pair the offerer is
     * checked first, so if both players are offline the result is OFFERER_OFFLINE.
     */
    @Nonnull
    private static Result resolveAndSeat(@Nullable Snapshot offererSnap,
                                          @Nullable Snapshot accepterSnap) {
        if (offererSnap == null) return Result.OFFERER_OFFLINE;
        if (accepterSnap == null) return Result.ACCEPTER_OFFLINE;
        if (offererSnap.speciesRoleId() == null || BeastRegistry.get(offererSnap.speciesRoleId()) == null) {
            return Result.OFFERER_NO_BEAST;
        }
        if (accepterSnap.speciesRoleId() == null || BeastRegistry.get(accepterSnap.speciesRoleId()) == null) {
            return Result.ACCEPTER_NO_BEAST;
        }
        if (offererSnap.alreadyBreeding()) return Result.OFFERER_ALREADY_BREEDING;
        if (accepterSnap.alreadyBreeding()) return Result.ACCEPTER_ALREADY_BREEDING;
        // Worlds are compared by name, not by object identity.
        if (!offererSnap.world().getName().equals(accepterSnap.world().getName())) {
            return Result.DIFFERENT_WORLDS;
        }

        // both partners must meet the breeding qi floor before the ritual starts
        var config = Cultivation.getBreedingConfig().get();
        if (offererSnap.qi() < config.getBreedingMinimumQiToStart()) {
            return Result.OFFERER_NOT_ENOUGH_QI;
        }
        if (accepterSnap.qi() < config.getBreedingMinimumQiToStart()) {
            return Result.ACCEPTER_NOT_ENOUGH_QI;
        }

        // The search uses the offerer's world name, which the check above has shown is also the
        // accepter's, with both positions and the configured radius.
        BeastPen pen = BeastPenManager.findSharedPen(
                offererSnap.playerRef().getUuid(), accepterSnap.playerRef().getUuid(),
                offererSnap.world().getName(),
                offererSnap.x(), offererSnap.y(), offererSnap.z(),
                accepterSnap.x(), accepterSnap.y(), accepterSnap.z(),
                config.getBreedingPenRadiusBlocks());
        if (pen == null) return Result.NO_SHARED_PEN;

        BeastSpecies parentA = BeastRegistry.get(offererSnap.speciesRoleId());
        BeastSpecies parentB = BeastRegistry.get(accepterSnap.speciesRoleId());

        // The event fires only after every player gate has passed. A veto returns VETOED, and the
        // offer is already consumed.
        BreedingEvents.PreBeastBreedEvent preEvent = new BreedingEvents.PreBeastBreedEvent(
                offererSnap.playerRef(), accepterSnap.playerRef(), parentA, parentB);
        if (!BreedingEvents.firePreBeastBreed(preEvent)) return Result.VETOED;

        // Integer division truncates: realm ordinals 3 and 4 give 3. The same average drives the
        // offspring roll and the quality bonus.
        int avgRealmOrdinal = (offererSnap.realmOrdinal() + accepterSnap.realmOrdinal()) / 2;
        BeastSpecies offspring = BeastLineageTraits.rollOffspringSpecies(parentA, parentB, avgRealmOrdinal);
        if (offspring == null) return Result.NO_ELIGIBLE_OFFSPRING;

        // Traits and quality are rolled once, so both partners' rituals carry identical values.
        String traits = BeastLineageTraits.rollTraits(parentA, parentB, offspring);
        float quality = rollQuality(config, avgRealmOrdinal);

        // The offerer is seated as primary and the accepter as secondary. Each call only schedules
        // work, so SUCCESS is returned before either component is written.
        seatSide(offererSnap, accepterSnap, pen, offspring.getRoleId(), traits, quality, true,
                config);
        seatSide(accepterSnap, offererSnap, pen, offspring.getRoleId(), traits, quality, false,
                config);

        // The duration is cast to int for display, so 12.9 seconds shows as 12.
        offererSnap.playerRef().sendMessage(
                Text.of("server.cultivation.beast.breed.playerMsg.ritualBegins")
                        .param("player", accepterSnap.playerRef().getUsername())
                        .param("seconds", String.valueOf((int) config.getBreedingRitualDurationSeconds())));
        accepterSnap.playerRef().sendMessage(
                Text.of("server.cultivation.beast.breed.playerMsg.ritualBegins")
                        .param("player", offererSnap.playerRef().getUsername())
                        .param("seconds", String.valueOf((int) config.getBreedingRitualDurationSeconds())));
        return Result.SUCCESS;
    }

    /** Seats one side of the ritual on {@code mine}'s own world thread. */
    private static void seatSide(@Nonnull Snapshot mine, @Nonnull Snapshot partner,
                                   @Nonnull BeastPen pen, @Nonnull String offspringSpeciesRoleId,
                                   @Nonnull String traits, float quality, boolean primary,
                                   @Nonnull BreedingConfig config) {
        // Runs on mine's world executor. It reuses an existing ritual component or creates and
        // attaches one, then start sets it with the pen location, partner details, offspring data
        // and the config's duration and qi drain.
        CompletableFuture.runAsync(() -> {
            BreedingRitualComponent ritual = mine.ref().getStore().getComponent(
                    mine.ref(), BreedingRitualComponent.getComponentType());
            if (ritual == null) {
                ritual = new BreedingRitualComponent();
                mine.ref().getStore().putComponent(mine.ref(),
                        BreedingRitualComponent.getComponentType(), ritual);
            }
            ritual.start(pen.getWorld(), pen.getX(), pen.getY(), pen.getZ(),
                    partner.ref(), partner.playerRef().getUsername(), primary,
                    mine.speciesRoleId(), partner.speciesRoleId(),
                    offspringSpeciesRoleId, traits, quality,
                    config.getBreedingRitualDurationSeconds(),
                    config.getBreedingQiDrainPerSecond());
        }, mine.world());
    }

    /**
     * Rolls breeding quality for one ritual: a uniform random in
     * {@code [qualityRollMin, qualityRollMax]}, offset by a per-average-realm
     * bonus, clamped to {@code [0, 1]}.
     */
    private static float rollQuality(@Nonnull BreedingConfig config,
                                       int avgRealmOrdinal) {
        // Example: min 0.5, max 0.9 and random 0.25 give a base of 0.6. A bonus of 0.05 times
        // ordinal 3 adds 0.15, giving 0.75. A sum above 1 or below 0 is clamped. Because nextFloat
        // is below 1, the base stays under max whenever max > min.
        float min = config.getQualityRollMin();
        float max = config.getQualityRollMax();
        float base = min + ThreadLocalRandom.current().nextFloat() * (max - min);
        float bonus = config.getQualityBonusPerRealm() * avgRealmOrdinal;
        return Math.max(0f, Math.min(1f, base + bonus));
    }

    /**
     * Builds a still-incubating spirit-egg {@link ItemStack} with a freshly
     * rolled hatch time.
     *
     * @param qualityMultiplier the rolled quality copied onto the stack's
     *                          {@link BeastEggMetadata}
     */
    @Nonnull
    public static ItemStack buildEggStack(@Nonnull String offspringSpeciesRoleId,
                                           @Nonnull String parentARoleId,
                                           @Nonnull String parentBRoleId,
                                           @Nonnull String traits,
                                           float qualityMultiplier) {
        // The hatch deadline is rolled from the current wall-clock time, so it is fixed when the
        // stack is built, not when it is awarded.
        long hatchDeadline = BeastIncubation.rollHatchAtMillis(System.currentTimeMillis());
        BeastEggMetadata meta = new BeastEggMetadata(offspringSpeciesRoleId, parentARoleId,
                parentBRoleId, traits, hatchDeadline, qualityMultiplier);
        // A single egg carrying its metadata under the "BeastEgg" key, encoded with the metadata
        // codec.
        return new ItemStack(EGG_ITEM_ID, 1).withMetadata("BeastEgg", BeastEggMetadata.CODEC, meta);
    }

    /**
     * Adds the egg to a player's inventory — hotbar first, remainder
     * carried over to storage. Returns false if either inventory is missing
     * or not everything fit.
     */
    public static boolean awardEgg(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull ItemStack egg) {
        // No hotbar component means nothing is added at all.
        var hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) return false;
        var hotbarTransaction = hotbar.getInventory().addItemStack(egg);
        // A null remainder means the hotbar took the whole stack.
        if (hotbarTransaction.getRemainder() == null) return true;
        var storage = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
        if (storage == null) return false;
        // Only the leftover goes to storage. If this returns false, any part already placed in the
        // hotbar stays there.
        var storageTransaction = storage.getInventory().addItemStack(hotbarTransaction.getRemainder());
        return storageTransaction.getRemainder() == null;
    }
}
