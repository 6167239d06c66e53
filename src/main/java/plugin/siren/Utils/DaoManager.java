package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.temporal.ChronoField;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.DaoEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Refinement.RefinementMetadata;

/**
 * Shared rules for the Dao system.
 *
 * <p>Owns the authoritative operations on a {@link DaoComponent}: picking / switching a Mandate of
 * Heaven, passive affinity gain with Drift (conversion when another element eclipses the chosen
 * one), the Yin-Yang alignment and Yin-Yang Balance, and the {@link CultivationPath}. System
 * ticks and listeners are pure plumbing that just call into here.
 *
 * <p>Every player-facing message takes <b>lang keys + params</b> (no hard-coded strings) — ready for a
 * translation pack via {@link Text#of}.
 */
public final class DaoManager {

    private DaoManager() {}

    // ── Gates ───────────────────────────────────────────────────

    /** Whether the Dao system is on at all (master switch). */
    public static boolean isEnabled() {
        return Cultivation.getDaoConfig().get().isDaoEnabled();
    }

    /** Whether a cultivator has reached the realm at which the Dao system can be touched. */
    public static boolean isDaoUnlocked(@Nonnull CultivationComponent cultivation) {
        DaoConfig cfg = Cultivation.getDaoConfig().get();
        CultivationRealm unlock = CultivationRealm.fromName(cfg.getDaoUnlockRealm());
        return unlock == null || cultivation.getRealm().ordinal() >= unlock.ordinal();
    }

    /**
     * Whether {@code element} may be a player-chosen Dao root right now. The classic rings are
     * always selectable; the mutant roots need the mutant-roots config flag. {@link #choose}
     * enforces it.
     */
    public static boolean isRootSelectable(@Nonnull DaoElement element) {
        return element.isClassicRing() || Cultivation.getDaoConfig().get().isMutantRootsEnabled();
    }

    /**
     * Whether the endgame Yin-Yang systems (the 阴/阳 alignment + Yin-Yang Balance) are live for this
     * cultivator — the Dao system on <b>and</b> the player at/above the Yin-Yang unlock realm. When
     * {@code yinYangEndgameOnly} is off, the vanilla (always-on) behaviour applies. The lean and balance
     * effects read this gate, so a config flip / a realm change cleanly switches them on or off.
     */
    public static boolean isYinYangActive(@Nonnull CultivationComponent cultivation) {
        DaoConfig cfg = Cultivation.getDaoConfig().get();
        if (!cfg.isDaoEnabled()) return false;
        if (!cfg.isYinYangEndgameOnly()) return true; // vanilla: always on
        CultivationRealm unlock = CultivationRealm.fromName(cfg.getYinYangUnlockRealm());
        return unlock == null || cultivation.getRealm().ordinal() >= unlock.ordinal();
    }

    /** Current QI cost to switch Mandate of Heaven (grows with the cultivation Realm). */
    public static float getSwitchQiCost(@Nonnull CultivationComponent cultivation) {
        DaoConfig cfg = Cultivation.getDaoConfig().get();
        return (float) (cfg.getDaoSwitchBaseQiCost()
                * Math.pow(cfg.getDaoSwitchQiCostRealmMultiplier(), cultivation.getRealm().ordinal()));
    }

    // ── Choose / Switch Mandate of Heaven ───────────────────────

    /** Outcome of a {@link #choose} call — lets the UI / commands message precisely. */
    public enum ChooseResult {
        SUCCESS,
        DISABLED,
        REALM_TOO_LOW,
        SAME_ELEMENT,
        SWITCH_DISABLED,
        ON_COOLDOWN,
        NOT_ENOUGH_QI,
        /** A mutant root was picked while {@code mutantRootsEnabled} is off. */
        ROOT_DISABLED
    }

