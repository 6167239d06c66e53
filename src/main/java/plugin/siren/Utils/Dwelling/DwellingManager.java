package plugin.siren.Utils.Dwelling;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.DwellingEvents;
import plugin.siren.API.ItemEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Land.LandPermissions;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tide.BeastTideManager;

/**
 * The static store + spring accrual engine behind the Spirit Spring.
 *
 * <h2>The spring is lazy, never ticked</h2>
 * {@link #sweep} fills each stored balance by {@code elapsed-time × rate}, spills overflow into the
 * grace bank, drains grace only as the cap opens up, and releases lapsed personal dwellings.
 *
 * <p>All mutation is {@code synchronized}.
 */
public final class DwellingManager
{
  /** The Spirit Stone item id offered to the pre-drop hook in {@link #rollSpiritStoneDrop}. */
  public static final String SPIRIT_STONE_ITEM_ID = "Cultivation_SpiritStone";

  private static final long MILLIS_PER_HOUR = 3_600_000L;

  /**
   * Copy-on-write lets the unsynchronised lookups iterate while synchronised methods mutate. Each
   * reader sees a consistent snapshot.
   */
  private static final List<Dwelling> DWELLINGS = new CopyOnWriteArrayList<>();

  private static Config<DwellingsData> dataFile;

  private DwellingManager() {}

  /** Loads the persisted anchors. */
  public static void init(@Nonnull Config<DwellingsData> file) {
    dataFile = file;
    DWELLINGS.clear();
    // The persisted array is copied into the live list. Later edits reach disk only through
    // persist.
    DWELLINGS.addAll(Arrays.asList(file.get().getDwellings()));
    // Defensive: an anchor that somehow lost its controller key must not linger as ownerless land.
    DWELLINGS.removeIf(d -> d.getOwnerUuid().isEmpty() && d.getSectName().isEmpty());
    Cultivation.LOGGER.atInfo().log("Loaded %d dwelling(s).", DWELLINGS.size());
    // Immediate sweep so persisted sects pick up their halls on boot.
    sweep(System.currentTimeMillis());
  }

  /** Whether dwellings are enabled in the config. */
  public static boolean isEnabled() {
    return Cultivation.getDwellingConfig().get().isDwellingsEnabled();
  }

  /**
   * The spring heartbeat: synchronises sect halls, releases lapsed land, then applies elapsed
   * accrual to every anchor.
   */
  public static synchronized void sweep(long nowMillis) {
    if (!isEnabled()) {
      return;
    }
    // Halls are brought in line with the sect registry before accrual, so moved, pruned or newly
    // founded halls are handled within this same sweep.
    syncSectHalls(nowMillis);
    // Lapsed land is released before accrual, so a dwelling being removed is never credited.
    boolean dirty = releaseLapsed(nowMillis);
    for (Dwelling dwelling : DWELLINGS) {
      dirty |= accrue(dwelling, nowMillis);
    }
    if (dirty) {
      persist();
    }
  }

  /**
   * Establishes (or walks) {@code owner}'s personal dwelling onto the given chunk.
   */
  public static synchronized Result claim(
      @Nonnull UUID owner, @Nonnull String world, int chunkX, int chunkZ, int veinTier, int realmOrdinal
  ) {
    if (!isEnabled()) {
      return Result.DISABLED;
    }
    if (HeavenlyRealmManager.isHeavenlyWorld(world)) {
      return Result.HEAVENLY_REALM;
    }
    if (SeaOfConsciousnessManager.isSeaWorld(world)) {
      return Result.SEA_OF_CONSCIOUSNESS;
    }
    long now = System.currentTimeMillis();
    // Sweeping first releases lapsed dwellings, so an expired anchor cannot block this claim.
    sweep(now);

    DwellingConfig config = Cultivation.getDwellingConfig().get();
    Dwelling owned = getPersonal(owner);

    // ---- Territorial rules ----
    // A second controller cannot anchor on ground someone else already guards
    // (your own current dwelling does not count as "someone else").
    for (Dwelling dwelling : DWELLINGS) {
      // Only the claimant's own personal dwelling is excluded. Their own sect hall still blocks a
      // personal claim.
      if (dwelling != owned && dwelling.encloses(world, chunkX, chunkZ)) {
        return Result.ALREADY_HERE_OTHER;
      }
    }
    // A formation warded against the owner blocks the claim.
    if (FormationManager.isWardedAgainst(world, chunkX, chunkZ, owner)) {
      return Result.WARDED;
    }

    // ---- Listeners may veto the claim or adjust its radius ----
    DwellingEvents.PreDwellingClaimEvent preEvent = new DwellingEvents.PreDwellingClaimEvent(
        owner, world, chunkX, chunkZ, veinTier, owned != null, config.getDwellingRadiusChunks());
    if (!DwellingEvents.firePreDwellingClaim(preEvent)) {
      // A veto is reported like a ward refusal.
      return Result.WARDED;
    }

    // Moving reuses the same Dwelling object, so this method leaves its upkeep clock untouched.
    if (owned != null) {
      owned.moveTo(world, chunkX, chunkZ, veinTier);
      owned.setRadiusChunks(preEvent.radiusChunks());
      owned.setRealmOrdinal(realmOrdinal);
      persist();
      DwellingEvents.fireDwellingClaim(new DwellingEvents.DwellingClaimEvent(owner, owned, true));
      return Result.MOVED;
    }

    // A new dwelling starts with the configured free upkeep period.
    long upkeepUntil = config.isUpkeepEnabled()
        ? now + (long) (config.getUpkeepInitialFreeHours() * MILLIS_PER_HOUR)
        : Long.MAX_VALUE;
    // When upkeep is off the dwelling is paid until Long.MAX_VALUE. It therefore stays sustained,
    // and never lapses, even if upkeep is enabled later.
    Dwelling created = Dwelling.personal(
        owner.toString(), world, chunkX, chunkZ, preEvent.radiusChunks(),
        veinTier, realmOrdinal, now, upkeepUntil);
    DWELLINGS.add(created);
    persist();
    DwellingEvents.fireDwellingClaim(new DwellingEvents.DwellingClaimEvent(owner, created, false));
    return Result.CLAIMED;
  }

