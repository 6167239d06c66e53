package plugin.siren.Utils.Celestial;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CelestialEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.Utils.Config.CelestialConfig;
import plugin.siren.Utils.Text;

/**
 * Server-wide celestial events. One event runs at a time: the four built-in kinds (Spirit Tide,
 * Meteor Shower, Blood Moon, Starfall Convergence) are read fresh from {@link CelestialConfig},
 * other kinds (a Beast Tide's warning, ...) are registered by their owners. {@link #tick()} ends
 * the running event when its time is up and, once the random wait has passed, starts the next
 * one picked by weight among the kinds in rotation. The gameplay effects of the running event
 * are read through {@link #veinRegenMultiplier()}, {@link #pathCombatMultiplier},
 * {@link #enlightenmentChanceMultiplier()} and {@link #applyMeteorOverlay}.
 */
public final class CelestialManager {

    public static final String SPIRIT_TIDE_ID = "spirit_tide";
    public static final String METEOR_SHOWER_ID = "meteor_shower";
    public static final String BLOOD_MOON_ID = "blood_moon";
    public static final String STARFALL_CONVERGENCE_ID = "starfall_convergence";

    /** The running event and its window (epoch millis). */
    private record Running(CelestialEventType type, long startMillis, long endMillis) {}

    private static final Map<String, CelestialEventType> REGISTERED = new ConcurrentHashMap<>();
    /** Players whose sky currently shows an event's weather. */
    private static final Set<UUID> WEARING = ConcurrentHashMap.newKeySet();

    private static volatile Running running;
    /** When the scheduler may start the next event; 0 = not armed yet. */
    private static volatile long nextEventAtMillis;

    private CelestialManager() {
    }

    private static CelestialConfig config() {
        return Cultivation.getCelestialConfig().get();
    }

    // ------------------------------------------------------------------ types

    /** Adds or replaces an event kind by id (a built-in id is overridden). */
    public static void registerEventType(@Nonnull CelestialEventType type) {
        REGISTERED.put(type.id(), type);
    }

    /** Every known event kind: the built-ins first, then registered ones. */
    @Nonnull
    public static Collection<CelestialEventType> allTypes() {
        Map<String, CelestialEventType> all = new LinkedHashMap<>();
        for (CelestialEventType builtIn : builtInTypes()) all.put(builtIn.id(), builtIn);
        all.putAll(REGISTERED);
        return new ArrayList<>(all.values());
    }

    @Nullable
    public static CelestialEventType getType(@Nullable String id) {
        if (id == null) return null;
        for (CelestialEventType type : allTypes()) {
            if (type.id().equalsIgnoreCase(id.trim())) return type;
        }
        return null;
    }

    private static List<CelestialEventType> builtInTypes() {
        CelestialConfig c = config();
        return List.of(
                new CelestialEventType(SPIRIT_TIDE_ID, "server.cultivation.celestial.spiritTide.name",
                        weather(c.getSpiritTideWeather(), "Cultivation_Celestial_SpiritTide"),
                        c.getSpiritTideDurationMinutes(), c.getSpiritTideWeight(), c.isSpiritTideEnabled()),
                new CelestialEventType(METEOR_SHOWER_ID, "server.cultivation.celestial.meteorShower.name",
                        weather(c.getMeteorShowerWeather(), "Cultivation_Celestial_MeteorShower"),
                        c.getMeteorShowerDurationMinutes(), c.getMeteorShowerWeight(), c.isMeteorShowerEnabled()),
                new CelestialEventType(BLOOD_MOON_ID, "server.cultivation.celestial.bloodMoon.name",
                        weather(c.getBloodMoonWeather(), "Cultivation_Celestial_BloodMoon"),
                        c.getBloodMoonDurationMinutes(), c.getBloodMoonWeight(), c.isBloodMoonEnabled()),
                new CelestialEventType(STARFALL_CONVERGENCE_ID, "server.cultivation.celestial.starfallConvergence.name",
                        weather(c.getStarfallConvergenceWeather(), "Cultivation_Celestial_StarfallConvergence"),
                        c.getStarfallConvergenceDurationMinutes(), c.getStarfallConvergenceWeight(),
                        c.isStarfallConvergenceEnabled()));
    }

    private static String weather(@Nullable String configured, String shipped) {
        return configured == null || configured.isBlank() ? shipped : configured.trim();
    }

