/*
 * Runs a shared bounty board: a list of generated contracts and a list of per-player acceptances,
 * both held in static copy-on-write lists and written back to a config-backed data file by persist
 * after each change. init must run first; until then isEnabled is false, so accept, abandon,
 * deliver and claim return DISABLED and the credit and sweep methods do nothing. An acceptance
 * moves from accept, through progress (creditKill and creditTemper for kills and strikes, deliver
 * for items), to claim, which grants the rewards and stamps claimedMillis. sweep rotates the board
 * when its deadline passes, keeping contracts that still have unclaimed acceptances, then drops
 * orphaned unfinished acceptances and trims each player's claimed history. Mutating methods
 * synchronize on the class, while read methods iterate the lists' snapshots without locking.
 */
package plugin.siren.Utils.Bounty;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Alchemy.AlchemyManager;
import plugin.siren.Utils.Alchemy.PillGrade;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Config.BountyConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Journal.JournalManager;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Manual.ManualRegistry;

public final class BountyManager {
    /**
     * Outcome codes returned by the player actions; PARTIAL comes only from claim, when some
     * reward pieces could not be granted yet.
     */
    public enum Result {
        SUCCESS,
        DISABLED,
        NOT_FOUND,
        ALREADY_ACCEPTED,
        MAX_ACCEPTED,
        NOT_ACCEPTED,
        ALREADY_COMPLETED,
        NOT_COMPLETED,
        WRONG_TYPE,
        INSUFFICIENT_ITEMS,
        PARTIAL
    }

    /**
     * Current contracts; copy-on-write so readers and removals during iteration each work on a
     * stable snapshot.
     */
    private static final List<Bounty> BOARD = new CopyOnWriteArrayList<>();
    /**
     * Every acceptance, both live ones (claimedMillis 0) and claimed history; owners are stored as
     * UUID strings.
     */
    private static final List<BountyAcceptance> ACCEPTANCES = new CopyOnWriteArrayList<>();
    /**
     * Wall-clock deadline for the next rotation; any value at or before the time sweep is given
     * triggers a regenerate on that call.
     */
    private static volatile long rotationDueMillis = 0L;
    /**
     * Null until init; persist and sweep do nothing while it is null.
     */
    private static Config<BountiesData> dataFile;
    /**
     * The same key is registered with the journal in registerHooks and used when a claim is
     * recorded, so the two must match.
     */
    private static final String JOURNAL_KIND_BOUNTY_COMPLETE = "cultivation:bountyComplete";

    private BountyManager() {
    }

    /**
     * Replaces all in-memory state with the file's contents, then sweeps at the current time so a
     * deadline that passed while the server was down rotates the board at once.
     */
    public static void init(@Nonnull Config<BountiesData> file) {
        dataFile = file;
        BountiesData d = file.get();
        BOARD.clear();
        BOARD.addAll(Arrays.asList(d.getBoard()));
        ACCEPTANCES.clear();
        ACCEPTANCES.addAll(Arrays.asList(d.getAcceptances()));
        rotationDueMillis = d.getRotationDueMillis();
        sweep(System.currentTimeMillis());
        Cultivation.LOGGER.atInfo().log("Loaded %d bounty board contract(s), %d bounty acceptance(s).",
                BOARD.size(), ACCEPTANCES.size());
    }

    public static boolean isEnabled() {
        // Needs both a loaded data file and the bounty flag in the current config.
        return dataFile != null && Cultivation.getBountyConfig().get().isBountyEnabled();
    }

    @Nonnull
    public static List<Bounty> getBoard() {
        // Returns a copy so callers cannot alter the board itself.
        return new ArrayList<>(BOARD);
    }

    @Nonnull
    public static List<BountyAcceptance> getAcceptances(@Nullable UUID ownerUuid) {
        // Includes claimed history as well as live acceptances; a null owner yields an empty list.
        List<BountyAcceptance> out = new ArrayList<>();
        if (ownerUuid == null) return out;
        String key = ownerUuid.toString();
        for (BountyAcceptance a : ACCEPTANCES) {
            // Owners are matched case-insensitively against the stored UUID string.
            if (a.getOwnerUuid().equalsIgnoreCase(key)) out.add(a);
        }
        return out;
    }