  // =====================================================================
  // Access & permissions
  // =====================================================================

  /**
   * The dwelling {@code player} can actually manage at this chunk: their own personal dwelling, or —
   * if they may manage their sect — the sect hall. {@code null} otherwise.
   */
  @Nullable
  public static Dwelling getManageableDwellingAt(@Nonnull String world, int chunkX, int chunkZ, @Nonnull UUID player)
  {
    Dwelling own = getPersonal(player);
    if (own != null && own.encloses(world, chunkX, chunkZ)) {
      return own;
    }
    Sect sect = SectManager.getSectOf(player);
    // Unlike getOwnDwellingAt, a plain sect member does not get the hall back from this method.
    if (sect != null && sect.canManage(player)) {
      Dwelling hall = getSectSpring(sect.getName());
      if (hall != null && hall.encloses(world, chunkX, chunkZ)) {
        return hall;
      }
    }
    return null;
  }

  /** Replaces the member-side or outsider-side rule bits. */
  public static synchronized Result setPermissions(
      @Nonnull Dwelling dwelling, @Nonnull UUID editor, boolean outsiders, @Nonnull LandPermissions permissions)
  {
    if (!canManage(dwelling, editor) && !AdminBypass.isActive(editor)) {
      return Result.NOT_OWNER;
    }
    if (outsiders) {
      dwelling.setOutsiderPermissions(permissions);
    } else {
      dwelling.setMemberPermissions(permissions);
    }
    persist();
    return Result.UPDATED;
  }

  public static synchronized Result trust(@Nonnull Dwelling dwelling, @Nonnull UUID editor, @Nonnull UUID guest) {
    if (!canManage(dwelling, editor) && !AdminBypass.isActive(editor)) {
      return Result.NOT_OWNER;
    }
    if (dwelling.isTrusted(guest)) {
      return Result.NO_CHANGE;
    }
    dwelling.addTrusted(guest);
    persist();
    return Result.UPDATED;
  }

  public static synchronized Result untrust(@Nonnull Dwelling dwelling, @Nonnull UUID editor, @Nonnull UUID guest) {
    if (!canManage(dwelling, editor) && !AdminBypass.isActive(editor)) {
      return Result.NOT_OWNER;
    }
    if (!dwelling.isTrusted(guest)) {
      return Result.NO_CHANGE;
    }
    dwelling.removeTrusted(guest);
    persist();
    return Result.UPDATED;
  }

  /** Whether {@code player} controls {@code dwelling} (for a sect hall: may manage its sect). */
  public static boolean canManage(@Nonnull Dwelling dwelling, @Nonnull UUID player) {
    if (dwelling.isSect()) {
      Sect sect = SectManager.getByName(dwelling.getSectName());
      return sect != null && sect.canManage(player);
    }
    // Owner UUIDs are stored as strings, so they are compared ignoring case.
    return dwelling.getOwnerUuid().equalsIgnoreCase(player.toString());
  }