    // ------------------------------------------------------------------ state

    /** The running event, or {@code null} when the sky is quiet. */
    @Nullable
    public static CelestialEventType active() {
        Running r = running;
        return r == null ? null : r.type();
    }

    public static long activeRemainingMillis() {
        Running r = running;
        return r == null ? 0L : Math.max(0L, r.endMillis() - System.currentTimeMillis());
    }

    /** Time until the scheduler may start the next event (0 when one runs or it is due now). */
    public static long nextEventInMillis() {
        if (running != null) return 0L;
        long next = nextEventAtMillis;
        if (next == 0L) {
            armNext(System.currentTimeMillis());
            next = nextEventAtMillis;
        }
        return Math.max(0L, next - System.currentTimeMillis());
    }

    /** The running event's Weather asset id, or {@code null} when nothing should paint the sky. */
    @Nullable
    public static String activeWeatherId() {
        Running r = running;
        if (r == null || r.type().weatherId() == null || r.type().weatherId().isBlank()) return null;
        return r.type().weatherId();
    }

    public static boolean isWearing(@Nonnull UUID player) {
        return WEARING.contains(player);
    }

    public static void markWearing(@Nonnull UUID player) {
        WEARING.add(player);
    }

    public static void clearWearing(@Nonnull UUID player) {
        WEARING.remove(player);
    }

    // ------------------------------------------------------------------ lifecycle

    /**
     * Starts {@code type}, ending whatever runs now. A scheduled start needs Celestial-Enabled; an
     * admin's ({@code forcedByAdmin}) does not. Listeners of the pre-start event may veto it.
     *
     * @return whether the event started.
     */
    public static synchronized boolean startEvent(@Nonnull CelestialEventType type, boolean forcedByAdmin) {
        if (!forcedByAdmin && !config().isCelestialEnabled()) return false;
        if (!CelestialEvents.firePreCelestialEventStart(new CelestialEvents.PreCelestialEventStartEvent(type))) {
            return false;
        }
        if (running != null) endActiveEvent(forcedByAdmin);
        long now = System.currentTimeMillis();
        long duration = (long) (Math.max(0.05f, type.durationMinutes()) * 60_000f);
        running = new Running(type, now, now + duration);
        Cultivation.LOGGER.atInfo().log("Celestial event '%s' started for %d minute(s).", type.id(), duration / 60_000L);
        announce(type, "server.cultivation.celestial.playerMsg.started", "server.cultivation.celestial.title.started");
        CelestialEvents.fireCelestialEventStart(new CelestialEvents.CelestialEventStartEvent(type));
        return true;
    }

    /** {@link #startEvent}, but only when no event is running. */
    public static synchronized boolean startEventIfIdle(@Nonnull CelestialEventType type, boolean forcedByAdmin) {
        return running == null && startEvent(type, forcedByAdmin);
    }

    /**
     * Ends the running event and arms the wait before the next one.
     *
     * @return whether an event was running.
     */
    public static synchronized boolean endActiveEvent(boolean forcedByAdmin) {
        Running r = running;
        if (r == null) return false;
        running = null;
        armNext(System.currentTimeMillis());
        Cultivation.LOGGER.atInfo().log("Celestial event '%s' ended%s.", r.type().id(), forcedByAdmin ? " by an admin" : "");
        announce(r.type(), "server.cultivation.celestial.playerMsg.ended", null);
        CelestialEvents.fireCelestialEventEnd(new CelestialEvents.CelestialEventEndEvent(r.type()));
        return true;
    }

    /** The scheduler pass: ends an event whose time is up, starts the next one when it is due. */
    public static synchronized void tick() {
        long now = System.currentTimeMillis();
        Running r = running;
        if (r != null) {
            if (now >= r.endMillis()) endActiveEvent(false);
            return;
        }
        if (!config().isCelestialEnabled()) return;
        if (nextEventAtMillis == 0L) {
            armNext(now);
            return;
        }
        if (now < nextEventAtMillis) return;
        CelestialEventType next = pickWeighted();
        if (next == null || !startEvent(next, false)) {
            armNext(now);
        }
    }