    public static long getRotationDueMillis() {
        return rotationDueMillis;
    }

    @Nullable
    private static Bounty findBounty(@Nullable String bountyId) {
        if (bountyId == null) return null;
        // Linear scan with an exact, case-sensitive id match.
        for (Bounty b : BOARD) if (b.getId().equals(bountyId)) return b;
        return null;
    }

    /** A live (unclaimed) acceptance of {@code bountyId} by {@code ownerUuid}. */
    @Nullable
    private static BountyAcceptance findLiveAcceptance(@Nullable UUID ownerUuid, @Nullable String bountyId) {
        if (ownerUuid == null || bountyId == null) return null;
        String key = ownerUuid.toString();
        for (BountyAcceptance a : ACCEPTANCES) {
            // claimedMillis of 0 is the live marker, so a completed but unclaimed acceptance is
            // still found here.
            if (a.getClaimedMillis() == 0L && a.getOwnerUuid().equalsIgnoreCase(key)
                    && a.getBountyId().equals(bountyId)) return a;
        }
        return null;
    }

    /** Accept a contract, subject to the per-player cap on live acceptances. */
    @Nonnull
    public static synchronized Result accept(@Nullable UUID ownerUuid, @Nullable String bountyId) {
        if (!isEnabled()) return Result.DISABLED;
        if (ownerUuid == null || bountyId == null) return Result.NOT_FOUND;
        if (findBounty(bountyId) == null) return Result.NOT_FOUND;
        if (findLiveAcceptance(ownerUuid, bountyId) != null) return Result.ALREADY_ACCEPTED;
        String key = ownerUuid.toString();
        int live = 0;
        for (BountyAcceptance a : ACCEPTANCES) {
            if (a.getClaimedMillis() == 0L && a.getOwnerUuid().equalsIgnoreCase(key)) live++;
        }
        if (live >= config().getBountyMaxAccepted()) return Result.MAX_ACCEPTED;

        long now = System.currentTimeMillis();
        ACCEPTANCES.add(new BountyAcceptance(key, bountyId, 0, now, 0L, 0L, 0));
        persist();
        return Result.SUCCESS;
    }

    @Nonnull
    public static synchronized Result abandon(@Nullable UUID ownerUuid, @Nullable String bountyId) {
        if (!isEnabled()) return Result.DISABLED;
        BountyAcceptance acceptance = findLiveAcceptance(ownerUuid, bountyId);
        if (acceptance == null) return Result.NOT_ACCEPTED;
        if (acceptance.getCompletedMillis() != 0L) return Result.ALREADY_COMPLETED;
        ACCEPTANCES.remove(acceptance);
        persist();
        return Result.SUCCESS;
    }

    /**
     * Consume the contract's target items from the player's inventory and mark the
     * acceptance complete. Only valid when the contract type is RETRIEVE.
     */
    @Nonnull
    public static synchronized Result deliver(@Nonnull ComponentAccessor<EntityStore> store,
                                              @Nonnull Ref<EntityStore> ref,
                                              @Nullable UUID ownerUuid, @Nullable String bountyId) {
        // Type is checked before the acceptance lookup, so a non-RETRIEVE contract gives
        // WRONG_TYPE even if the player never accepted it.
        if (!isEnabled()) return Result.DISABLED;
        Bounty bounty = findBounty(bountyId);
        if (bounty == null) return Result.NOT_FOUND;
        if (!BountyType.RETRIEVE.equalsIgnoreCase(bounty.getTypeId())) return Result.WRONG_TYPE;
        BountyAcceptance acceptance = findLiveAcceptance(ownerUuid, bountyId);
        if (acceptance == null) return Result.NOT_ACCEPTED;
        if (acceptance.getCompletedMillis() != 0L) return Result.ALREADY_COMPLETED;

        Integer removed = consumeItems(store, ref, bounty.getTargetKey(), bounty.getTargetCount());
        // Null means the inventory lacked the full count or had no hotbar, and in that case no
        // items were taken.
        if (removed == null) return Result.INSUFFICIENT_ITEMS;

        // Progress jumps straight to the target, since delivery is all-or-nothing.
        acceptance.setProgress(bounty.getTargetCount());
        acceptance.setCompletedMillis(System.currentTimeMillis());
        persist();
        return Result.SUCCESS;
    }

