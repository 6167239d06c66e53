package plugin.siren.Utils.Expedition;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

/**
 * Keeps the list of beast expeditions and handles sending, claiming and the join check.
 *
 * <p>At send time only the beast's species and global level are stored. The reward amount and XP are computed at
 * claim time, with the beast's current bonus multiplier. Delivery is tracked through {@code deliveredAmount}, the
 * pending manual and the {@code xpGranted} flag, so a claim capped by a full inventory can be repeated; the record
 * is removed once everything has been handed out.
 */
public final class ExpeditionManager {

    // ---- Results -------------------------------------------------------------------------------------------------

    public enum SendResult { DISABLED, ALREADY_AWAY, NO_BEAST, UNKNOWN_TYPE, SUCCESS }

    public enum ClaimResultKind { DISABLED, NO_EXPEDITION, NOT_READY, TYPE_GONE, SUCCESS }

    /**
     * Outcome of a claim attempt.
     * <ul>
     *   <li>{@code SUCCESS} — {@code fullyComplete} true means everything was delivered and the record is gone;
     *       false means something didn't fit, the record stays, and {@code itemsHeldBack}/{@code manualHeldBack}
     *       convey what didn't land.</li>
     *   <li>{@code NOT_READY} — trip still running; {@code remainingMillis} set.</li>
     * </ul>
     */
    public record ClaimOutcome(@Nonnull ClaimResultKind kind, @Nullable ExpeditionType type, @Nullable String rewardItemId,
                               int itemsDelivered, int itemsHeldBack,
                               boolean manualDelivered, boolean manualHeldBack,
                               boolean xpGrantedThisCall, float xpAmount,
                               boolean fullyComplete, long remainingMillis) {}

    // ---- State ---------------------------------------------------------------------------------------------------

    // Copy-on-write so iteration stays safe while entries are added or removed.
    private static final List<ExpeditionType> TYPES = new CopyOnWriteArrayList<>();
    private static Config<ExpeditionsData> dataFile;
    private static final List<Expedition> EXPEDITIONS = new CopyOnWriteArrayList<>();

    private ExpeditionManager() {}

    // ---- Setup ---------------------------------------------------------------------------------------------------

    public static void init(@Nonnull Config<ExpeditionsData> file) {
        registerBuiltInTypes(); // registered first so the sweep below can drop records of unknown types
        dataFile = file;
        EXPEDITIONS.clear();
        EXPEDITIONS.addAll(Arrays.asList(file.get().getExpeditions()));
        Cultivation.LOGGER.atInfo().log("Loaded %d beast expedition(s).", EXPEDITIONS.size());
        sweep(System.currentTimeMillis());
    }

    /** Registers the expedition types that ship with the plugin. */
    private static void registerBuiltInTypes() {
        registerType(ExpeditionType.forageTheMistyVale());
        registerType(ExpeditionType.huntTheRidge());
        registerType(ExpeditionType.delveTheOldCavern());
    }

    public static boolean isEnabled() {
        return BeastManager.isEnabled() && Cultivation.getBeastConfig().get().isExpeditionsEnabled();
    }

    // ---- Type registry ----------------------------------------------------------------------------------------------

    /** Registers an expedition type, replacing any with the same id. Null types and blank ids are ignored. */
    public static synchronized void registerType(@Nullable ExpeditionType type) {
        if (type == null || type.getId() == null || type.getId().isBlank()) return;
        TYPES.removeIf(t -> t.getId().equalsIgnoreCase(type.getId()));
        TYPES.add(type);
    }

    @Nonnull
    public static List<ExpeditionType> getAllTypes() { return new ArrayList<>(TYPES); }

    @Nullable
    public static ExpeditionType getType(@Nullable String idOrAlias) {
        if (idOrAlias == null || idOrAlias.isBlank()) return null;
        for (ExpeditionType t : TYPES) if (t.matches(idOrAlias)) return t;
        return null;
    }

    // ---- Queries -----------------------------------------------------------------------------------------------------

    @Nullable
    public static Expedition getPersonal(@Nonnull UUID owner) {
        String id = owner.toString();
        for (Expedition e : EXPEDITIONS) if (e.getOwnerUuid().equalsIgnoreCase(id)) return e;
        return null;
    }

    public static boolean isAway(@Nonnull UUID owner) { return isEnabled() && getPersonal(owner) != null; }