  /**
   * Voluntarily releases {@code owner}'s personal dwelling; a listener veto leaves it in place.
   */
  public static synchronized Result abandon(@Nonnull UUID owner) {
    if (!isEnabled()) {
      return Result.DISABLED;
    }
    Dwelling dwelling = getPersonal(owner);
    if (dwelling == null) {
      return Result.NOT_CLAIMED;
    }
    // A vetoed abandon is reported the same way as having no dwelling.
    if (!DwellingEvents.firePreDwellingAbandon(new DwellingEvents.PreDwellingAbandonEvent(owner, dwelling))) {
      return Result.NOT_CLAIMED;
    }
    DWELLINGS.remove(dwelling);
    persist();
    DwellingEvents.fireDwellingAbandon(new DwellingEvents.DwellingAbandonEvent(owner, dwelling));
    return Result.ABANDONED;
  }

  // =====================================================================
  // Lookup
  // =====================================================================

  /** The personal (non-sect) dwelling anchored by {@code owner}, or {@code null}. */
  @Nullable
  public static Dwelling getPersonal(@Nonnull UUID owner) {
    String key = owner.toString();
    for (Dwelling dwelling : DWELLINGS) {
      if (!dwelling.isSect() && dwelling.getOwnerUuid().equalsIgnoreCase(key)) {
        return dwelling;
      }
    }
    return null;
  }

  /** The hall spring anchored by the named sect, or {@code null}. */
  @Nullable
  public static Dwelling getSectSpring(@Nonnull String sectName) {
    for (Dwelling dwelling : DWELLINGS) {
      if (dwelling.isSect() && dwelling.getSectName().equalsIgnoreCase(sectName)) {
        return dwelling;
      }
    }
    return null;
  }

  /**
   * The dwelling {@code player} belongs to at this chunk — their own personal one, or their sect's
   * hall. A stranger's dwelling yields {@code null}.
   */
  @Nullable
  public static Dwelling getOwnDwellingAt(@Nonnull String world, int chunkX, int chunkZ, @Nonnull UUID player) {
    Dwelling own = getPersonal(player);
    if (own != null && own.encloses(world, chunkX, chunkZ)) {
      return own;
    }
    Sect sect = SectManager.getSectOf(player);
    if (sect != null) {
      Dwelling hall = getSectSpring(sect.getName());
      if (hall != null && hall.encloses(world, chunkX, chunkZ)) {
        return hall;
      }
    }
    return null;
  }

  /** The dwelling whose territory covers the chunk, or {@code null}. */
  @Nullable
  public static Dwelling getDwellingAt(@Nonnull String world, int chunkX, int chunkZ) {
    for (Dwelling dwelling : DWELLINGS) {
      if (dwelling.encloses(world, chunkX, chunkZ)) {
        return dwelling;
      }
    }
    return null;
  }

  // =====================================================================
  // Meditation bonus + corruption ward
  // =====================================================================

  /**
   * The compounded regeneration multiplier for {@code player} meditating at the chunk: the owner
   * multiplier where the player is the beneficiary, the outsider multiplier otherwise, and nothing
   * from a dwelling whose upkeep has lapsed.
   */
  public static float getMeditationRegenMultiplier(
      @Nonnull String world, int chunkX, int chunkZ, @Nonnull UUID player)
  {
    DwellingConfig config = Cultivation.getDwellingConfig().get();
    if (!config.isDwellingsEnabled()) {
      return 1.0F;
    }
    // Overlapping dwellings compound. An owner multiplier of 1.5 under an outsider multiplier of
    // 0.8 gives 1.2.
    float multiplier = 1.0F;
    for (Dwelling dwelling : DWELLINGS) {
      if (!dwelling.encloses(world, chunkX, chunkZ)) {
        continue;
      }
      // A lapsed dwelling contributes nothing, neither bonus nor penalty.
      if (!isSustained(dwelling, System.currentTimeMillis())) {
        continue;
      }
      multiplier *= isBeneficiary(dwelling, player)
          ? config.getDwellingOwnerRegenMultiplier()
          : config.getDwellingOutsiderRegenMultiplier();
    }
    return multiplier;
  }

  /**
   * The corruption ward: {@code true} when a <em>sustained</em> spring covers the chunk and
   * {@code player} is not its beneficiary.
   */
  public static boolean isWardedAgainst(@Nonnull String world, int chunkX, int chunkZ, @Nonnull UUID player) {
    if (!isEnabled()) {
      return false;
    }
    long now = System.currentTimeMillis();
    for (Dwelling dwelling : DWELLINGS) {
      // Lapsed springs neither ward nor grant. The ward ends as soon as upkeep runs out, even
      // during grace.
      if (dwelling.encloses(world, chunkX, chunkZ)
          && isSustained(dwelling, now)
          && !isBeneficiary(dwelling, player)) {
        return true;
      }
    }
    return false;
  }