    /** Weighted pick among the kinds in rotation (enabled, positive weight). */
    @Nullable
    private static CelestialEventType pickWeighted() {
        List<CelestialEventType> candidates = new ArrayList<>();
        float total = 0f;
        for (CelestialEventType type : allTypes()) {
            if (type.enabled() && type.weight() > 0f) {
                candidates.add(type);
                total += type.weight();
            }
        }
        if (candidates.isEmpty()) return null;
        float pick = ThreadLocalRandom.current().nextFloat() * total;
        for (CelestialEventType type : candidates) {
            pick -= type.weight();
            if (pick <= 0f) return type;
        }
        return candidates.get(candidates.size() - 1);
    }

    private static void armNext(long now) {
        CelestialConfig c = config();
        float min = Math.max(0f, Math.min(c.getCelestialIntervalMinMinutes(), c.getCelestialIntervalMaxMinutes()));
        float max = Math.max(min, Math.max(c.getCelestialIntervalMinMinutes(), c.getCelestialIntervalMaxMinutes()));
        float minutes = min + ThreadLocalRandom.current().nextFloat() * (max - min);
        nextEventAtMillis = now + Math.max(1000L, (long) (minutes * 60_000f));
    }

    private static void announce(@Nonnull CelestialEventType type, @Nonnull String messageKey, @Nullable String titleKey) {
        boolean titles = titleKey != null && config().isCelestialAnnounceTitlesEnabled();
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player == null || !player.isValid()) continue;
            player.sendMessage(Text.of(messageKey).param("event", Text.of(type.nameKey())));
            if (titles) {
                EventTitleUtil.showEventTitleToPlayer(player, Text.of(type.nameKey()),
                        Text.of(titleKey), true);
            }
        }
    }

    // ------------------------------------------------------------------ effects

    private static boolean isRunning(@Nonnull String id) {
        Running r = running;
        return r != null && id.equals(r.type().id());
    }

    /** Spirit Tide: how much faster every Spirit Vein regenerates. */
    public static float veinRegenMultiplier() {
        return isRunning(SPIRIT_TIDE_ID) ? Math.max(0f, config().getSpiritTideVeinRegenMultiplier()) : 1f;
    }

    /** Starfall Convergence: how much likelier the enlightenment rolls land. */
    public static float enlightenmentChanceMultiplier() {
        return isRunning(STARFALL_CONVERGENCE_ID)
                ? Math.max(0f, config().getStarfallConvergenceEnlightenmentChanceMultiplier()) : 1f;
    }

    /** Blood Moon: the damage multiplier of an attacker walking {@code path}. */
    public static float pathCombatMultiplier(@Nullable CultivationPath path) {
        if (path == null || !isRunning(BLOOD_MOON_ID)) return 1f;
        CelestialConfig c = config();
        return switch (path) {
            case DEVIL -> 1f + c.getBloodMoonDevilDamageBonusPercent() / 100f;
            case RIGHTEOUS -> 1f - c.getBloodMoonRighteousDamagePenaltyPercent() / 100f;
            default -> 1f;
        };
    }

    /**
     * Meteor Shower: while it runs, a vein in one of the shower's fallen-meteor chunks (a fixed
     * share of chunks per shower) is raised to the configured tier and Qi; any raised vein met
     * outside a shower settles back to its resting values. Only touched when a caller reaches it.
     */
    public static void applyMeteorOverlay(@Nonnull SpiritVeinComponent vein, long chunkIndex, long worldSeed) {
        Running r = running;
        boolean shower = r != null && METEOR_SHOWER_ID.equals(r.type().id());
        if (shower && isMeteorSite(chunkIndex, worldSeed, r.startMillis())) {
            if (vein.getMeteorEventStartMillis() == r.startMillis()) return;
            vein.clearMeteorBoost();
            CelestialConfig c = config();
            vein.applyMeteorBoost(r.startMillis(), Math.max(vein.getTier(), c.getMeteorShowerVeinTier()),
                    Math.max(vein.getMaxQi(), c.getMeteorShowerVeinQi()));
        } else if (vein.isMeteorBoosted()) {
            vein.clearMeteorBoost();
        }
    }

    private static boolean isMeteorSite(long chunkIndex, long worldSeed, long showerStartMillis) {
        Random random = new Random(worldSeed ^ (chunkIndex * 0x9E3779B97F4A7C15L) ^ showerStartMillis);
        return random.nextFloat() * 100f < config().getMeteorShowerSiteDensityPercent();
    }
}