    /** Describes the owner's running or ready expedition. Empty message when the owner has none. */
    @Nonnull
    public static Message describeAway(@Nonnull UUID owner) {
        Expedition e = getPersonal(owner);
        if (e == null) return Message.raw("");
        ExpeditionType type = getType(e.getTypeId());
        Message typeName = type == null ? Message.raw(e.getTypeId()) : Text.of(type.getTranslationKey());
        long now = System.currentTimeMillis();
        Message status;
        if (e.isReady(now)) {
            status = Text.of("server.cultivation.beast.expedition.status.ready");
        } else {
            long rem = e.remainingMillis(now);
            status = Text.of("server.cultivation.beast.expedition.status.running")
                    .param("hours", String.valueOf(rem / 3_600_000))
                    .param("minutes", String.valueOf((rem % 3_600_000) / 60_000));
        }
        return Text.of("server.cultivation.beast.expedition.playerMsg.away").param("type", typeName).param("status", status);
    }

    // ---- Sweep -------------------------------------------------------------------------------------------------------

    /**
     * Drops records whose {@code typeId} no longer resolves. Called from {@link #init} and {@link #send}.
     * Feature-gated.
     */
    public static synchronized void sweep(long nowMillis) {
        if (!isEnabled()) return;
        boolean changed = false;
        for (Expedition e : List.copyOf(EXPEDITIONS)) {
            if (getType(e.getTypeId()) == null) { EXPEDITIONS.remove(e); changed = true; }
        }
        if (changed) persist();
    }

    // ---- Send --------------------------------------------------------------------------------------------------------

    /** Records an expedition for the owner's beast, unless one is already running or the type is unknown. */
    public static synchronized SendResult send(@Nonnull UUID owner, @Nonnull SpiritBeastComponent beast, @Nonnull String typeIdOrAlias) {
        if (!isEnabled()) return SendResult.DISABLED;
        sweep(System.currentTimeMillis());
        if (isAway(owner)) return SendResult.ALREADY_AWAY;
        if (!beast.hasBeast()) return SendResult.NO_BEAST;

        ExpeditionType type = getType(typeIdOrAlias);
        if (type == null) return SendResult.UNKNOWN_TYPE;

        long now = System.currentTimeMillis();
        // Species and level are snapshotted at send; the bonus multiplier is applied at claim time.
        EXPEDITIONS.add(new Expedition(
                owner.toString(),
                type.getId(),
                beast.getSpeciesRoleId(),
                beast.getGlobalLevel(),
                now,
                now + type.getDurationMillis()
        ));
        persist();
        return SendResult.SUCCESS;
    }

    // ---- Claim -------------------------------------------------------------------------------------------------------