  /** Whether {@code player} is this dwelling's beneficiary (its owner or a member of its sect). */
  public static boolean isBeneficiary(@Nonnull Dwelling dwelling, @Nonnull UUID player) {
    if (dwelling.isSect()) {
      Sect sect = SectManager.getSectOf(player);
      // Hall benefit follows current sect membership only. Management rights are not required.
      return sect != null && sect.getName().equalsIgnoreCase(dwelling.getSectName());
    }
    return dwelling.getOwnerUuid().equalsIgnoreCase(player.toString());
  }

  // =====================================================================
  // Collection + upkeep sustenance
  // =====================================================================

  /**
   * Drains the dwelling's banked balance and returns the amount to grant, as possibly adjusted by
   * listeners; a vetoed collection returns {@code 0} and leaves the balance in place.
   */
  public static synchronized float collect(@Nonnull Dwelling dwelling) {
    float banked = dwelling.getSpringQi();
    if (banked <= 0.0F) {
      return 0.0F;
    }
    DwellingEvents.PreSpringCollectEvent preEvent = new DwellingEvents.PreSpringCollectEvent(dwelling, banked);
    if (!DwellingEvents.firePreSpringCollect(preEvent)) {
      return 0.0F;
    }
    // The whole balance is drained whatever amount the listener set. Lowering `amount` reduces
    // what is granted, not what is taken.
    dwelling.setSpringQi(0.0F);
    persist();
    // A negative amount from a listener grants 0, and the bank is still emptied.
    float granted = Math.max(0.0F, preEvent.amount());
    DwellingEvents.fireSpringCollect(new DwellingEvents.SpringCollectEvent(dwelling, granted));
    return granted;
  }

  /**
   * Withdraws at most {@code requested} zhen qi from the bank and returns how much was taken.
   */
  public static synchronized float drawFromSpring(@Nonnull Dwelling dwelling, float requested) {
    if (requested <= 0.0F) {
      return 0.0F;
    }
    float taken = Math.min(requested, dwelling.getSpringQi());
    if (taken <= 0.0F) {
      return 0.0F;
    }
    dwelling.setSpringQi(dwelling.getSpringQi() - taken);
    persist();
    return taken;
  }

  /**
   * Feeds a configured tendered item into the dwelling's prepaid upkeep clock. Banking is capped by
   * the configured maximum banked hours; excess tender is not refunded. Returns the freshly
   * granted hours, {@code 0} for a configured item deposited while upkeep is off or vetoed, or
   * {@code -1} when the item id has no positive configured value.
   */
  public static synchronized float deposit(@Nonnull Dwelling dwelling, @Nonnull String itemId, int quantity) {
    DwellingConfig config = Cultivation.getDwellingConfig().get();
    float hoursPerItem = getUpkeepHours(itemId);
    // An unknown or unparsable item returns -1 even while upkeep is off, so callers can tell "not
    // a tender item" apart from "upkeep disabled".
    if (hoursPerItem <= 0.0F) {
      return -1.0F;
    }
    if (!config.isUpkeepEnabled()) {
      return 0.0F;
    }
    DwellingEvents.PreUpkeepDepositEvent preEvent =
        new DwellingEvents.PreUpkeepDepositEvent(dwelling, itemId, quantity, hoursPerItem * quantity);
    if (!DwellingEvents.firePreUpkeepDeposit(preEvent)) {
      return 0.0F;
    }
    long now = System.currentTimeMillis();
    // Paid time extends from whichever is later, now or the current paid-until. Time already
    // lapsed is never bought back.
    long from = Math.max(now, dwelling.getUpkeepUntilMillis());
    // The cap is measured from now, not from the paid-until. With a 48h maximum and 40h already
    // paid ahead, a 12h deposit grants only 8h and the rest of the tender is lost.
    long ceiling = now + (long) (config.getUpkeepMaxBankedHours() * MILLIS_PER_HOUR);
    long requested = (long) (Math.max(0.0F, preEvent.hours()) * MILLIS_PER_HOUR);
    // Clamped to 0 when the paid-until already lies past the ceiling, for example after the
    // configured maximum was lowered. A negative listener-adjusted amount also grants nothing.
    long granted = Math.max(0L, Math.min(requested, ceiling - from));
    dwelling.setUpkeepUntilMillis(from + granted);
    // Accrual restarts from now, so time that passed unpaid is never credited later.
    if (dwelling.getLastAccrualMillis() < now) {
      // Only moves the clock forward, never back.
      dwelling.setLastAccrualMillis(now);
    }
    persist();
    float grantedHours = granted / (float) MILLIS_PER_HOUR;
    DwellingEvents.fireUpkeepDeposit(
        new DwellingEvents.UpkeepDepositEvent(dwelling, itemId, quantity, grantedHours));
    return grantedHours;
  }