    /**
     * Choose (or switch to) a Mandate of Heaven. The first pick is free, with no cooldown. Switching
     * later costs QI and is subject to a cooldown, and raises the new element's affinity to at least the
     * strongest other element. Emits {@link DaoEvents.PreDaoElementChangeEvent} (cancellable, modifiable
     * cost) → {@link DaoEvents.DaoElementChangeEvent}.
     *
     * <p>{@code accessor} / {@code ref} identify the entity so an admin bypass (see {@link AdminBypass})
     * can waive the realm gate, the switch cooldown and the QI cost.
     *
     * Message-free: the caller (command / GUI) picks the lang key based on the result.
     */
    public static ChooseResult choose(@Nonnull ComponentAccessor<EntityStore> accessor,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nonnull DaoComponent dao,
                                      @Nonnull CultivationComponent cultivation,
                                      @Nonnull DaoElement element) {
        DaoConfig cfg = Cultivation.getDaoConfig().get();
        if (!cfg.isDaoEnabled()) return ChooseResult.DISABLED;
        // Mutant roots are gated behind a config flag — the classic rings are always open.
        if (!isRootSelectable(element)) return ChooseResult.ROOT_DISABLED;

        boolean admin = AdminBypass.isActive(accessor, ref);
        if (!admin && !isDaoUnlocked(cultivation)) return ChooseResult.REALM_TOO_LOW;
        if (dao.getChosenElement() == element) return ChooseResult.SAME_ELEMENT;

        DaoElement old = dao.getChosenElement();
        boolean isFirstPick = old == null;
        float cost = 0f;
        if (!isFirstPick) {
            if (!cfg.isDaoSwitchEnabled()) return ChooseResult.SWITCH_DISABLED;
            long cooldownMs = (long) (cfg.getDaoSwitchCooldownHours() * 3_600_000f);
            if (!admin && System.currentTimeMillis() - dao.getLastSwitchMillis() < cooldownMs) {
                return ChooseResult.ON_COOLDOWN;
            }
            cost = admin ? 0f : getSwitchQiCost(cultivation);
        }

        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        DaoEvents.PreDaoElementChangeEvent pre = new DaoEvents.PreDaoElementChangeEvent(
                ref, playerRef, dao, old, element, DaoEvents.ElementChangeReason.CHOSEN, cost);
        if (!DaoEvents.firePreDaoElementChange(pre)) return ChooseResult.SAME_ELEMENT;

        // An admin switch is free even if a listener raised the cost to charge it.
        cost = admin ? 0f : Math.max(0f, pre.qiCost());
        if (cost > 0f) {
            if (cultivation.getQi() < cost) return ChooseResult.NOT_ENOUGH_QI;
            cultivation.setQi(cultivation.getQi() - cost);
            CultivationManager.refreshHud(accessor, ref, cultivation);
        }

        dao.setChosenElement(pre.newElement());
        dao.setLastSwitchMillis(System.currentTimeMillis());
        dao.setDriftWarnedElement("");
        dao.addAffinity(pre.newElement(),
                Math.max(0f, strongestOtherAffinity(dao, pre.newElement()) - dao.getAffinity(pre.newElement())));

        DaoEvents.fireDaoElementChange(new DaoEvents.DaoElementChangeEvent(
                ref, playerRef, dao, old, pre.newElement(), DaoEvents.ElementChangeReason.CHOSEN, cost));
        return ChooseResult.SUCCESS;
    }

    // ── Affinity gain + Drift ───────────────────────────────────

    /** Highest affinity among all elements except {@code except} (used for switch / migration reset). */
    private static float strongestOtherAffinity(DaoComponent dao, DaoElement except) {
        float max = 0f;
        for (DaoElement e : DaoElement.values()) {
            if (e != except) max = Math.max(max, dao.getAffinity(e));
        }
        return max;
    }

    /**
     * Add passive Dao-affinity for {@code element}, scaled by the holder's affinity modifiers. Feeds
     * {@link #addAffinityAndDrift(DaoComponent, CultivationComponent, DaoElement, float, PlayerRef)}.
     */
    public static void addAffinityAndDrift(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> ref, @Nonnull DaoComponent dao,
                                           @Nonnull CultivationComponent cultivation,
                                           @Nonnull DaoElement element, float baseAmount,
                                           @Nullable PlayerRef playerRef) {
        addAffinityAndDrift(dao, cultivation, element,
                baseAmount * CultivationModifiers.daoAffinity(accessor, ref, element), playerRef);
    }