    /**
     * Reward a completed contract. Each piece of the reward is its own bit in
     * {@code grantedMask} (1 = Qi, 2 = pill, 4 = manual), so a claim that fails
     * partway (a pill or manual that could not be awarded) can be retried later
     * without re-granting what was already given.
     */
    @Nonnull
    public static synchronized Result claim(@Nonnull ComponentAccessor<EntityStore> store,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nullable UUID ownerUuid, @Nullable String bountyId) {
        // Reward bits in the mask: 1 Qi, 2 pill, 4 manual. The Qi bit is set whether or not the
        // cultivation component was present, so Qi is attempted at most once.
        if (!isEnabled()) return Result.DISABLED;
        BountyAcceptance acceptance = findLiveAcceptance(ownerUuid, bountyId);
        if (acceptance == null) return Result.NOT_ACCEPTED;
        if (acceptance.getCompletedMillis() == 0L) return Result.NOT_COMPLETED;
        Bounty bounty = findBounty(bountyId);
        if (bounty == null) return Result.NOT_FOUND;

        boolean fullyClaimed = true;
        int mask = acceptance.getGrantedMask();

        if ((mask & 1) == 0) {
            if (bounty.getRewardQi() > 0F) {
                CultivationComponent component = store.getComponent(ref, CultivationComponent.getComponentType());
                if (component != null) {
                    PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
                    CultivationManager.addQi(store, ref, component, bounty.getRewardQi(), playerRef);
                }
            }
            mask |= 1;
        }

        String pillEffect = bounty.getRewardPillEffect();
        if ((mask & 2) == 0) {
            if (pillEffect != null && !pillEffect.isEmpty()) {
                String pillItemId = AlchemyManager.pillItemIdForEffect(pillEffect);
                // A pill effect with no matching item id counts as granted, so its bit is set with
                // nothing awarded.
                boolean ok = pillItemId == null || AlchemyManager.awardPill(store, ref, pillItemId, PillGrade.MID);
                if (ok) {
                    mask |= 2;
                } else {
                    fullyClaimed = false;
                }
            } else {
                mask |= 2; // nothing to grant
            }
        }

        String manualId = bounty.getRewardManualId();
        if ((mask & 4) == 0) {
            if (manualId != null && !manualId.isEmpty()) {
                boolean ok = ManualManager.award(store, ref, manualId);
                if (ok) {
                    mask |= 4;
                } else {
                    fullyClaimed = false;
                }
            } else {
                mask |= 4; // nothing to grant
            }
        }

        // The mask is saved before the PARTIAL return, so a retry skips what already succeeded.
        // For example, pill granted but manual failed leaves mask 3, and the next claim tries only
        // the manual.
        acceptance.setGrantedMask(mask);
        if (!fullyClaimed) {
            persist();
            return Result.PARTIAL;
        }

        // Setting claimedMillis turns the acceptance into history: findLiveAcceptance stops
        // returning it and boundHistory starts counting it.
        acceptance.setClaimedMillis(System.currentTimeMillis());
        if (JournalManager.isEnabled()) {
            JournalManager.record(store, ref, JOURNAL_KIND_BOUNTY_COMPLETE,
                    bounty.getTypeId(), String.valueOf(bounty.getTargetCount()));
        }
        persist();
        return Result.SUCCESS;
    }

    /** Credit a HUNT contract for {@code amount} kills of {@code roleName}. */
    public static synchronized void creditKill(@Nullable UUID attackerUuid, @Nullable String roleName, int amount) {
        // Only HUNT contracts whose target key equals roleName, ignoring case, receive the credit.
        if (!isEnabled() || attackerUuid == null || roleName == null || roleName.isEmpty() || amount <= 0) return;
        creditType(attackerUuid, BountyType.HUNT, roleName, amount);
    }

    /** Credit a TEMPER contract for {@code amount} tribulation strikes. */
    public static synchronized void creditTemper(@Nullable UUID attackerUuid, int amount) {
        // TEMPER credit passes no target key, so every open TEMPER acceptance of the player
        // matches.
        if (!isEnabled() || attackerUuid == null || amount <= 0) return;
        creditType(attackerUuid, BountyType.TEMPER, null, amount);
    }

