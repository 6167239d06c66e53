package plugin.siren.Utils.Formation;

import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Formation.FormationType;

/**
 * Formations: toggle placement/removal, bucket enforcement, and the zone-effect queries.
 *
 * <p><b>Footprint model</b> — a formation is a square of chunks centred on the placement chunk,
 * {@code radiusChunks} in half-width ({@code 0} = a single chunk). A same-kind formation may be
 * placed <em>inside</em> another's footprint; only the exact same chunk is exclusive per kind.
 *
 * <p><b>Bucket model</b> — a formation belongs to the given sect (controller key
 * {@code "sect:"+name}) when one is named, else to the player (controller key
 * {@code "uuid:"+owner}). Per controller, a global {@code maxFormationsPerController} cap applies.
 * Placement is refused in a chunk warded against the owner by a formation or a dwelling.
 *
 * <p><b>Benefits</b> — only the controller is helped, except Qi Gathering when configured to
 * benefit everyone. Heavenly Realm and Sea of Consciousness worlds cannot host formations.
 */
public final class FormationManager {

    private static Config<FormationsData> dataFile;

    /** Outcome of {@link #toggle}. */
    public enum Result {
        /** Formations are switched off server-wide (nothing may be placed or removed). */
        DISABLED,
        /** A new formation was placed. */
        PLACED,
        /** The controller's existing formation of that kind here was removed. */
        REMOVED,
        /** The controller is at {@code maxFormationsPerController}. */
        LIMIT_REACHED,
        /** Refused: the chunk is warded against the owner, or the placement was vetoed. */
        WARDED,
        /** A different controller's formation occupies this exact chunk + type, or removal was vetoed. */
        ALREADY_HERE_OTHER,
        /** Heavenly Realm worlds cannot host formations. */
        HEAVENLY_REALM,
        /** Sea of Consciousness worlds cannot host formations. */
        SEA_OF_CONSCIOUSNESS
    }

    /**
     * Copy-on-write so queries can iterate while placements and removals happen; the mutating
     * methods are {@code synchronized} in case two mutators race.
     */
    private static final List<Formation> FORMATIONS = new CopyOnWriteArrayList<>();

    private FormationManager() { }

    // ------------------------------------------------------------------ lifecycle

    public static void init(@Nonnull Config<FormationsData> file) {
        dataFile = file;
        FORMATIONS.clear();
        FORMATIONS.addAll(Arrays.asList(file.get().getFormations()));
        // Drop any record with an unknown type.
        FORMATIONS.removeIf(f -> f.getType() == null);
        Cultivation.LOGGER.atInfo().log("Loaded %d formation(s).", FORMATIONS.size());
    }

    /** {@code true} when the config switch is on. */
    public static boolean isEnabled() {
        return Cultivation.getFormationConfig().get().isFormationsEnabled();
    }

    /**
     * Lazily drop formations whose expiry has lapsed — called from the queries, so a temporary
     * formation stops emitting its zone effect once it lapses, and its slot frees up, without a
     * timer thread.
     */
    private static synchronized void reapExpired() {
        long now = System.currentTimeMillis();
        if (FORMATIONS.removeIf(f -> f.isExpired(now))) persist();
    }

    // ------------------------------------------------------------------ toggle

    /**
     * Places or removes a permanent formation at the chunk on behalf of {@code owner} ({@code sectName}
     * blank for a solo controller). If a formation of that kind already stands on the chunk, the
     * same controller toggles it off; a different controller is turned away with
     * {@code ALREADY_HERE_OTHER}.
     */
    public static synchronized Result toggle(@Nonnull UUID owner, @Nonnull String sectName,
                                             @Nonnull String world, int chunkX, int chunkZ,
                                             @Nonnull FormationType type, int radiusChunks) {
        // 0 = permanent.
        return toggle(owner, sectName, world, chunkX, chunkZ, type, radiusChunks, 0L);
    }