  /**
   * Records the controller's current realm on a personal dwelling; sect halls are left alone.
   */
  public static synchronized void touchRealm(@Nonnull Dwelling dwelling, int realmOrdinal) {
    // For a personal dwelling the stored realm sizes its pool cap. A hall's cap comes from its
    // strongest member instead.
    if (dwelling.isSect() || dwelling.getRealmOrdinal() == realmOrdinal) {
      return;
    }
    dwelling.setRealmOrdinal(realmOrdinal);
    persist();
  }

  /** The sustenance hours this item buys, from the configured {@code id:hours} list; 0 when unlisted. */
  public static float getUpkeepHours(@Nonnull String itemId) {
    String pairs = Cultivation.getDwellingConfig().get().getUpkeepItemHours();
    if (pairs.isBlank()) {
      return 0.0F;
    }
    for (String pair : pairs.split(",")) {
      // The last colon splits id from hours, so an id may itself contain ':'. Entries with no
      // colon or an empty id are skipped.
      int split = pair.lastIndexOf(':');
      if (split <= 0) {
        continue;
      }
      // The first matching entry wins. A later duplicate of the same id is ignored.
      if (pair.substring(0, split).trim().equalsIgnoreCase(itemId)) {
        try {
          return Float.parseFloat(pair.substring(split + 1).trim());
        } catch (NumberFormatException ignored) {
          // A matching entry whose hours fail to parse counts as unlisted.
          return 0.0F;
        }
      }
    }
    return 0.0F;
  }

  // =====================================================================
  // Sustenance queries
  // =====================================================================

  /** Whether the dwelling's upkeep is paid to {@code nowMillis} (always true when upkeep is off). */
  public static boolean isSustained(@Nonnull Dwelling dwelling, long nowMillis) {
    return !Cultivation.getDwellingConfig().get().isUpkeepEnabled()
        || dwelling.getUpkeepUntilMillis() > nowMillis;
  }

  /** Hours of sustenance banked at {@code nowMillis}; 0 once lapsed, infinite when upkeep is off. */
  public static float getRemainingUpkeepHours(@Nonnull Dwelling dwelling, long nowMillis) {
    if (!Cultivation.getDwellingConfig().get().isUpkeepEnabled()) {
      return Float.POSITIVE_INFINITY;
    }
    return Math.max(0.0F, (dwelling.getUpkeepUntilMillis() - nowMillis) / (float) MILLIS_PER_HOUR);
  }

  /** Hours remaining before a lapsed dwelling is reclaimed; 0 when not lapsed. */
  public static float getRemainingGraceHours(@Nonnull Dwelling dwelling, long nowMillis) {
    DwellingConfig config = Cultivation.getDwellingConfig().get();
    if (!config.isUpkeepEnabled() || isSustained(dwelling, nowMillis)) {
      return 0.0F;
    }
    // Example: paid until T with 24h of grace and now = T+6h gives 18 hours left.
    long releaseAt = dwelling.getUpkeepUntilMillis() + (long) (config.getUpkeepGraceHours() * MILLIS_PER_HOUR);
    return Math.max(0.0F, (releaseAt - nowMillis) / (float) MILLIS_PER_HOUR);
  }

  // =====================================================================
  // Spring math
  // =====================================================================

  /** The current accrual rate in zhen qi per hour, including vein and sect legs. */
  public static float getRatePerHour(@Nonnull Dwelling dwelling) {
    DwellingConfig config = Cultivation.getDwellingConfig().get();
    int veinTier = dwelling.isSect()
        ? BeastTideManager.getEffectiveHallVeinTier(dwelling.getSectName(), dwelling.getVeinTier())
        : dwelling.getVeinTier();
    // Example: base 10/h, a rich-vein multiplier of 1.5 and a sect multiplier of 2 gives 30/h.
    // Tiers other than 1 and 2 use the base rate.
    float rate = config.getSpringQiPerHour();
    // Tier 1 is a rich vein, tier 2 a dragon vein.
    rate *= switch (veinTier) {
      case 1 -> config.getSpringRichVeinMultiplier();
      case 2 -> config.getSpringDragonVeinMultiplier();
      default -> 1.0F;
    };
    if (dwelling.isSect()) {
      rate *= config.getSectSpringRateMultiplier();
    }
    return rate;
  }

  /** The pool cap: the fixed base plus the per-realm step of the dwelling's reference realm. */
  public static float getPoolCap(@Nonnull Dwelling dwelling) {
    DwellingConfig config = Cultivation.getDwellingConfig().get();
    int realm = dwelling.isSect() ? highestSectRealm(dwelling.getSectName()) : dwelling.getRealmOrdinal();
    // Example: base 100 with 25 per realm at realm ordinal 3 gives 175, before the sect
    // multiplier.
    float cap = config.getSpringPoolBaseCap() + config.getSpringPoolCapPerRealm() * realm;
    if (dwelling.isSect()) {
      cap *= config.getSectSpringPoolCapMultiplier();
    }
    return cap;
  }