    /**
     * Add passive Dao-affinity for {@code element} and run the Drift check.
     *
     * <p>Emits {@link DaoEvents.PreDaoAffinityGainEvent} (cancellable / amount-modifiable) →
     * {@link DaoEvents.DaoAffinityGainEvent}, then, if Drift is enabled and the affinity beats the
     * chosen element by twice the drift margin, {@link DaoEvents.PreDaoElementChangeEvent} (REASON=DRIFT,
     * cancellable) → swap → {@link DaoEvents.DaoElementChangeEvent}. A lead of at least the margin warns
     * once per challenger instead.
     */
    public static void addAffinityAndDrift(@Nonnull DaoComponent dao,
                                           @Nonnull CultivationComponent cultivation,
                                           @Nonnull DaoElement element, float amount,
                                           @Nullable PlayerRef playerRef) {
        DaoConfig cfg = Cultivation.getDaoConfig().get();
        if (!cfg.isDaoEnabled() || amount <= 0f) return;

        // Modifiable event — listeners can boost / dampen this source, or veto the whole gain.
        DaoEvents.PreDaoAffinityGainEvent pre = new DaoEvents.PreDaoAffinityGainEvent(playerRef, dao, element, amount);
        if (!DaoEvents.firePreDaoAffinityGain(pre)) return;
        amount = pre.amount();
        if (amount <= 0f) return;

        dao.addAffinity(element, amount);
        DaoEvents.fireDaoAffinityGain(new DaoEvents.DaoAffinityGainEvent(playerRef, dao, element, amount));

        if (!cfg.isDaoDriftEnabled()) return;

        DaoElement chosen = dao.getChosenElement();
        if (chosen == null || chosen == element) return;
        // A root that is not currently selectable must not Drift the player onto it.
        if (!isRootSelectable(element)) return;

        float lead = dao.getAffinity(element) - dao.getAffinity(chosen);
        float margin = Math.max(1f, cfg.getDaoDriftMargin());

        if (lead >= margin * 2f) {
            // Drift — strongly overtook the chosen path. Goes through the cancellable Pre event but never
            // charges QI.
            DaoEvents.PreDaoElementChangeEvent driftPre = new DaoEvents.PreDaoElementChangeEvent(
                    null, playerRef, dao, chosen, element, DaoEvents.ElementChangeReason.DRIFT, 0f);
            if (!DaoEvents.firePreDaoElementChange(driftPre)) return;

            dao.setChosenElement(driftPre.newElement());
            dao.setDriftWarnedElement("");
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.driftConverted")
                        .param("element", Text.of(driftPre.newElement().getTranslationKey())));
            }
            DaoEvents.fireDaoElementChange(new DaoEvents.DaoElementChangeEvent(
                    null, playerRef, dao, chosen, driftPre.newElement(), DaoEvents.ElementChangeReason.DRIFT, 0f));
        } else if (lead >= margin && !dao.getDriftWarnedElement().equals(element.name())) {
            // Warning band — warn once per challenger, then let the player decide.
            dao.setDriftWarnedElement(element.name());
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.driftWarning")
                        .param("oldElement", Text.of(chosen.getTranslationKey()))
                        .param("newElement", Text.of(element.getTranslationKey())));
            }
            DaoEvents.fireDaoDriftWarning(new DaoEvents.DaoDriftWarningEvent(playerRef, dao, chosen, element));
        }
    }

    // ── Yin-Yang alignment ──────────────────────────────────────

    /**
     * Record an alignment shift (an alignment-shifting deed landed), scaled by the holder's alignment
     * modifiers. Feeds the core {@link #shiftAlignment(DaoComponent, float, boolean, float)}.
     */
    public static void shiftAlignment(@Nonnull ComponentAccessor<EntityStore> accessor,
                                      @Nonnull Ref<EntityStore> ref, @Nonnull DaoComponent dao, float amount,
                                      boolean towardYin, float raceYinBiasPercent) {
        shiftAlignment(dao, amount * CultivationModifiers.alignmentShift(accessor, ref, towardYin),
                towardYin, raceYinBiasPercent);
    }

    /**
     * Record an alignment shift (an alignment-shifting deed landed), accumulating yin and/or yang
     * <i>gained</i> in the direction of the deed. Emits {@link DaoEvents.PreAlignmentShiftEvent}
     * (cancellable / amount-modifiable) → {@link DaoEvents.AlignmentShiftEvent}.
     *
     * <p><b>Innate disposition</b> is applied here as a tilt to <em>which</em> accumulator a deed
     * feeds.
     */
    public static void shiftAlignment(@Nonnull DaoComponent dao, float amount, boolean towardYin,
                                      float raceYinBiasPercent) {
        if (amount <= 0f) return;
        DaoEvents.PreAlignmentShiftEvent pre = new DaoEvents.PreAlignmentShiftEvent(dao, amount, towardYin);
        if (!DaoEvents.firePreAlignmentShift(pre)) return;
        amount = pre.amount();
        if (amount <= 0f) return;

        // Tilt only the destination. shiftYin -20 => a fixed 20% of every yin-shift goes to yang;
        // shiftYin +20 => a fixed 20% of every yang-shift goes to yin. Flat percentage, never random.
        float bias = raceYinBiasPercent / 100f;
        float intoYin;
        float intoYang;
        if (towardYin) {
            intoYang = bias < 0f ? amount * Math.min(1f, -bias) : 0f;
            intoYin = amount - intoYang;
        } else {
            intoYin = bias > 0f ? amount * Math.min(1f, bias) : 0f;
            intoYang = amount - intoYin;
        }

        if (intoYin > 0f) dao.addYin(intoYin);
        if (intoYang > 0f) dao.addYang(intoYang);

        DaoEvents.fireAlignmentShift(new DaoEvents.AlignmentShiftEvent(dao, intoYin, intoYang));
    }

    // ── Yin-Yang Balance ────────────────────────────────────────

    /**
     * Current cultivation-QI multiplier from Yin-Yang Balance: {@code 1.0} when off or leaning hard,
     * up to {@code 1 + balanceBonusPercent%} when perfectly balanced. Smooth — triangular around 50/50.
     *
     * <p><b>Endgame-only:</b> when the Yin-Yang system isn't live for this cultivator the bonus is 0
     * (multiplier 1.0) — see {@link #isYinYangActive(CultivationComponent)}.
     */
    public static float getBalanceQiMultiplier(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation) {
        return 1f + getBalanceBonusFraction(dao, cultivation)
                * (Cultivation.getDaoConfig().get().getBalanceBonusPercent() / 100f);
    }

    /**
     * The Yin-Yang Balance bonus as a 0-1 factor (before the balance-bonus % is applied).
     * {@code 0} when off or outside the balance window; {@code 1} when perfectly balanced.
     */
    public static float getBalanceBonusFraction(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation) {
        if (!isYinYangActive(cultivation)) return 0f;
        DaoConfig cfg = Cultivation.getDaoConfig().get();
        float window = Math.max(0.01f, cfg.getBalanceWindowPercent());
        float distance = Math.abs(dao.getYinPercent() - 50f);
        // 0 past the window, 1 at exact balance; triangular falloff between.
        return Math.max(0f, 1f - distance / window);
    }

    // ── Lean fractions & path ───────────────────────────────────

    /**
     * Lean toward Yin: 0 below the lean threshold, rising to 1 at full purity. Zero whenever the
     * Yin-Yang system isn't live (see {@link #isYinYangActive(CultivationComponent)}).
     */
    public static float getYinLeanFraction(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation) {
        return getLeanFraction(dao.getYinPercent(), cultivation);
    }

    /** Lean toward Yang: 0 below the lean threshold (symmetric to yin), rising to 1. */
    public static float getYangLeanFraction(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation) {
        return getLeanFraction(100f - dao.getYinPercent(), cultivation);
    }

    /**
     * The cultivator's {@link CultivationPath}, derived from Yin-Yang lean. A clear yin lean is the
     * devil path, a clear yang lean the righteous path, and everyone else walks the neutral
     * {@link CultivationPath#UNALIGNED} road. Returns UNALIGNED when the path system is off
     * <em>or</em> the Yin-Yang system isn't live (see {@link #isYinYangActive(CultivationComponent)}).
     *
     * <p>Not announced here — call {@link #refreshPath(DaoComponent, CultivationComponent, PlayerRef)}
     * to track and announce the crossing.
     */
    public static CultivationPath getPath(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation) {
        DaoConfig cfg = Cultivation.getDaoConfig().get();
        if (!cfg.isPathEnabled() || !isYinYangActive(cultivation)) return CultivationPath.UNALIGNED;

        float threshold = cfg.getPathLeanFractionThreshold();
        float yinLean = getYinLeanFraction(dao, cultivation);
        float yangLean = getYangLeanFraction(dao, cultivation);
        if (yinLean >= threshold && yinLean >= yangLean) return CultivationPath.DEVIL;
        if (yangLean >= threshold) return CultivationPath.RIGHTEOUS;
        return CultivationPath.UNALIGNED;
    }

    /**
     * Track the cultivator's {@link CultivationPath} and announce a crossing. Compares against
     * {@link DaoComponent#getAnnouncedPath()}; a change fires the cancellable
     * {@link DaoEvents.PrePathChangeEvent}, then the message and {@link DaoEvents.PathChangeEvent}.
     * Does nothing when the path system is off.
     */
    public static void refreshPath(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation,
                                   @Nullable PlayerRef playerRef) {
        DaoConfig cfg = Cultivation.getDaoConfig().get();
        if (!cfg.isPathEnabled()) return;

        CultivationPath path = getPath(dao, cultivation);
        if (path.name().equals(dao.getAnnouncedPath())) return;

        CultivationPath old = CultivationPath.UNALIGNED;
        for (CultivationPath p : CultivationPath.values()) {
            if (p.name().equals(dao.getAnnouncedPath())) { old = p; break; }
        }

        DaoEvents.PrePathChangeEvent pre = new DaoEvents.PrePathChangeEvent(playerRef, dao, old, path);
        if (!DaoEvents.firePrePathChange(pre)) return;

        dao.setAnnouncedPath(path.name());
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.pathChanged")
                    .param("path", Text.of(path.getTranslationKey())));
        }
        DaoEvents.firePathChange(new DaoEvents.PathChangeEvent(playerRef, dao, old, path));
    }

    /** Shared lean-fraction math: 0 below the threshold, ramping to 1 at 100% of that side. 0 off. */
    private static float getLeanFraction(float sharePercent, CultivationComponent cultivation) {
        if (!isYinYangActive(cultivation)) return 0f;
        DaoConfig cfg = Cultivation.getDaoConfig().get();
        // Clamp to [51, 99]: a degenerate threshold (>=100) would otherwise break the ramp below.
        float threshold = Math.min(99f, Math.max(51f, cfg.getLeanThresholdPercent()));
        if (sharePercent < threshold) return 0f;
        return Math.min(1f, (sharePercent - threshold) / (100f - threshold));
    }

    // ── Day / Night ─────────────────────────────────────────────

    /**
     * Whether it is currently night in the world (sunset → sunrise). Reads the live
     * {@link WorldTimeResource}. Returns {@code false} if the resource isn't available.
     */
    public static boolean isNight(@Nonnull ComponentAccessor<EntityStore> accessor) {
        WorldTimeResource time = accessor.getResource(WorldTimeResource.getResourceType());
        if (time == null) return false;
        int secondsOfDay = time.getGameDateTime().get(ChronoField.SECOND_OF_DAY);
        // Daytime spans [SUNRISE_SECONDS, SUNRISE_SECONDS + DAYTIME_SECONDS); night is its complement.
        return secondsOfDay < WorldTimeResource.SUNRISE_SECONDS
                || secondsOfDay >= WorldTimeResource.SUNRISE_SECONDS + WorldTimeResource.DAYTIME_SECONDS;
    }

    // ── Weather & terrain Qi factors ────────────────────────────

    /**
     * The Dao element a live weather id maps to, or {@code null} when the weather is neutral (no Dao
     * side). Resolved by case-insensitive substring match against {@code weatherElementKeywords}
     * ({@code keyword:Element} pairs, comma-separated). A weather with no matching keyword returns
     * {@code null}.
     */
    @Nullable
    public static DaoElement elementForWeather(@Nullable String weatherId) {
        if (weatherId == null || weatherId.isBlank()) return null;
        String keywords = Cultivation.getDaoConfig().get().getWeatherElementKeywords();
        if (keywords == null || keywords.isBlank()) return null;
        String haystack = weatherId.toLowerCase();
        for (String pair : keywords.split(",")) {
            int colon = pair.indexOf(':');
            if (colon <= 0) continue;
            String needle = pair.substring(0, colon).trim().toLowerCase();
            if (!needle.isEmpty() && haystack.contains(needle)) {
                DaoElement element = DaoElement.fromName(pair.substring(colon + 1));
                if (element != null) return element;
            }
        }
        return null;
    }

    /**
     * The Dao element a terrain biome name maps to, or {@code null} when it has no Dao side. Resolved by
     * case-insensitive substring match against {@code terrainElementKeywords}
     * ({@code keyword:Element} pairs, comma-separated).
     */
    @Nullable
    public static DaoElement elementForTerrain(@Nullable String biomeName) {
        if (biomeName == null || biomeName.isBlank()) return null;
        String keywords = Cultivation.getDaoConfig().get().getTerrainElementKeywords();
        if (keywords == null || keywords.isBlank()) return null;
        String haystack = biomeName.toLowerCase();
        for (String pair : keywords.split(",")) {
            int colon = pair.indexOf(':');
            if (colon <= 0) continue;
            String needle = pair.substring(0, colon).trim().toLowerCase();
            if (!needle.isEmpty() && haystack.contains(needle)) {
                DaoElement element = DaoElement.fromName(pair.substring(colon + 1));
                if (element != null) return element;
            }
        }
        return null;
    }

    /**
     * Cultivation-speed multiplier for a terrain biome. Neutral terrain is 1.0; a chosen element matching
     * the biome's element gets the matched multiplier, every other element the ambient multiplier. Returns
     * 1.0 when terrain Dao or Dao is off, or the biome has no element.
     */
    public static float getTerrainQiMultiplier(@Nullable String biomeName, @Nonnull DaoComponent dao) {
        DaoConfig cfg = Cultivation.getDaoConfig().get();
        if (!cfg.isDaoEnabled() || !cfg.isTerrainDaoEnabled()) return 1f;
        DaoElement biome = elementForTerrain(biomeName);
        if (biome == null) return 1f;
        return biome == dao.getChosenElement()
                ? cfg.getTerrainMatchedMultiplier()
                : cfg.getTerrainAmbientMultiplier();
    }

    /**
     * Cultivation-speed multiplier for a live weather id. Returns 1.0 when weather Qi or Dao is off, or
     * the weather is neutral. Otherwise a chosen element matching the weather's element gets the matched
     * multiplier, every other element the ambient multiplier.
     */
    public static float getWeatherQiMultiplier(@Nullable String weatherId, @Nonnull DaoComponent dao) {
        DaoConfig cfg = Cultivation.getDaoConfig().get();
        if (!cfg.isDaoEnabled() || !cfg.isWeatherQiEnabled()) return 1f;
        DaoElement weather = elementForWeather(weatherId);
        if (weather == null) return 1f;
        return weather == dao.getChosenElement()
                ? cfg.getWeatherMatchedMultiplier()
                : cfg.getWeatherAmbientMultiplier();
    }

    // ── Karma (业力) ─────────────────────────────────────────────

    /** Whether the karma system is live (Dao on + karma enabled). */
    @Nonnull
    public static boolean isKarmaEnabled() {
        return isEnabled() && Cultivation.getDaoConfig().get().isKarmaEnabled();
    }

    /**
     * Accrue karma from a player kill: {@code karmaPerPlayerKill} for a genuine kill,
     * {@code karmaPerFarmedKill} when {@code farmed}. The Devil path multiplies it. Decays first.
     * Capped at {@code karmaMax}.
     */
    public static void addKillKarma(@Nonnull DaoComponent dao, @Nonnull CultivationComponent cultivation,
                                    boolean farmed, @Nullable PlayerRef playerRef) {
        if (!isKarmaEnabled()) return;
        DaoConfig cfg = Cultivation.getDaoConfig().get();
        decayKarma(dao);

        float amount = farmed ? cfg.getKarmaPerFarmedKill() : cfg.getKarmaPerPlayerKill();
        if (getPath(dao, cultivation) == CultivationPath.DEVIL) amount *= cfg.getKarmaDevilMultiplier();

        DaoEvents.PreKarmaGainEvent pre = new DaoEvents.PreKarmaGainEvent(playerRef, dao, amount, farmed);
        if (!DaoEvents.firePreKarmaGain(pre)) return;
        amount = pre.amount();
        if (amount <= 0f) return;

        float before = dao.getKarma();
        dao.addKarma(amount);
        dao.setKarma(Math.min(dao.getKarma(), cfg.getKarmaMax()));
        if (playerRef != null && playerRef.isValid()
                && bandOf(before, cfg) != bandOf(dao.getKarma(), cfg)) {
            playerRef.sendMessage(Text.of("server.cultivation.karma.playerMsg.gathering")
                    .param("karma", String.valueOf(Math.round(dao.getKarma()))));
        }
        DaoEvents.fireKarmaGain(new DaoEvents.KarmaGainEvent(playerRef, dao, dao.getKarma() - before,
                dao.getKarma(), farmed));
    }

    /**
     * Bleed the stored karma down over the time elapsed since the last decay, at a flat per-hour rate.
     * Lazy — applied when called rather than by a global pass across all players.
     */
    public static void decayKarma(@Nonnull DaoComponent dao) {
        if (!isKarmaEnabled()) return;
        long now = System.currentTimeMillis();
        long last = dao.getKarmaDecayedMillis();
        dao.setKarmaDecayedMillis(now);
        if (last <= 0L || dao.getKarma() <= 0f) return;
        float hours = (now - last) / 3_600_000f;
        if (hours <= 0f) return;
        float before = dao.getKarma();
        dao.addKarma(-hours * Cultivation.getDaoConfig().get().getKarmaDecayPerHour());
        DaoEvents.fireKarmaCleared(new DaoEvents.KarmaClearedEvent(dao, before - dao.getKarma(),
                dao.getKarma(), false));
    }

    /** The karma level as a 0-1 fraction of {@code karmaMax}. 0 when disabled. */
    public static float getKarmaFraction(@Nonnull DaoComponent dao) {
        if (!isKarmaEnabled()) return 0f;
        float max = Cultivation.getDaoConfig().get().getKarmaMax();
        if (max <= 0f) return 0f;
        return Math.min(1f, Math.max(0f, dao.getKarma() / max));
    }

    /**
     * A tribulation was survived: clear a fixed amount of karma
     * ({@code karmaClearedPerTribulationSurvived}) at once.
     */
    public static void clearKarmaForTribulation(@Nonnull DaoComponent dao) {
        if (!isKarmaEnabled()) return;
        float before = dao.getKarma();
        dao.addKarma(-Cultivation.getDaoConfig().get().getKarmaClearedPerTribulationSurvived());
        DaoEvents.fireKarmaCleared(new DaoEvents.KarmaClearedEvent(dao, before - dao.getKarma(),
                dao.getKarma(), true));
    }

    /** The coarse karma band (0 clean … 4 at max) — what the "is the world gathering" warning keys on. */
    private static int bandOf(float karma, DaoConfig cfg) {
        float max = cfg.getKarmaMax();
        return max <= 0f ? 0 : (int) (Math.min(karma, max) / max * 4f);
    }

    // ── Element resolution ──────────────────────────────────────

    /**
     * Everything about an attacker's element, resolved once.
     *
     * @param element       the effective element — {@code chosen} when set, else the weapon's element; may be null
     * @param chosen        the player's declared Mandate of Heaven, or null if they never declared
     * @param weaponElement the element the held item carries, or null
     * @param weaponTier    the held item's refinement tier
     */
    public record CombatElement(@Nullable DaoElement element, @Nullable DaoElement chosen,
                                @Nullable DaoElement weaponElement, int weaponTier) {
        public boolean isEmpty() {
            return element == null;
        }
    }

    /**
     * Resolve the held item once and split it into the effective (chosen-first) element, the raw
     * declared choice, and the item's element + tier.
     */
    @Nonnull
    public static CombatElement resolveCombatElement(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                     @Nonnull Ref<EntityStore> attackerRef) {
        LifeBoundManager.HeldItemLocation held = RefinementManager.isEnabled()
                ? LifeBoundManager.locateHeldItem(accessor, attackerRef) : null;
        RefinementMetadata meta = held == null ? null : RefinementManager.readMetadata(held.stack());
        DaoElement weaponElement = RefinementManager.elementOf(meta);
        int weaponTier = RefinementManager.tierOf(meta);

        DaoComponent dao = accessor.getComponent(attackerRef, DaoComponent.getComponentType());
        DaoElement chosen = dao == null ? null : dao.getChosenElement();
        // The declared Root takes precedence over the held weapon's element.
        return new CombatElement(chosen != null ? chosen : weaponElement, chosen, weaponElement, weaponTier);
    }

    // ── Component access ────────────────────────────────────────

    /** Get-or-create the {@link DaoComponent} for an entity. */
    @Nonnull
    public static DaoComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> ref) {
        DaoComponent dao = accessor.getComponent(ref, DaoComponent.getComponentType());
        if (dao == null) {
            dao = new DaoComponent();
            accessor.putComponent(ref, DaoComponent.getComponentType(), dao);
        }
        return dao;
    }

    // ── Mutant root migration ───────────────────────────────────

    /**
     * Re-home a player whose chosen mutant root is no longer selectable because mutant roots are
     * disabled. The mutant root maps to its classic fallback via {@link DaoElement#mutantFallback()};
     * when they chose a <em>classic</em> root or none at all, only the migration flag is set.
     *
     * <p>Charges no QI and fires no cancellable Pre event. A lang line tells the player, and a plain
     * {@code DaoElementChangeEvent} is fired with reason {@link DaoEvents.ElementChangeReason#DRIFT} so
     * listeners see the change. Idempotent: the {@code mutantRootMigrated} flag guards it. Does nothing
     * while mutant roots are enabled.
     *
     * @param store     the entity store
     * @param ref       entity ref
     * @param dao       the player's Dao component, or {@code null} if absent (no-op)
     * @param playerRef the player, for the translated notice
     */
    public static void migrateMutantRoot(@Nonnull Store<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nullable DaoComponent dao,
                                         @Nullable PlayerRef playerRef) {
        if (dao == null || dao.isMutantRootMigrated()) return;
        DaoConfig cfg = Cultivation.getDaoConfig().get();
        if (cfg.isMutantRootsEnabled()) return;

        DaoElement chosen = dao.getChosenElement();
        if (chosen == null) {
            dao.setMutantRootMigrated(true); // nothing chosen — just mark the migration handled
            return;
        }
        if (chosen.isClassicRing()) {
            dao.setMutantRootMigrated(true); // already a classic root — no change needed
            return;
        }

        DaoElement fallback = chosen.mutantFallback();
        dao.setChosenElement(fallback);
        dao.setDriftWarnedElement("");
        dao.setMutantRootMigrated(true);
        // Raise the fallback's affinity to at least the strongest other element, same as a switch.
        dao.addAffinity(fallback, Math.max(0f, strongestOtherAffinity(dao, fallback) - dao.getAffinity(fallback)));

        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.mutantRootMigrated")
                    .param("old", Text.of(chosen.getTranslationKey()))
                    .param("new", Text.of(fallback.getTranslationKey())));
        }
        DaoEvents.fireDaoElementChange(new DaoEvents.DaoElementChangeEvent(
                null, playerRef, dao, chosen, fallback, DaoEvents.ElementChangeReason.DRIFT, 0f));
    }
}