    /**
     * One call can advance several acceptances of the same player if more than one matches.
     * Progress is clamped to the target, and reaching it stamps completion. For example, target 5,
     * progress 4, amount 3 gives progress 5 and marks it complete.
     */
    private static void creditType(@Nonnull UUID ownerUuid, @Nonnull String typeId,
                                   @Nullable String targetKey, int amount) {
        String key = ownerUuid.toString();
        long now = System.currentTimeMillis();
        boolean dirty = false;
        for (BountyAcceptance a : ACCEPTANCES) {
            // Completed or claimed acceptances take no further credit.
            if (a.getClaimedMillis() != 0L || a.getCompletedMillis() != 0L) continue;
            if (!a.getOwnerUuid().equalsIgnoreCase(key)) continue;
            Bounty b = findBounty(a.getBountyId());
            if (b == null || !typeId.equalsIgnoreCase(b.getTypeId())) continue;
            // A null targetKey skips this filter and matches any target.
            if (targetKey != null && !targetKey.equalsIgnoreCase(b.getTargetKey())) continue;

            int progress = Math.min(b.getTargetCount(), a.getProgress() + amount);
            a.setProgress(progress);
            if (progress >= b.getTargetCount()) {
                a.setCompletedMillis(now);
            }
            dirty = true;
        }
        if (dirty) persist();
    }

    /**
     * Registers the journal entry kind and a tribulation listener; each strike during a
     * breakthrough ritual credits one TEMPER unit to that player.
     */
    public static void registerHooks() {
        JournalManager.registerKind(JOURNAL_KIND_BOUNTY_COMPLETE,
                "server.customUI.cultivation.codex.journal.entry.bountyComplete");
        CultivationEvents.onTribulationStrike(event -> {
            if (!event.breakthroughRitual()) return;
            PlayerRef attackerRef = event.player();
            if (attackerRef != null && attackerRef.isValid()) {
                creditTemper(attackerRef.getUuid(), 1);
            }
        });
    }

    public static synchronized void sweep(long now) {
        if (dataFile == null || !isEnabled()) return;
        boolean dirty = false;

        // The new deadline counts from now, not from the old deadline, so missed rotations do not
        // pile up; for example, 24 hours adds 86,400,000 ms.
        if (now >= rotationDueMillis) {
            regenerateBoard(now);
            rotationDueMillis = now + (long) (config().getBountyRotationHours() * 3_600_000F);
            dirty = true;
        }

        // The non-short-circuit |= makes both cleanups run even when an earlier step already set
        // dirty.
        dirty |= selfHealUnfinished();
        dirty |= boundHistory();

        if (dirty) persist();
    }

    /** Carry still-accepted contracts forward, refill the rest to the board size. */
    private static void regenerateBoard(long now) {
        List<Bounty> kept = new ArrayList<>();
        for (Bounty b : BOARD) {
            if (isCarried(b)) kept.add(b);
        }
        int target = config().getBountyBoardSize();
        while (kept.size() < target) {
            Bounty fresh = generateBounty(now);
            if (fresh == null) break;
            kept.add(fresh);
        }
        BOARD.clear();
        BOARD.addAll(kept);
    }

    private static boolean isCarried(@Nonnull Bounty b) {
        for (BountyAcceptance a : ACCEPTANCES) {
            // Any player's unclaimed acceptance, finished or not, keeps the contract on the board.
            if (a.getClaimedMillis() == 0L && a.getBountyId().equals(b.getId())) return true;
        }
        return false;
    }