  /** The sect's strongest cultivator — the reference realm that sizes the hall pool. */
  private static int highestSectRealm(@Nonnull String sectName) {
    Sect sect = SectManager.getByName(sectName);
    if (sect == null) {
      return 0;
    }
    int highest = 0;
    for (String uuidString : sect.getMemberUuids()) {
      try {
        // UUID.fromString throws IllegalArgumentException on a malformed string. A sect with no
        // parseable or ranked members sizes its pool at realm 0.
        CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(UUID.fromString(uuidString));
        if (entry != null) {
          highest = Math.max(highest, entry.realmOrdinal());
        }
      } catch (IllegalArgumentException ignored) {
        // A corrupt member entry must not break the accrual sweep.
      }
    }
    return highest;
  }

  /** A defensive snapshot of every anchor. */
  public static List<Dwelling> all() {
    return new ArrayList<>(DWELLINGS);
  }

  /** Rewrites sect references after a sect rename. */
  public static synchronized int renameSectController(@Nonnull String oldName, @Nonnull String newName) {
    int changed = 0;
    for (Dwelling dwelling : DWELLINGS) {
      if (dwelling.isSect() && dwelling.getSectName().equalsIgnoreCase(oldName)) {
        dwelling.setSectName(newName);
        changed++;
      }
    }
    if (changed > 0) {
      persist();
    }
    return changed;
  }

  // =====================================================================
  // Internals: accrual, grace, expiry, hall synchronisation, spirit stones
  // =====================================================================

  /**
   * Applies one dwelling's elapsed accrual. Returns {@code true} when anything changed.
   *
   * <p>Banked grace first drains into any room below the cap; then the paid part of the elapsed
   * interval accrues, and overflow above the cap fills the grace bank at the configured fraction.
   */
  private static boolean accrue(Dwelling dwelling, long nowMillis) {
    long last = dwelling.getLastAccrualMillis();
    // The first sweep to see a dwelling, or one whose clock was never set, only stamps the clock.
    // No qi is credited for time before that, so zero or negative stored clocks never produce a
    // huge elapsed interval.
    if (last <= 0L) {
      dwelling.setLastAccrualMillis(nowMillis);
      return true;
    }
    DwellingConfig config = Cultivation.getDwellingConfig().get();
    float rate = getRatePerHour(dwelling);
    float poolCap = getPoolCap(dwelling);
    boolean changed = false;

    // 1) Last interval's overflow drains back into the newly opened room.
    if (dwelling.getGraceBankedMillis() > 0L && rate > 0.0F && dwelling.getSpringQi() < poolCap) {
      float roomQi = poolCap - dwelling.getSpringQi();
      // Grace is stored as time, so the free room under the cap is converted to milliseconds at
      // the current rate. With room 30 and rate 10/h that is 3h, or 10_800_000 ms, and no more
      // than that is spent from the bank.
      long roomMillis = (long) (roomQi / rate * MILLIS_PER_HOUR);
      long spend = Math.min(dwelling.getGraceBankedMillis(), Math.max(0L, roomMillis));
      if (spend > 0L) {
        float grantedQi = spend / (float) MILLIS_PER_HOUR * rate;
        dwelling.setSpringQi(Math.min(poolCap, dwelling.getSpringQi() + grantedQi));
        dwelling.setGraceBankedMillis(dwelling.getGraceBankedMillis() - spend);
        changed = true;
      }
    }

    // 2) Elapsed time accrues only while upkeep is paid for it.
    long elapsed = nowMillis - last;
    // A zero or negative interval leaves `last` untouched, so a clock that steps backwards never
    // rewinds the accrual stamp. Any grace drained above is still reported.
    if (elapsed <= 0L) {
      return changed; // mid-millisecond re-sweep: keep the clock where it last advanced
    }
    // Only the paid part of the interval accrues, clamped to 0. For example, last = 10:00, upkeep
    // paid to 10:30 and now = 11:00 gives 30 minutes covered. Upkeep that ran out before `last`
    // covers nothing.
    long covered = config.isUpkeepEnabled()
        ? Math.max(0L, Math.min(elapsed, dwelling.getUpkeepUntilMillis() - last))
        : elapsed;
    if (covered > 0L) {
      float before = dwelling.getSpringQi();
      float gained = covered / (float) MILLIS_PER_HOUR * rate;
      float after = before + gained;
      dwelling.setSpringQi(Math.min(poolCap, after));
      float clippedQi = Math.max(0.0F, after - poolCap);
      if (clippedQi > 0.0F && rate > 0.0F) {
        // Overflow is turned back into time at the current rate, then scaled by the fill fraction.
        // With rate 10/h, cap 100, before 95 and 2h covered, `after` is 115 and 15 qi is clipped.
        // That is 1.5h, or 5_400_000 ms, so a fraction of 0.5 banks 2_700_000 ms, up to the grace
        // cap.
        long clippedMillis = (long) (clippedQi / rate * MILLIS_PER_HOUR);
        long bankedAddition = (long) (clippedMillis * config.getSpringGraceFillFraction());
        long graceCapMillis = (long) (config.getSpringGraceMaxHours() * MILLIS_PER_HOUR);
        dwelling.setGraceBankedMillis(
            Math.min(graceCapMillis, dwelling.getGraceBankedMillis() + bankedAddition));
      }
    }
    // An unpaid interval is simply skipped and never credited later.
    dwelling.setLastAccrualMillis(nowMillis);
    // Reached only with elapsed > 0. It returns true even when nothing was covered, because the
    // clock itself moved and has to be persisted.
    return true;
  }