    /**
     * As {@link #toggle}, but with an {@code expiresAtMillis} expiry — {@code 0} = permanent. The
     * expiry is per instance, not per kind.
     */
    public static synchronized Result toggle(@Nonnull UUID owner, @Nonnull String sectName,
                                             @Nonnull String world, int chunkX, int chunkZ,
                                             @Nonnull FormationType type, int radiusChunks,
                                             long expiresAtMillis) {
        // Nothing may be placed or removed while disabled or in the Heavenly Realm.
        if (!isEnabled()) return Result.DISABLED;
        if (plugin.siren.Utils.Heaven.HeavenlyRealmManager.isHeavenlyWorld(world))
            return Result.HEAVENLY_REALM;

        if (plugin.siren.Utils.Sea.SeaOfConsciousnessManager.isSeaWorld(world))
            return Result.SEA_OF_CONSCIOUSNESS;

        // Drop anything that lapsed before deciding — so a chunk whose only occupant expired is free
        // to re-anchor.
        reapExpired();

        String controllerKey = controllerKey(owner, sectName);

        // 1) An existing formation of this kind on THIS exact chunk: remove it if ours, else refuse.
        Formation existingHere = null;
        for (Formation f : FORMATIONS)
            if (f.getType() == type && f.getWorld().equals(world)
                    && f.getChunkX() == chunkX && f.getChunkZ() == chunkZ) { existingHere = f; break; }
        if (existingHere != null) {
            if (!existingHere.controllerKey().equals(controllerKey)) return Result.ALREADY_HERE_OTHER;

            if (!plugin.siren.API.FormationEvents.firePreFormationRemove(
                    new plugin.siren.API.FormationEvents.PreFormationRemoveEvent(
                            owner, sectName, existingHere)))
                return Result.ALREADY_HERE_OTHER;

            FORMATIONS.remove(existingHere);
            persist();

            plugin.siren.API.FormationEvents.fireFormationRemove(
                    new plugin.siren.API.FormationEvents.FormationRemoveEvent(
                            owner, sectName, existingHere));

            return Result.REMOVED;
        }

        // 2) Placing fresh. Refused inside a chunk warded against the owner — checked before the bucket.
        if (isWardedAgainst(world, chunkX, chunkZ, owner)
                || plugin.siren.Utils.Dwelling.DwellingManager.isWardedAgainst(world, chunkX, chunkZ, owner))
            return Result.WARDED;

        int controlled = 0;
        for (Formation f : FORMATIONS) if (f.controllerKey().equals(controllerKey)) controlled++;
        if (!plugin.siren.Utils.AdminBypass.isActive(owner) && controlled
                >= Cultivation.getFormationConfig().get().getMaxFormationsPerController())
            return Result.LIMIT_REACHED;

        var preEvent = new plugin.siren.API.FormationEvents.PreFormationPlaceEvent(
                owner, sectName, world, chunkX, chunkZ, type, radiusChunks);
        if (!plugin.siren.API.FormationEvents.firePreFormationPlace(preEvent))
            return Result.WARDED;

        Formation placed = new Formation(type, world, chunkX, chunkZ,
                preEvent.radiusChunks(), owner.toString(), sectName);
        placed.setExpiresAtMillis(expiresAtMillis);
        FORMATIONS.add(placed);
        persist();

        plugin.siren.API.FormationEvents.fireFormationPlace(
                new plugin.siren.API.FormationEvents.FormationPlaceEvent(owner, sectName, placed));

        return Result.PLACED;
    }

    // ------------------------------------------------------------------ zone-effect queries

    /**
     * Meditation regeneration multiplier for {@code player} at the given chunk — Qi Gathering and
     * Warding <em>stack multiplicatively</em>. Qi Gathering helps the controller (or everyone,
     * per config); Warding taxes everyone <em>but</em> the controller. Trapping contributes
     * nothing here. Returns {@code 1.0} with no applicable formation.
     */
    public static float getMeditationRegenMultiplier(@Nonnull String world, int chunkX, int chunkZ,
                                                     @Nonnull UUID player) {
        plugin.siren.Utils.Config.FormationConfig cfg =
                Cultivation.getFormationConfig().get();
        if (!cfg.isFormationsEnabled()) return 1.0f;
        reapExpired();
        boolean gathering = false, warded = false;
        for (Formation f : FORMATIONS) {
            if (!f.encloses(world, chunkX, chunkZ)) continue;
            FormationType t = f.getType();
            if (t == FormationType.QI_GATHERING) {
                gathering |= cfg.isQiGatheringBenefitsEveryone() || isBeneficiary(f, player);
            } else if (t == FormationType.WARDING) {
                warded |= !isBeneficiary(f, player);
            }
        }
        float multiplier = 1.0f;
        if (gathering) multiplier *= cfg.getQiGatheringRegenMultiplier();
        if (warded)    multiplier *= cfg.getWardingOutsiderRegenMultiplier();
        return multiplier;
    }