    /**
     * Hands the finished haul to {@code owner}.
     *
     * <ol>
     *   <li>Recompute the total owed from the type, the stored level and the current bonus multiplier.</li>
     *   <li>Deliver only {@code max(0, total - deliveredAmount)}, as far as inventory space allows.</li>
     *   <li>Roll the manual once and deliver it if there is space; otherwise it stays pending.</li>
     *   <li>Grant XP once ({@code xpGranted}) through {@link BeastManager#addXp}.</li>
     *   <li>Remove the record only when everything is settled (full delivery, no pending manual, XP granted).
     *       Otherwise it stays for a later claim.</li>
     * </ol>
     */
    @Nonnull
    public static synchronized ClaimOutcome claim(@Nonnull UUID owner, @Nonnull ComponentAccessor<EntityStore> accessor,
                                                  @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
        if (!isEnabled()) {
            return new ClaimOutcome(ClaimResultKind.DISABLED, null, null, 0, 0, false, false, false, 0, false, 0);
        }
        Expedition e = getPersonal(owner);
        if (e == null) return new ClaimOutcome(ClaimResultKind.NO_EXPEDITION, null, null, 0, 0, false, false, false, 0, false, 0);

        ExpeditionType type = getType(e.getTypeId());
        if (type == null) {
            // The expedition's type is no longer registered: drop the record.
            EXPEDITIONS.remove(e);
            persist();
            return new ClaimOutcome(ClaimResultKind.TYPE_GONE, null, null, 0, 0, false, false, false, 0, false, 0);
        }

        long now = System.currentTimeMillis();
        if (!e.isReady(now)) {
            return new ClaimOutcome(ClaimResultKind.NOT_READY, type, null, 0, 0, false, false, false, 0, false, e.remainingMillis(now));
        }

        // Bonus from the beast's current stats, used for both items and XP; 1.0 when the species is unknown.
        BeastSpecies species = BeastRegistry.get(e.getSpeciesRoleId());
        float bonus = (species == null) ? 1.0f : BeastManager.getBonusMultiplier(accessor, ref, species);

        String itemId = type.rewardItemId(e.getBeastGlobalLevel());
        int fullTotal = type.computeRewardAmount(e.getBeastGlobalLevel(), bonus);
        int remaining = Math.max(0, fullTotal - e.getDeliveredAmount());

        int delivered = 0;
        if (remaining > 0) {
            delivered = grantItems(accessor, ref, itemId, remaining);
            e.setDeliveredAmount(e.getDeliveredAmount() + delivered);
        }
        int heldBack = remaining - delivered;

        // Manual: rolled once on the first claim, then any pending manual is delivered (retried on later claims).
        boolean manualDelivered = false;
        boolean manualHeldBack = false;
        if (!e.isManualRolled()) {
            float chance = type.getManualDropChance();
            e.setManualRolled(true);
            if (chance > 0f && ThreadLocalRandom.current().nextFloat() < chance) e.setManualItemId(type.rollManualId());
        }
        if (!e.getManualItemId().isEmpty()) {
            int got = grantItems(accessor, ref, e.getManualItemId(), 1);
            if (got >= 1) {
                manualDelivered = true;
                e.setManualItemId("");
            } else {
                manualHeldBack = true; // stays set; next claim retries.
            }
        }

        // XP: granted once.
        boolean xpThisCall = false;
        float xp = 0f;
        if (!e.isXpGranted()) {
            xp = type.computeBeastXp(e.getBeastGlobalLevel(), bonus);
            SpiritBeastComponent beast = accessor.getComponent(ref, SpiritBeastComponent.getComponentType());
            if (beast != null && beast.hasBeast()) BeastManager.addXp(accessor, ref, beast, xp, playerRef);
            e.setXpGranted(true);
            xpThisCall = true;
        }

        boolean fullyComplete = e.getDeliveredAmount() >= fullTotal && e.getManualItemId().isEmpty() && e.isXpGranted();
        if (fullyComplete) {
            e.setClaimed(true);
            EXPEDITIONS.remove(e);
        }
        // Persist also when the record stays, since delivery and XP progress changed.
        persist();
        return new ClaimOutcome(ClaimResultKind.SUCCESS, type, itemId, delivered, heldBack, manualDelivered, manualHeldBack, xpThisCall, xp, fullyComplete, 0);
    }

    // ---- Settle on join ------------------------------------------------------------------------------------------------

    /**
     * Checks the owner's expedition at join. The record is dropped, with a message to the player, when its type no
     * longer resolves or when the player no longer holds a beast of the species that was sent. Otherwise it is left
     * for {@link #claim}.
     */
    public static synchronized void settleOnJoin(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                                 @Nonnull PlayerRef playerRef, @Nonnull UUID owner) {
        if (!isEnabled()) return;
        Expedition e = getPersonal(owner);
        if (e == null) return;

        if (getType(e.getTypeId()) == null) {
            EXPEDITIONS.remove(e);
            persist();
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.typeGone"));
            }
            return;
        }

        SpiritBeastComponent beast = accessor.getComponent(ref, SpiritBeastComponent.getComponentType());
        // The beast counts as the same one when its species matches the snapshot.
        boolean intact = (beast != null) && beast.hasBeast()
                && beast.getSpeciesRoleId().equals(e.getSpeciesRoleId());

        if (!intact) {
            EXPEDITIONS.remove(e);
            persist();
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.lapsedOnJoin"));
            }
        }
    }

    public static List<Expedition> all() {
        return new ArrayList<>(EXPEDITIONS);
    }

    // ---- Internals ----------------------------------------------------------------------------------------------------

    /**
     * Adds {@code quantity} of {@code itemId} to the holder's hotbar, overflowing to storage. Returns what was
     * actually placed — {@code 0} means nothing fit.
     */
    private static int grantItems(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref, @Nonnull String itemId, int quantity) {
        if (quantity <= 0) return 0;
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) return 0;
        ItemStack leftover = hotbar.getInventory().addItemStack(new ItemStack(itemId, quantity)).getRemainder();
        int remainderQty = (leftover == null) ? 0 : leftover.getQuantity();
        int placed = quantity - remainderQty;
        if (leftover == null) return placed; // everything fit in hotbar

        // Hotbar couldn't hold it all — try storage for the remainder.
        InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
        if (storage == null) return placed;
        ItemStack storageLeft = storage.getInventory().addItemStack(leftover).getRemainder();
        return placed + (leftover.getQuantity() - (storageLeft == null ? 0 : storageLeft.getQuantity()));
    }

    private static void persist() {
        if (dataFile == null) return;
        dataFile.get().setExpeditions(EXPEDITIONS.toArray(Expedition[]::new));
        dataFile.save();
    }
}