  /**
   * Removes personal dwellings whose upkeep lapsed beyond the grace window, unless a listener
   * vetoes the lapse.
   */
  private static boolean releaseLapsed(long nowMillis) {
    DwellingConfig config = Cultivation.getDwellingConfig().get();
    if (!config.isUpkeepEnabled()) {
      return false;
    }
    long grace = (long) (config.getUpkeepGraceHours() * MILLIS_PER_HOUR);
    boolean released = false;
    // Iterates a snapshot because entries are removed from the list inside the loop.
    for (Dwelling dwelling : List.copyOf(DWELLINGS)) {
      if (dwelling.isSect()) {
        continue; // sect halls never lapse
      }
      // Strict comparison, so a dwelling is released only once the full grace window has passed.
      // Paid to T with 24h of grace, it survives every sweep up to T+24h. A veto leaves it in
      // place, and it is checked again on the next sweep.
      if (nowMillis - grace > dwelling.getUpkeepUntilMillis()
          && DwellingEvents.firePreDwellingLapse(new DwellingEvents.PreDwellingLapseEvent(dwelling))) {
        DWELLINGS.remove(dwelling);
        released = true;
        DwellingEvents.fireDwellingLapse(new DwellingEvents.DwellingLapseEvent(dwelling));
      }
    }
    return released;
  }

  /**
   * Keeps the sect-hall anchors in step with the sect registry: mirrors hall moves, prunes
   * dissolved or hall-less sects, and founds a hall for any hall-bearing sect that lacks one.
   * Returns {@code true} when anything changed.
   */
  private static boolean syncSectHalls(long nowMillis) {
    DwellingConfig config = Cultivation.getDwellingConfig().get();
    boolean changed = false;

    // 1) Mirror / prune the anchors we already hold.
    for (Dwelling dwelling : DWELLINGS) {
      if (!dwelling.isSect()) {
        continue;
      }
      Sect sect = SectManager.getByName(dwelling.getSectName());
      if (!config.isSectHallSpringEnabled() || sect == null || !sect.hasHall()) {
        // Removing during this loop is allowed because a CopyOnWriteArrayList iterator walks a
        // snapshot. Disabling hall springs drops every existing hall, together with its banked qi.
        DWELLINGS.remove(dwelling);
        changed = true;
        continue;
      }
      if (!dwelling.getWorld().equals(sect.getHallWorld())
          || dwelling.getChunkX() != sect.getHallChunkX()
          || dwelling.getChunkZ() != sect.getHallChunkZ()) {
        dwelling.moveTo(sect.getHallWorld(), sect.getHallChunkX(), sect.getHallChunkZ(), sect.getHallVeinTier());
        changed = true;
      }
      // Hall radius always follows the config. Personal dwellings keep whatever radius the claim
      // listeners chose.
      if (dwelling.getRadiusChunks() != config.getDwellingRadiusChunks()) {
        dwelling.setRadiusChunks(config.getDwellingRadiusChunks());
        changed = true;
      }
    }

    // Step 1 still ran while hall springs were off, and it pruned every hall.
    if (!config.isSectHallSpringEnabled()) {
      return changed;
    }

    // 2) Found anchors for hall-bearing sects that have none — only where no dwelling already
    //    covers the hall chunk.
    for (Sect sect : SectManager.all()) {
      // A hall is founded only where no other dwelling covers the hall chunk. If one does,
      // founding is simply retried on every sweep. Halls added earlier in this loop count as
      // coverage for later sects.
      if (sect.hasHall()
          && getSectSpring(sect.getName()) == null
          && getDwellingAt(sect.getHallWorld(), sect.getHallChunkX(), sect.getHallChunkZ()) == null) {
        long upkeepUntil = config.isUpkeepEnabled()
            ? nowMillis + (long) (config.getUpkeepInitialFreeHours() * MILLIS_PER_HOUR)
            : Long.MAX_VALUE;
        DWELLINGS.add(Dwelling.sect(
            sect.getName(), sect.getHallWorld(), sect.getHallChunkX(), sect.getHallChunkZ(),
            config.getDwellingRadiusChunks(), sect.getHallVeinTier(), nowMillis, upkeepUntil));
        changed = true;
      }
    }
    return changed;
  }