    /**
     * Every formation controlled by {@code player} ({@code sectName} blank for a solo controller's
     * controller key) — snapshot, newest first.
     */
    public static List<Formation> getFormationsControlledBy(@Nonnull UUID player, @Nonnull String sectName) {
        reapExpired();
        String controllerKey = controllerKey(player, sectName);
        List<Formation> out = new ArrayList<>();
        for (Formation f : FORMATIONS) {
            if (f.controllerKey().equals(controllerKey)) out.add(f);
        }
        out.sort(Comparator.comparingLong(Formation::getCreatedMillis).reversed());
        return out;
    }

    /**
     * Whether {@code (world, chunkX, chunkZ)} lies inside a warding formation that {@code player}
     * does <em>not</em> benefit from.
     */
    public static boolean isWardedAgainst(@Nonnull String world, int chunkX, int chunkZ,
                                          @Nonnull UUID player) {
        if (!isEnabled()) return false;
        reapExpired();
        for (Formation f : FORMATIONS) {
            if (f.getType() == FormationType.WARDING
                    && f.encloses(world, chunkX, chunkZ)
                    && !isBeneficiary(f, player)) return true;
        }
        return false;
    }

    /** Live Trapping formations enclosing {@code (world, chunkX, chunkZ)} — snapshot. */
    public static List<Formation> getTrappingAt(@Nonnull String world, int chunkX, int chunkZ) {
        if (!isEnabled()) return List.of();
        reapExpired();
        List<Formation> out = new ArrayList<>();
        for (Formation f : FORMATIONS)
            if (f.getType() == FormationType.TRAPPING && f.encloses(world, chunkX, chunkZ))
                out.add(f);
        return out;
    }

    /**
     * True when {@code player} stands inside a trap that {@code player} does NOT benefit from.
     * A trap snares the <em>intruder</em> alone: the controller and their sect walk freely.
     */
    public static boolean isTrappedIntruder(@Nonnull String world, int chunkX, int chunkZ,
                                            @Nonnull UUID player) {
        for (Formation f : getTrappingAt(world, chunkX, chunkZ)) {
            if (!isBeneficiary(f, player)) return true;
        }
        return false;
    }

    /** Renames the sect of every formation owned by {@code oldName} to {@code newName}; returns the count. */
    public static synchronized int renameSectController(@Nonnull String oldName, @Nonnull String newName) {
        int changed = 0;
        for (Formation f : FORMATIONS) {
            if (f.getSectName().equalsIgnoreCase(oldName)) {
                f.setSectName(newName);
                changed++;
            }
        }
        if (changed > 0) persist();
        return changed;
    }

    /** Drops every formation controlled by {@code sectName} at once; returns the count. */
    public static synchronized int releaseSectFormations(@Nonnull String sectName) {
        int removed = 0;
        for (Formation f : List.copyOf(FORMATIONS)) {
            if (f.getSectName().equalsIgnoreCase(sectName)) {
                FORMATIONS.remove(f);
                removed++;
            }
        }
        if (removed > 0) persist();
        return removed;
    }

    // ------------------------------------------------------------------ internals

    private static boolean isBeneficiary(@Nonnull Formation f, @Nonnull UUID player) {
        if (!f.getSectName().isEmpty()) {
            plugin.siren.Utils.Sect.Sect sect =
                    plugin.siren.Utils.Sect.SectManager.getSectOf(player);
            return sect != null && sect.getName().equalsIgnoreCase(f.getSectName());
        }
        return f.getOwnerUuid().equalsIgnoreCase(player.toString());
    }

    private static String controllerKey(@Nonnull UUID owner, @Nonnull String sectName) {
        return sectName.isEmpty() ? "uuid:" + owner.toString().toLowerCase()
                : "sect:" + sectName.toLowerCase();
    }

    private static void persist() {
        if (dataFile == null) return;
        dataFile.get().setFormations(FORMATIONS.toArray(new Formation[0]));
        dataFile.save();
    }
}
