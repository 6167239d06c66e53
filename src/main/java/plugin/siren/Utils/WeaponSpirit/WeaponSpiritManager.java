package plugin.siren.Utils.WeaponSpirit;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.WeaponSpiritEvents;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundMetadata;
import plugin.siren.Utils.Refinement.RefinementManager;

/**
 * Pure decision logic for the Weapon Spirit system.
 * Stateless: every operation takes the weapon {@link ItemStack} and returns the
 * stack with updated metadata; callers persist it. Absent metadata = mortal
 * steel, untouched.
 */
public final class WeaponSpiritManager {

    private WeaponSpiritManager() {}

    /* =========================================================================
     * READ OPERATIONS (safe on null / empty)
     * ========================================================================= */

    /** The weapon's Spirit metadata, or null if the weapon is mortal steel. */
    @Nullable
    public static WeaponSpiritMetadata readMetadata(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        return stack.getFromMetadataOrNull(WeaponSpiritMetadata.KEYED_CODEC);
    }

    public static boolean isAwakened(@Nullable ItemStack stack) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        return meta != null && meta.isAwakened();
    }

    /** The spirit's level; 0 when the weapon has no Spirit metadata. */
    public static int getLevel(@Nullable ItemStack stack) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        return meta == null ? 0 : meta.getLevel();
    }

    /** Eligible kills banked toward awakening; frozen once awakened. */
    public static int getKills(@Nullable ItemStack stack) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        return meta == null ? 0 : meta.getKills();
    }

    /** Whether the weapon meets the configured awakening Refinement tier. Ungated by config enable. */
    public static boolean meetsRefinementBar(@Nullable ItemStack stack, @Nonnull WeaponSpiritConfig config) {
        return RefinementManager.getTier(stack) >= config.getWeaponSpiritAwakenRequiredRefinementTier();
    }

    /** Whether the holder is the weapon's life-bound owner (by UUID). */
    public static boolean isOwner(@Nullable ItemStack stack, @Nonnull PlayerRef player) {
        LifeBoundMetadata lifeBound = LifeBoundManager.readMetadata(stack);
        return lifeBound != null && player.getUuid().equals(lifeBound.getOwner());
    }

    /**
     * XP required to reach the level-up out of {@code level}, from the configured
     * curve: {@code base * growth^(max(0, level-1))}.
     */
    public static float getXpRequiredForNext(int level, @Nonnull WeaponSpiritConfig config) {
        return (float) (config.getWeaponSpiritBaseXpRequirement() *
                Math.pow(config.getWeaponSpiritXpGrowthRate(), Math.max(0, level - 1)));
    }

    /** Whether the nurture ritual is still on cooldown. */
    public static boolean isNurtureOnCooldown(@Nullable ItemStack stack,
                                              @Nonnull WeaponSpiritConfig config) {
        return getNurtureCooldownRemainingSeconds(stack, config) > 0f;
    }

    /** Seconds left on the nurture cooldown, or 0 when it's ready. */
    public static float getNurtureCooldownRemainingSeconds(@Nullable ItemStack stack,
                                                           @Nonnull WeaponSpiritConfig config) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        if (meta == null) return 0f;
        long cooldownMs = (long) (config.getWeaponSpiritNurtureCooldownSeconds() * 1000f);
        long remaining = (meta.getLastNurtureMillis() + cooldownMs) - System.currentTimeMillis();
        return remaining <= 0 ? 0f : remaining / 1000f;
    }

    /** The technique id bonded to the weapon, or null when none is bonded. */
    @Nullable
    public static String getBondedTechniqueId(@Nullable ItemStack stack) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        if (meta == null || meta.getBondedArt().isBlank()) return null;
        return meta.getBondedArt();
    }

    /* =========================================================================
     * WRITE OPERATIONS — KILL TRACKING
     *
     * Only increments kills for eligible kills: weapon not yet awakened,
     * attacker is the owner, and (for the first kill) the weapon meets the
     * Refinement bar.
     * ========================================================================= */

    /**
     * Records one eligible kill. Returns the (possibly updated) stack. Counts no
     * kills once the weapon is awakened, for non-owner kills, or for a weapon
     * without Spirit metadata below the Refinement bar. If the threshold is
     * reached (and refinement is sufficient), fires the awakening event and
     * plays the first-stirring voice.
     */
    @Nonnull
    public static ItemStack recordKill(@Nonnull ItemStack stack,
                                       @Nonnull PlayerRef attacker,
                                       @Nonnull WeaponSpiritConfig config) {
        if (!config.isWeaponSpiritEnabled()) return stack;

        LifeBoundMetadata lifeBound = LifeBoundManager.readMetadata(stack);
        if (lifeBound == null || lifeBound.getOwner() == null) return stack;
        if (!attacker.getUuid().equals(lifeBound.getOwner())) return stack;

        WeaponSpiritMetadata meta = readMetadata(stack);
        if (meta == null) {
            if (!meetsRefinementBar(stack, config)) return stack;
            meta = new WeaponSpiritMetadata();
            meta.setKills(1);
            return writeMetadata(stack, meta);
        }
        if (meta.isAwakened()) return stack;

        meta.setKills(meta.getKills() + 1);

        if (meta.getKills() >= config.getWeaponSpiritAwakenRequiredKills()
                && meetsRefinementBar(stack, config)) {
            WeaponSpiritEvents.PreWeaponSpiritAwakenEvent preEvent =
                    new WeaponSpiritEvents.PreWeaponSpiritAwakenEvent(attacker, stack, meta.getKills());
            if (!WeaponSpiritEvents.firePreWeaponSpiritAwaken(preEvent)) {
                return writeMetadata(stack, meta);
            }
            meta.setAwakened(true);
            meta.setLevel(1);
            ItemStack awakened = writeMetadata(stack, meta);
            WeaponSpiritVoice.firstStirring(attacker, config);
            WeaponSpiritEvents.fireWeaponSpiritAwaken(
                    new WeaponSpiritEvents.WeaponSpiritAwakenEvent(attacker, awakened, meta.getKills()));
            return awakened;
        }

        return writeMetadata(stack, meta);
    }

    /* =========================================================================
     * WRITE OPERATIONS — NURTURE
     * ========================================================================= */

    /**
     * Performs one nurture ritual: pours up to {@code maxQiPerUse} of player Qi
     * into the weapon's XP pool, levels it up while the next threshold is met,
     * bonds the weapon's art at maturity, and starts the cooldown.
     *
     * <p>Refuses outright (returns the stack unchanged) when disabled, not the
     * owner's, not awakened, already at max level, on cooldown, or offering no
     * usable Qi. A cancellable
     * {@link WeaponSpiritEvents.PreWeaponSpiritNurtureEvent} can veto or zero the
     * offer, which yields the same no-op.
     *
     * @param qiOffered requested Qi (capped server-side at {@code maxQiPerUse})
     */
    @Nonnull
    public static ItemStack nurture(@Nonnull ItemStack stack,
                                    @Nonnull PlayerRef owner,
                                    float qiOffered,
                                    @Nonnull WeaponSpiritConfig config) {
        if (!config.isWeaponSpiritEnabled()) return stack;
        if (!Float.isFinite(qiOffered) || qiOffered <= 0f) return stack;
        if (!isOwner(stack, owner)) return stack;

        WeaponSpiritMetadata meta = readMetadata(stack);
        if (meta == null || !meta.isAwakened()) return stack;
        if (meta.getLevel() >= config.getWeaponSpiritMaxLevel()) return stack;
        if (isNurtureOnCooldown(stack, config)) return stack;

        float cappedQi = Math.min(qiOffered, config.getWeaponSpiritNurtureMaxQiPerUse());

        WeaponSpiritEvents.PreWeaponSpiritNurtureEvent preEvent =
                new WeaponSpiritEvents.PreWeaponSpiritNurtureEvent(owner, stack, cappedQi);
        if (!WeaponSpiritEvents.firePreWeaponSpiritNurture(preEvent)) {
            return stack; // vetoed before anything was consumed
        }
        cappedQi = Math.max(0, preEvent.qiToConvert());
        if (!Float.isFinite(cappedQi) || cappedQi <= 0f) return stack;

        // Convert offered Qi → XP.
        float xpGained = cappedQi * config.getWeaponSpiritNurtureQiToXpRate();
        meta.addXp(xpGained);
        meta.addNurtureTotal(cappedQi);
        meta.setLastNurtureMillis(System.currentTimeMillis());

        // Level up while the XP threshold is met (future-proof against big gains).
        boolean leveledUp = false;
        boolean reachedMaturity = false;
        while (meta.getLevel() < config.getWeaponSpiritMaxLevel()) {
            float required = getXpRequiredForNext(meta.getLevel(), config);
            if (meta.getXp() < required) break;
            WeaponSpiritEvents.PreWeaponSpiritLevelUpEvent levelEvent =
                    new WeaponSpiritEvents.PreWeaponSpiritLevelUpEvent(
                            owner, stack, meta.getLevel(), meta.getLevel() + 1);
            if (!WeaponSpiritEvents.firePreWeaponSpiritLevelUp(levelEvent)) break;
            meta.setXp(meta.getXp() - required);
            meta.setLevel(meta.getLevel() + 1);
            leveledUp = true;
            if (meta.getLevel() >= config.getWeaponSpiritMaxLevel()) reachedMaturity = true;
        }

        // XP is cleared at maturity, never banked past it.
        if (meta.getLevel() >= config.getWeaponSpiritMaxLevel()) {
            meta.setXp(0f);
            if (meta.getBondedArt().isBlank()) {
                String resolved = resolveBondedArt(config);
                if (resolved != null) meta.setBondedArt(resolved);
            }
        }

        ItemStack updated = writeMetadata(stack, meta);

        // Voice + events fire after the metadata is written.
        if (leveledUp) {
            if (reachedMaturity) {
                WeaponSpiritVoice.maturity(owner, config);
                WeaponSpiritVoice.bondedArt(owner, Technique.fromId(meta.getBondedArt()), config);
            } else {
                WeaponSpiritVoice.levelUp(owner, meta.getLevel(), config);
            }
            WeaponSpiritEvents.fireWeaponSpiritLevelUp(
                    new WeaponSpiritEvents.WeaponSpiritLevelUpEvent(
                            owner, updated, meta.getLevel(), reachedMaturity));
        }
        WeaponSpiritEvents.fireWeaponSpiritNurture(
                new WeaponSpiritEvents.WeaponSpiritNurtureEvent(
                        owner, updated, cappedQi, xpGained));
        return updated;
    }

    /** The configured bonded art, validated against the registry; null when unset/invalid. */
    @Nullable
    private static String resolveBondedArt(@Nonnull WeaponSpiritConfig config) {
        String id = config.getWeaponSpiritBondedTechniqueId();
        if (id.isBlank()) return null;
        return Technique.fromId(id) != null ? id : null;
    }

    /* =========================================================================
     * WRITE OPERATIONS — NEAR-DEATH ALERT
     *
     * Rate-limited by configured cooldown to prevent spam every tick.
     * ========================================================================= */

    /**
     * Plays the near-death voice when the owner's health is below the configured
     * threshold and the throttled cooldown has elapsed.
     */
    @Nonnull
    public static ItemStack announceNearDeathIfDue(@Nonnull ItemStack stack,
                                                   @Nonnull PlayerRef owner,
                                                   float healthPercent,
                                                   @Nonnull WeaponSpiritConfig config) {
        if (!config.isWeaponSpiritEnabled()) return stack;
        if (healthPercent >= config.getWeaponSpiritNearDeathHealthPercent()) return stack;
        if (!isOwner(stack, owner)) return stack;

        WeaponSpiritMetadata meta = readMetadata(stack);
        if (meta == null || !meta.isAwakened()) return stack;

        long cooldownMs = (long) (config.getWeaponSpiritNearDeathAnnounceCooldownSeconds() * 1000f);
        long now = System.currentTimeMillis();
        if (now - meta.getLastNearDeathMillis() < cooldownMs) return stack;

        meta.setLastNearDeathMillis(now);
        ItemStack updated = writeMetadata(stack, meta);
        WeaponSpiritVoice.nearDeath(owner, config);
        return updated;
    }

    /* =========================================================================
     * INTERNAL
     * ========================================================================= */

    @Nonnull
    private static ItemStack writeMetadata(@Nonnull ItemStack stack, @Nullable WeaponSpiritMetadata meta) {
        return stack.withMetadata("WeaponSpirit", WeaponSpiritMetadata.CODEC, meta);
    }
}