  // =====================================================================
  // Spirit Stone rare loot — granted whether or not the player has a dwelling
  // =====================================================================

  /**
   * Rolls the chance for a Spirit Stone and grants one (hotbar, overflow into storage).
   *
   * <p>Fires {@link ItemEvents.PreLootDropEvent} first, so a listener can veto the drop or replace
   * the item, and {@link ItemEvents.LootDropEvent} after a successful grant. Returns whether a
   * stone was granted.
   *
   * @param messageKey     the i18n key for the obtain notification
   */
  public static boolean rollSpiritStoneDrop(
      @Nonnull ComponentAccessor<EntityStore> accessor,
      @Nonnull Ref<EntityStore> ref,
      @Nullable PlayerRef playerRef,
      float chance,
      @Nonnull String messageKey
  ) {
    // nextFloat is in [0, 1), so a chance of 0.05 succeeds 5% of the time and a chance of 1 or
    // more always does.
    if (!isEnabled() || chance <= 0.0F || ThreadLocalRandom.current().nextFloat() >= chance) {
      return false;
    }
    ItemEvents.PreLootDropEvent preEvent = new ItemEvents.PreLootDropEvent(
        ref, playerRef, ItemEvents.LootType.SPIRIT_STONE, SPIRIT_STONE_ITEM_ID);
    if (!ItemEvents.firePreLootDrop(preEvent)) {
      return false;
    }
    String itemId = preEvent.itemId();
    InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
    if (hotbar == null) {
      return false;
    }
    // Overflow falls back to storage; a full bag grants nothing.
    ItemStackTransaction transaction = hotbar.getInventory().addItemStack(new ItemStack(itemId, 1));
    // A stack of one either fits entirely or leaves a remainder, so any remainder means nothing
    // went into the hotbar.
    if (transaction.getRemainder() != null) {
      InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
      if (storage == null) {
        return false;
      }
      ItemStackTransaction overflow = storage.getInventory().addItemStack(new ItemStack(itemId, 1));
      if (overflow.getRemainder() != null) {
        return false;
      }
    }
    // The notification needs a live player, but the loot event fires whenever an item was granted.
    if (playerRef != null && playerRef.isValid()) {
      playerRef.sendMessage(Text.of(messageKey));
    }
    ItemEvents.fireLootDrop(
        new ItemEvents.LootDropEvent(ref, playerRef, ItemEvents.LootType.SPIRIT_STONE, itemId));
    return true;
  }

  /** A stable "who controls this anchor" key. */
  public static String controllerKey(@Nonnull Dwelling dwelling) {
    // Prefixes keep a sect name and an owner UUID from ever producing the same key. Lower-casing
    // matches the case-insensitive comparisons used throughout this class.
    return dwelling.isSect()
        ? "sect:" + dwelling.getSectName().toLowerCase(Locale.ROOT)
        : "uuid:" + dwelling.getOwnerUuid().toLowerCase(Locale.ROOT);
  }

  private static void persist() {
    // Before init there is no file, so mutations stay in memory only.
    if (dataFile == null) {
      return;
    }
    // The whole list is written on every save, not just the changed entry.
    dataFile.get().setDwellings(DWELLINGS.toArray(Dwelling[]::new));
    dataFile.save();
  }

  /** Outcome of {@link #claim}, {@link #abandon} and the governance operations. */
  public enum Result
  {
    DISABLED,
    CLAIMED,
    MOVED,
    ABANDONED,
    NOT_CLAIMED,
    /** The anchor already lies inside a territory that is not the claimant's own. */
    ALREADY_HERE_OTHER,
    /** A formation ward or a listener veto refused the claim. */
    WARDED,
    /** The acting player does not manage that dwelling. */
    NOT_OWNER,
    /** A standing list / setting changed. */
    UPDATED,
    /** The requested standing was already in place. */
    NO_CHANGE,
    /** Dwellings are refused in a Heavenly Realm. */
    HEAVENLY_REALM,
    /** Dwellings are refused in the Sea of Consciousness. */
    SEA_OF_CONSCIOUSNESS
  }
}