    /**
     * Removes unfinished acceptances whose contract is no longer on the board; completed ones are
     * kept. Removing while iterating is allowed because the copy-on-write iterator walks a
     * snapshot.
     */
    private static boolean selfHealUnfinished() {
        boolean changed = false;
        for (BountyAcceptance a : ACCEPTANCES) {
            if (a.getCompletedMillis() != 0L) continue;
            if (findBounty(a.getBountyId()) == null) {
                ACCEPTANCES.remove(a);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Groups claimed acceptances by the exact owner string and removes each owner's oldest claims
     * beyond the cap. For example, with a cap of 10 and 13 claims, the 3 earliest by claimedMillis
     * are deleted; with a cap of 0, all claimed history goes.
     */
    private static boolean boundHistory() {
        int cap = config().getBountyHistoryPerPlayer();
        Map<String, List<BountyAcceptance>> byOwner = new HashMap<>();
        for (BountyAcceptance a : ACCEPTANCES) {
            if (a.getClaimedMillis() == 0L) continue;
            byOwner.computeIfAbsent(a.getOwnerUuid(), k -> new ArrayList<>()).add(a);
        }
        boolean changed = false;
        for (List<BountyAcceptance> list : byOwner.values()) {
            if (list.size() <= cap) continue;
            list.sort(Comparator.comparingLong(BountyAcceptance::getClaimedMillis));
            int excess = list.size() - cap;
            for (int i = 0; i < excess; i++) {
                ACCEPTANCES.remove(list.get(i));
                changed = true;
            }
        }
        return changed;
    }

    @Nullable
    private static Bounty generateBounty(long now) {
        BountyConfig cfg = config();

        List<String> types = new ArrayList<>();
        List<Float> weights = new ArrayList<>();

        if (!BeastRegistry.all().isEmpty() && cfg.getBountyHuntWeight() > 0F) {
            types.add(BountyType.HUNT);
            weights.add(cfg.getBountyHuntWeight());
        }
        if (cfg.getRetrieveItemPool().length > 0 && cfg.getBountyRetrieveWeight() > 0F) {
            types.add(BountyType.RETRIEVE);
            weights.add(cfg.getBountyRetrieveWeight());
        }
        if (cfg.getBountyTemperWeight() > 0F) {
            types.add(BountyType.TEMPER);
            weights.add(cfg.getBountyTemperWeight());
        }
        if (types.isEmpty()) return null;

        float totalWeight = 0F;
        for (float w : weights) totalWeight += w;
        // Weighted pick: with weights HUNT 2, RETRIEVE 1 and TEMPER 1, a roll of 2.5 becomes 0.5
        // after HUNT and -0.5 after RETRIEVE, so RETRIEVE is chosen.
        float roll = ThreadLocalRandom.current().nextFloat() * totalWeight;
        // The last type is the fallback in case float rounding leaves the roll just above zero
        // after every subtraction.
        String chosenType = types.get(types.size() - 1);
        for (int i = 0; i < types.size(); i++) {
            roll -= weights.get(i);
            if (roll <= 0F) {
                chosenType = types.get(i);
                break;
            }
        }

        String targetKey;
        int targetCount;
        switch (chosenType) {
            case BountyType.HUNT -> {
                List<BeastSpecies> list = BeastRegistry.all();
                // Each registered species is equally likely.
                BeastSpecies pick = list.get(ThreadLocalRandom.current().nextInt(list.size()));
                targetKey = pick.getRoleId();
                targetCount = randInt(cfg.getBountyHuntTargetCountMin(), cfg.getBountyHuntTargetCountMax());
            }
            case BountyType.RETRIEVE -> {
                String[] pool = cfg.getRetrieveItemPool();
                targetKey = pool[ThreadLocalRandom.current().nextInt(pool.length)];
                targetCount = randInt(cfg.getBountyRetrieveTargetCountMin(), cfg.getBountyRetrieveTargetCountMax());
            }
            default -> { // TEMPER
                // TEMPER contracts have an empty target key, since temper credit never filters by
                // target.
                targetKey = "";
                targetCount = randInt(cfg.getBountyTemperTargetCountMin(), cfg.getBountyTemperTargetCountMax());
            }
        }

        float perUnit = randFloat(cfg.getBountyRewardQiPerUnitMin(), cfg.getBountyRewardQiPerUnitMax());
        // Qi reward is the per-unit rate times the count, rounded; for example, 2.4 per unit times
        // 7 gives 16.8, which rounds to 17.
        float rewardQi = Math.round(perUnit * targetCount);

        String rewardPill = "";
        // nextFloat lies in [0, 1), so a chance of 0 or less never grants a pill and a chance
        // above 1 always does.
        if (ThreadLocalRandom.current().nextFloat() < cfg.getBountyRewardPillChance()
                && AlchemyManager.PILL_EFFECTS.length > 0) {
            rewardPill = AlchemyManager.PILL_EFFECTS[
                    ThreadLocalRandom.current().nextInt(AlchemyManager.PILL_EFFECTS.length)];
        }
        String rewardManual = "";
        if (ThreadLocalRandom.current().nextFloat() < cfg.getBountyRewardManualChance()) {
            String dropped = ManualRegistry.rollDrop();
            // If the manual roll yields nothing, the reward stays an empty string, which claim
            // treats as nothing to grant.
            if (dropped != null) rewardManual = dropped;
        }

        // Each contract gets a fresh random UUID as its id, which acceptances refer to.
        return new Bounty(UUID.randomUUID().toString(), chosenType, targetKey, targetCount,
                rewardQi, rewardPill, rewardManual, now);
    }

    /**
     * Inclusive on both ends and tolerant of swapped bounds: min 5 and max 3 give lo 3 and hi 5,
     * so the result is 3 plus nextInt(3), one of 3, 4 or 5.
     */
    private static int randInt(int min, int max) {
        int lo = Math.min(min, max);
        int hi = Math.max(min, max);
        if (lo >= hi) return lo;
        return lo + ThreadLocalRandom.current().nextInt(hi - lo + 1);
    }

    /**
     * Returns a value in [lo, hi), or lo itself when the bounds are equal.
     */
    private static float randFloat(float min, float max) {
        float lo = Math.min(min, max);
        float hi = Math.max(min, max);
        if (lo >= hi) return lo;
        return lo + (ThreadLocalRandom.current().nextFloat() * (hi - lo));
    }

    @Nullable
    private static Integer consumeItems(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                        @Nonnull String itemId, int amount) {
        // The hotbar is required, but storage is optional. Items are counted across both before
        // any removal, so nothing is taken unless the full amount is present. Slots are then
        // drained in order, hotbar first. A failed slot transaction leaves that amount uncounted,
        // so the returned total can fall short of the amount requested.
        InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null || amount <= 0) return null;
        InventoryComponent.Storage storage = store.getComponent(ref, InventoryComponent.Storage.getComponentType());

        ItemContainer[] targets = storage == null
                ? new ItemContainer[]{hotbar.getInventory()}
                : new ItemContainer[]{hotbar.getInventory(), storage.getInventory()};
        int available = 0;
        for (ItemContainer c : targets) available += countItem(c, itemId);
        if (available < amount) return null;

        int remaining = amount;
        for (ItemContainer c : targets) {
            if (remaining <= 0) break;
            short cap = c.getCapacity();
            for (short slot = 0; slot < cap && remaining > 0; slot++) {
                ItemStack stack = c.getItemStack(slot);
                if (stack == null || stack.isEmpty()) continue;
                if (!itemId.equals(stack.getItemId())) continue;
                // Each step takes at most what the slot holds, and never more than is still owed.
                int take = Math.min(remaining, stack.getQuantity());
                ItemStackSlotTransaction tx = c.removeItemStackFromSlot(slot, stack, take);
                if (tx.succeeded()) remaining -= take;
            }
        }
        return amount - remaining;
    }

    /**
     * Sums quantities of stacks whose item id matches exactly, skipping null and empty slots.
     */
    private static int countItem(@Nonnull ItemContainer container, @Nonnull String itemId) {
        int total = 0;
        short cap = container.getCapacity();
        for (short slot = 0; slot < cap; slot++) {
            ItemStack stack = container.getItemStack(slot);
            if (stack == null || stack.isEmpty()) continue;
            if (!itemId.equals(stack.getItemId())) continue;
            total += stack.getQuantity();
        }
        return total;
    }

    @Nonnull
    private static BountyConfig config() {
        return Cultivation.getBountyConfig().get();
    }

    /**
     * Copies both lists and the deadline into the loaded data object, then saves it; does nothing
     * before init.
     */
    private static void persist() {
        if (dataFile == null) return;
        BountiesData d = dataFile.get();
        d.setBoard(BOARD.toArray(Bounty[]::new));
        d.setRotationDueMillis(rotationDueMillis);
        d.setAcceptances(ACCEPTANCES.toArray(BountyAcceptance[]::new));
        dataFile.save();
    }
}
