package plugin.siren.Utils.Realm;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.SecretRealmEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.SecretRealmConfig;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Land.LandPermissions;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * In-memory store and lifecycle manager for {@link SecretRealmSite}s.
 *
 * <p>Handles the three open paths (scheduled, fragment, admin), the placement
 * checks (overlap with other realms, sect claims, formation and dwelling wards),
 * entry eligibility, the atmosphere-wearing set and the fragment drop helper.
 * Sites are persisted through {@link SecretRealmsData}.</p>
 *
 * <p>The open paths, {@link #forceClose} and {@link #sweep} are
 * {@code synchronized} on this class.</p>
 */
public final class SecretRealmManager {

    private static Config<SecretRealmsData> dataFile;
    private static final List<SecretRealmSite> SITES = new CopyOnWriteArrayList<>();
    private static final Map<String, Long> NEXT_SCHEDULED_DUE = new ConcurrentHashMap<>();

    /** Separate Immortal Court roll cadence, keyed by world. */
    private static final Map<String, Long> NEXT_COURT_SCHEDULED_DUE = new ConcurrentHashMap<>();

    /** UUIDs currently marked as wearing the realm atmosphere. */
    private static final Set<UUID> WEARING_ATMOSPHERE = ConcurrentHashMap.newKeySet();

    /** Item id of the Realm Map Fragment. */
    private static final String FRAGMENT_ITEM_ID = "Cultivation_RealmMapFragment";

    /** Gold announcement colour for Immortal Court realms. */
    private static final String COURT_ANNOUNCE_COLOR = "#FFD700";

    private SecretRealmManager() {
    }

    public static void init(@Nonnull Config<SecretRealmsData> file) {
        dataFile = file;
        SITES.clear();
        SITES.addAll(Arrays.asList(file.get().getRealms()));
        // Drop sites already past their tracked window.
        long now = System.currentTimeMillis();
        SITES.removeIf(site -> !site.isTracked(now));
        Cultivation.LOGGER.atInfo().log("Loaded %d secret realm site(s).", SITES.size());
        registerCodexEntry();
    }

    // ---- configuration ----

    /** Publish the Secret Realms encyclopedia entry with the live config tunables. */
    private static void registerCodexEntry() {
        String B = "server.customUI.cultivation.codex.secretRealms.";
        CultivationAPI.registerCodexEntry(
                CodexEntry.builder("cultivation:secretRealms").category("world")
                        .title(B + "title").summary(B + "summary")
                        .body(page -> {
                            SecretRealmConfig sc = Cultivation.getSecretRealmConfig().get();
                            page.paragraph(B + "body1")
                                    .heading(B + "ordinaryHeading")
                                    .paragraph(B + "ordinaryBody")
                                    .stat(B + "duration", sc.getDurationMinutes())
                                    .stat(B + "qiMultiplier", sc.getQiMultiplier())
                                    .stat(B + "minEntryRealm", Text.of(CultivationRealm.get(sc.getMinEntryRealm()).getTranslationKey()));
                            if (sc.isCourtEnabled()) {
                                page.heading(B + "courtHeading")
                                        .paragraph(B + "courtBody")
                                        .stat(B + "courtDuration", sc.getCourtDurationMinutes())
                                        .stat(B + "courtQiMultiplier", sc.getCourtQiMultiplier())
                                        .note(B + "courtGate");
                            }
                            page.heading(B + "lootHeading")
                                    .paragraph(B + "lootBody")
                                    .stat(B + "fragmentChance", CodexPage.formatPercent(sc.getFragmentKillDropChance()))
                                    .stat(B + "manualBonus", CodexPage.formatPercent(sc.getManualBonusDropChance()))
                                    .noteIf(sc.isCourtEnabled(), B + "courtManualBonus");
                        })
                        .build());
    }

    public static boolean isEnabled() {
        return Cultivation.getSecretRealmConfig().get().isRealmEnabled();
    }

    /**
     * True if a realm could be opened centred on {@code (world, chunk)}: no other
     * tracked realm encloses it, no sect holds it, and no formation or dwelling
     * ward covers it.
     */
    public static boolean canOpenAt(@Nonnull String world, int chunkX, int chunkZ) {
        if (!isEnabled()) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (SecretRealmSite site : SITES) {
            if (site.isTracked(now) && site.encloses(world, chunkX, chunkZ)) {
                return false;
            }
        }
        if (SectManager.getSectHolding(world, chunkX, chunkZ) != null) {
            return false;
        }
        // A random UUID, so no ward exempts it as an owner or member.
        UUID nobody = UUID.randomUUID();
        if (FormationManager.isWardedAgainst(world, chunkX, chunkZ, nobody)) {
            return false;
        }
        return !DwellingManager.isWardedAgainst(world, chunkX, chunkZ, nobody);
    }

    // ---- open paths ----

    /** Try to open a realm of the given tier rolled by the scheduler. */
    public static synchronized OpenResult openScheduled(@Nonnull String world, int centerChunkX, int centerChunkZ,
            @Nonnull SecretRealmTier tier) {
        return openInternal(world, centerChunkX, centerChunkZ, SecretRealmSite.Source.SCHEDULED,
                "", "", -1, tier);
    }

    /**
     * Try to open an Ordinary realm at {@code (world, centerChunkX, centerChunkZ)}
     * from a Realm Map Fragment use. Checks the fragment switch and the opener's
     * realm before the shared placement checks.
     */
    public static synchronized OpenResult openFromFragment(@Nonnull UUID opener, @Nonnull String openerSect,
            @Nonnull String world, int centerChunkX, int centerChunkZ, int openerMinorRealmOrdinal) {
        if (!isEnabled()) {
            return OpenResult.DISABLED;
        }
        if (!Cultivation.getSecretRealmConfig().get().isFragmentEnabled()) {
            return OpenResult.FRAGMENT_DISABLED;
        }
        if (openerMinorRealmOrdinal < Cultivation.getSecretRealmConfig().get().getMinEntryRealm()) {
            return OpenResult.REALM_TOO_LOW;
        }
        return openInternal(world, centerChunkX, centerChunkZ, SecretRealmSite.Source.FRAGMENT,
                opener.toString(), openerSect, openerMinorRealmOrdinal, SecretRealmTier.ORDINARY);
    }

    public static synchronized OpenResult openAdmin(@Nonnull UUID admin, @Nonnull String world,
            int centerChunkX, int centerChunkZ) {
        return openInternal(world, centerChunkX, centerChunkZ, SecretRealmSite.Source.ADMIN,
                admin.toString(), "", -1, SecretRealmTier.ORDINARY);
    }

    private static OpenResult openInternal(@Nonnull String world, int centerChunkX, int centerChunkZ,
            @Nonnull SecretRealmSite.Source source, @Nonnull String openerUuid, @Nonnull String openerSect,
            int openerMinorRealmOrdinal, @Nonnull SecretRealmTier tier) {
        if (!isEnabled()) {
            return OpenResult.DISABLED;
        }
        long now = System.currentTimeMillis();
        boolean claimed = SectManager.getSectHolding(world, centerChunkX, centerChunkZ) != null;
        boolean overlapping = false;
        for (SecretRealmSite site : SITES) {
            if (site.isTracked(now) && site.encloses(world, centerChunkX, centerChunkZ)) {
                overlapping = true;
                break;
            }
        }
        if (claimed) {
            return OpenResult.SECT_CLAIMED;
        }
        if (overlapping) {
            return OpenResult.ALREADY_HERE;
        }
        if (!canOpenAt(world, centerChunkX, centerChunkZ)) {
            return OpenResult.WARDED;
        }

        SecretRealmConfig cfg = Cultivation.getSecretRealmConfig().get();
        // The Immortal Court uses its own duration; everything else is shared.
        boolean court = tier == SecretRealmTier.IMMORTAL_COURT;
        float durationMinutes = court ? cfg.getCourtDurationMinutes() : cfg.getDurationMinutes();
        long closesAt = now + (long) (durationMinutes * 60_000f);
        long removeAt = closesAt + (long) (cfg.getGraceSeconds() * 1000f);
        SecretRealmSite site = new SecretRealmSite(
                UUID.randomUUID().toString(), world, centerChunkX, centerChunkZ,
                cfg.getRadiusChunks(), now, closesAt, removeAt,
                source, openerUuid, openerSect, cfg.getMinEntryRealm(), tier);
        SITES.add(site);
        persist();
        announceOpen(site);
        SecretRealmEvents.fireSecretRealmOpen(new SecretRealmEvents.SecretRealmOpenEvent(
                site.getId(), site.getTier(), site.getWorld(),
                site.getChunkX(), site.getChunkZ(), site.getSource(), site.getSectName(),
                site.getClosesMillis()));
        return OpenResult.OPENED;
    }

    // ---- scheduler hooks ----

    /** True if the per-world scheduler is due to consider an open right now. */
    public static boolean isScheduleDue(@Nonnull String world, long now) {
        Long next = NEXT_SCHEDULED_DUE.get(world);
        return next == null || now >= next;
    }

    /**
     * Schedule the next roll after a uniform delay between the configured
     * interval bounds. If the bounds are equal, the delay is exactly that value.
     */
    public static void scheduleNextRoll(@Nonnull String world, long now) {
        SecretRealmConfig cfg = Cultivation.getSecretRealmConfig().get();
        float lo = Math.min(cfg.getScheduleIntervalMinMinutes(), cfg.getScheduleIntervalMaxMinutes());
        float hi = Math.max(cfg.getScheduleIntervalMinMinutes(), cfg.getScheduleIntervalMaxMinutes());
        float minutes = (lo >= hi) ? lo : lo + ThreadLocalRandom.current().nextFloat() * (hi - lo);
        NEXT_SCHEDULED_DUE.put(world, now + (long) (minutes * 60_000f));
    }

    /** Count of open realms in {@code world}. */
    public static int countOpenInWorld(@Nonnull String world, long now) {
        int n = 0;
        for (SecretRealmSite site : SITES) {
            if (site.getWorld().equals(world) && site.isOpen(now)) {
                n++;
            }
        }
        return n;
    }

    /** Count of open realms of a given {@link SecretRealmTier} in {@code world}. */
    public static int countOpenInWorld(@Nonnull String world, long now, @Nonnull SecretRealmTier tier) {
        int n = 0;
        for (SecretRealmSite site : SITES) {
            if (site.getWorld().equals(world) && site.isOpen(now) && site.getTier() == tier) {
                n++;
            }
        }
        return n;
    }

    /**
     * True if the Immortal Court scheduler is due to consider a roll.
     * Independent of {@link #isScheduleDue}.
     */
    public static boolean isCourtScheduleDue(@Nonnull String world, long now) {
        Long next = NEXT_COURT_SCHEDULED_DUE.get(world);
        return next == null || now >= next;
    }

    /** Schedule the next Court roll from the Court interval bounds. */
    public static void scheduleNextCourtRoll(@Nonnull String world, long now) {
        SecretRealmConfig cfg = Cultivation.getSecretRealmConfig().get();
        float lo = Math.min(cfg.getCourtScheduleIntervalMinMinutes(), cfg.getCourtScheduleIntervalMaxMinutes());
        float hi = Math.max(cfg.getCourtScheduleIntervalMinMinutes(), cfg.getCourtScheduleIntervalMaxMinutes());
        float minutes = (lo >= hi) ? lo : lo + ThreadLocalRandom.current().nextFloat() * (hi - lo);
        NEXT_COURT_SCHEDULED_DUE.put(world, now + (long) (minutes * 60_000f));
    }

    /** Force-close a tracked site by id. Returns {@code false} if no site has that id. */
    public static synchronized boolean forceClose(@Nonnull String siteId) {
        for (SecretRealmSite site : SITES) {
            if (site.getId().equals(siteId)) {
                SITES.remove(site);
                persist();
                // The sweep won't see this site again, so announce the close here.
                announceClose(site);
                SecretRealmEvents.fireSecretRealmClose(new SecretRealmEvents.SecretRealmCloseEvent(
                        site.getId(), site.getTier(), site.getWorld(),
                        site.getChunkX(), site.getChunkZ(), true));
                return true;
            }
        }
        return false;
    }

    // ---- tick driver ----

    /**
     * Announce warnings as their window opens, announce closes once a site is no
     * longer open, and drop sites that are no longer tracked.
     */
    public static synchronized void sweep(long now) {
        if (SITES.isEmpty()) {
            return;
        }
        SecretRealmConfig cfg = Cultivation.getSecretRealmConfig().get();
        boolean changed = false;
        for (SecretRealmSite site : SITES) {
            if (!site.isWarningAnnounced() && site.isWithinWarningWindow(now, cfg.getWarningSeconds())) {
                site.markWarningAnnounced();
                announceWarning(site, cfg.getWarningSeconds());
            }
            if (!site.isCloseAnnounced() && !site.isOpen(now)) {
                site.markCloseAnnounced();
                announceClose(site);
                SecretRealmEvents.fireSecretRealmClose(new SecretRealmEvents.SecretRealmCloseEvent(
                        site.getId(), site.getTier(), site.getWorld(),
                        site.getChunkX(), site.getChunkZ(), false));
            }
        }
        for (SecretRealmSite site : List.copyOf(SITES)) {
            if (!site.isTracked(now)) {
                SITES.remove(site);
                changed = true;
            }
        }
        if (changed) {
            persist();
        }
    }

    // ---- queries ----

    /** First tracked site whose footprint encloses {@code (world, chunk)}. */
    @Nullable
    public static SecretRealmSite findSite(@Nonnull String world, int chunkX, int chunkZ) {
        long now = System.currentTimeMillis();
        for (SecretRealmSite site : SITES) {
            if (site.isTracked(now) && site.encloses(world, chunkX, chunkZ)) {
                return site;
            }
        }
        return null;
    }

    /** First currently-open site enclosing {@code (world, chunk)}; {@code null} otherwise. */
    @Nullable
    public static SecretRealmSite getOpenSite(@Nonnull String world, int chunkX, int chunkZ) {
        if (!isEnabled()) {
            return null;
        }
        long now = System.currentTimeMillis();
        for (SecretRealmSite site : SITES) {
            if (site.isOpen(now) && site.encloses(world, chunkX, chunkZ)) {
                return site;
            }
        }
        return null;
    }

    /**
     * The qi gain multiplier at {@code (world, chunk)}. Ordinary realms use
     * {@code qiMultiplier}, the Immortal Court uses {@code courtQiMultiplier};
     * 1.0 when no open realm encloses that chunk.
     */
    public static float getQiMultiplier(@Nonnull String world, int chunkX, int chunkZ) {
        SecretRealmSite site = getOpenSite(world, chunkX, chunkZ);
        if (site == null) {
            return 1f;
        }
        SecretRealmConfig cfg = Cultivation.getSecretRealmConfig().get();
        return site.getTier() == SecretRealmTier.IMMORTAL_COURT
                ? cfg.getCourtQiMultiplier() : cfg.getQiMultiplier();
    }

    /** Snapshot of all tracked sites, including closed ones still in their grace window. */
    public static List<SecretRealmSite> allTracked() {
        long now = System.currentTimeMillis();
        List<SecretRealmSite> out = new ArrayList<>();
        for (SecretRealmSite site : SITES) {
            if (site.isTracked(now)) {
                out.add(site);
            }
        }
        return out;
    }

    public static List<SecretRealmSite> allOpen() {
        long now = System.currentTimeMillis();
        List<SecretRealmSite> out = new ArrayList<>();
        for (SecretRealmSite site : SITES) {
            if (site.isOpen(now)) {
                out.add(site);
            }
        }
        return out;
    }

    // ---- eligibility ----

    /**
     * True if {@code visitor} may enter {@code site}. The Immortal Court requires
     * an ascended visitor; other realms require {@code minorRealmOrdinal} to reach
     * the site's minimum entry realm. Fragment-opened realms with a sect are
     * limited to that sect's members when the config restricts them.
     */
    public static boolean isEligible(@Nonnull SecretRealmSite site, int minorRealmOrdinal,
            @Nonnull UUID visitor, boolean immortal) {
        if (site.getTier() == SecretRealmTier.IMMORTAL_COURT) {
            if (!immortal) {
                return false;
            }
        } else {
            if (minorRealmOrdinal < site.getMinEntryRealm()) {
                return false;
            }
        }
        if (site.getSource() == SecretRealmSite.Source.FRAGMENT
                && !site.getSectName().isEmpty()
                && Cultivation.getSecretRealmConfig().get().isFragmentRestrictedToOpenerSect()) {
            Sect visitorSect = SectManager.getSectOf(visitor);
            return visitorSect != null && visitorSect.getName().equalsIgnoreCase(site.getSectName());
        }
        return true;
    }

    /** The land permissions granted to visitors, parsed from the config. */
    @Nonnull
    public static LandPermissions getVisitorPermissions() {
        return LandPermissions.parse(Cultivation.getSecretRealmConfig().get().getVisitorPermissions());
    }

    /** Result of an open attempt. */
    public enum OpenResult {
        DISABLED,
        FRAGMENT_DISABLED,
        OPENED,
        ALREADY_HERE,
        WARDED,
        SECT_CLAIMED,
        REALM_TOO_LOW,
        LIMIT_REACHED,
    }

    // ---- fragment drops ----

    /**
     * Roll a Realm Map Fragment drop with the given {@code chance}. The fragment
     * goes to the hotbar, or to storage if the hotbar is full. Returns
     * {@code true} if a fragment was added.
     */
    public static boolean rollFragmentDrop(@Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> killerRef, @Nullable PlayerRef killerPlayer, float chance) {
        if (!isEnabled() || chance <= 0f) {
            return false;
        }
        if (ThreadLocalRandom.current().nextFloat() >= chance) {
            return false;
        }
        InventoryComponent.Hotbar hotbar = store.getComponent(killerRef, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) {
            return false;
        }
        ItemStackTransaction tx = hotbar.getInventory().addItemStack(new ItemStack(FRAGMENT_ITEM_ID, 1));
        if (tx.getRemainder() != null) {
            // Hotbar full — fall back to storage; if that fails too, swallow the drop.
            InventoryComponent.Storage storage = store.getComponent(killerRef,
                    InventoryComponent.Storage.getComponentType());
            if (storage == null) {
                return false;
            }
            ItemStackTransaction tx2 = storage.getInventory().addItemStack(new ItemStack(FRAGMENT_ITEM_ID, 1));
            if (tx2.getRemainder() != null) {
                return false;
            }
        }
        if (killerPlayer != null && killerPlayer.isValid()) {
            killerPlayer.sendMessage(Text.of("server.cultivation.realm.playerMsg.fragmentFound"));
        }
        return true;
    }

    // ---- atmosphere wearing cache ----

    public static boolean isWearingAtmosphere(@Nonnull UUID u) {
        return WEARING_ATMOSPHERE.contains(u);
    }

    public static void markWearingAtmosphere(@Nonnull UUID u) {
        WEARING_ATMOSPHERE.add(u);
    }

    public static void clearWearingAtmosphere(@Nonnull UUID u) {
        WEARING_ATMOSPHERE.remove(u);
    }

    /** Block X of the site's announced position: 16 blocks past its centre chunk's minimum block. */
    private static int worldX(@Nonnull SecretRealmSite site) {
        return ChunkUtil.minBlock(site.getChunkX()) + 16;
    }

    private static int worldZ(@Nonnull SecretRealmSite site) {
        return ChunkUtil.minBlock(site.getChunkZ()) + 16;
    }

    // ---- broadcast helpers ----

    /** Broadcasts a realm opening; Immortal Court openings also show a title to everyone. */
    private static void announceOpen(@Nonnull SecretRealmSite site) {
        SecretRealmConfig cfg = Cultivation.getSecretRealmConfig().get();
        if (!cfg.isAnnounceEnabled()) {
            return;
        }
        if (site.getTier() == SecretRealmTier.IMMORTAL_COURT) {
            broadcast(Text.of("server.cultivation.realm.broadcast.courtOpened")
                    .param("world", site.getWorld())
                    .param("blockX", String.valueOf(worldX(site)))
                    .param("blockZ", String.valueOf(worldZ(site)))
                    .color(COURT_ANNOUNCE_COLOR).bold(true));
            EventTitleUtil.showEventTitleToUniverse(
                    Text.of("server.cultivation.realm.title.courtOpened"),
                    Text.of("server.cultivation.realm.title.courtOpenedSub"),
                    true, null, 6f, 1.5f, 1.5f);
        } else {
            broadcast(Text.of("server.cultivation.realm.broadcast.opened")
                    .param("world", site.getWorld())
                    .param("blockX", String.valueOf(worldX(site)))
                    .param("blockZ", String.valueOf(worldZ(site)))
                    .color("#C9A6FF").bold(true));
        }
    }

    private static void announceWarning(@Nonnull SecretRealmSite site, float warningSeconds) {
        if (!Cultivation.getSecretRealmConfig().get().isAnnounceEnabled()) {
            return;
        }
        if (site.getTier() == SecretRealmTier.IMMORTAL_COURT) {
            broadcast(Text.of("server.cultivation.realm.broadcast.courtWarning")
                    .param("world", site.getWorld())
                    .param("blockX", String.valueOf(worldX(site)))
                    .param("blockZ", String.valueOf(worldZ(site)))
                    .param("seconds", String.valueOf((int) warningSeconds))
                    .color(COURT_ANNOUNCE_COLOR));
        } else {
            broadcast(Text.of("server.cultivation.realm.broadcast.warning")
                    .param("world", site.getWorld())
                    .param("blockX", String.valueOf(worldX(site)))
                    .param("blockZ", String.valueOf(worldZ(site)))
                    .param("seconds", String.valueOf((int) warningSeconds))
                    .color("#C9A6FF"));
        }
    }

    private static void announceClose(@Nonnull SecretRealmSite site) {
        if (!Cultivation.getSecretRealmConfig().get().isAnnounceEnabled()) {
            return;
        }
        if (site.getTier() == SecretRealmTier.IMMORTAL_COURT) {
            broadcast(Text.of("server.cultivation.realm.broadcast.courtClosed")
                    .param("world", site.getWorld())
                    .param("blockX", String.valueOf(worldX(site)))
                    .param("blockZ", String.valueOf(worldZ(site)))
                    .color(COURT_ANNOUNCE_COLOR));
        } else {
            broadcast(Text.of("server.cultivation.realm.broadcast.closed")
                    .param("world", site.getWorld())
                    .param("blockX", String.valueOf(worldX(site)))
                    .param("blockZ", String.valueOf(worldZ(site)))
                    .color("#8F7AA8"));
        }
    }

    private static void broadcast(@Nonnull Message msg) {
        Universe u = Universe.get();
        if (u == null) {
            return;
        }
        for (PlayerRef p : u.getPlayers()) {
            if (p != null && p.isValid()) {
                p.sendMessage(msg);
            }
        }
    }

    @Nonnull
    public static String sourceLabel(@Nonnull SecretRealmSite site) {
        return site.getSource().name().toLowerCase(Locale.ROOT);
    }

    // ---- persistence ----

    private static void persist() {
        if (dataFile == null) {
            return;
        }
        dataFile.get().setRealms(SITES.toArray(new SecretRealmSite[0]));
        dataFile.save();
    }
}
