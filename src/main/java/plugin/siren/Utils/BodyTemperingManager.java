package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemArmor;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.ResistanceModifier;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.BodyTemperingEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.Utils.Config.BodyTemperingConfig;

/**
 * Numeric core of Body Tempering.
 *
 * <p>This class owns the XP curve, the XP-from-damage rule (efficiency interpolated by how well the
 * body is armored), the armor protection score, and the ladder-scaled damage reduction. It never
 * mutates entity damage itself.
 *
 * <p>Configuration is read fresh from {@link Cultivation#getBodyTemperingConfig()} on every call, so
 * a reload takes effect immediately; only the parsed family/cause lists are cached, keyed by their
 * config string.
 */
public final class BodyTemperingManager {

    private BodyTemperingManager() {}

    private static BodyTemperingConfig config() {
        return Cultivation.getBodyTemperingConfig().get();
    }

    /** True when the Body Tempering system is globally enabled. */
    public static boolean isEnabled() {
        return config().isBodyTemperingEnabled();
    }

    /** The maximum tempering level. */
    public static int getMaxLevel() {
        return config().getMaxLevel();
    }

    // ==================== Level progression ====================

    /** XP required to advance from {@code currentLevel} to {@code currentLevel + 1}; {@link Float#MAX_VALUE} once capped. */
    public static float getXpRequiredForNext(int currentLevel) {
        // At the cap the huge requirement keeps the level-up loop from ever passing.
        if (currentLevel >= getMaxLevel()) return Float.MAX_VALUE;
        BodyTemperingConfig c = config();
        // Level 0 and level 1 both pay the base cost. For example, base 100 and growth 1.5 need
        // 100 XP for 1→2 and 100 × 1.5² = 225 for 3→4.
        return c.getBaseXpRequirement() * (float) Math.pow(c.getXpGrowthRate(), Math.max(0, currentLevel - 1));
    }

    /** XP progress toward the NEXT level as a 0..1 fraction (1.0 at the cap). */
    public static float getLevelProgress(@Nonnull BodyTemperingComponent bt) {
        if (bt.isMaxLevel()) return 1.0f;
        float required = getXpRequiredForNext(bt.getLevel());
        // A zero or negative requirement reports 0 rather than dividing by it.
        return required <= 0.0f ? 0.0f : Math.max(0.0f, Math.min(1.0f, bt.getXp() / required));
    }

    /** Position on the level ladder: level 1 → 0.0 .. level maxLevel → 1.0. */
    public static float getLadderFraction(@Nonnull BodyTemperingComponent bt) {
        int max = getMaxLevel();
        if (max <= 1) return 1.0f;
        // For example, max 10 at level 4 gives 3 / 9 ≈ 0.33.
        return Math.max(0.0f, Math.min(1.0f, (float) (bt.getLevel() - 1) / (float) (max - 1)));
    }

    // ==================== XP grant rules ====================

    /**
     * Body-Tempering XP gained for a hit that dealt {@code damageTaken}, scaled by how well the body
     * is covered ({@code protectionScore} 0..1). Returns 0 for hits below the trivial-damage floor.
     *
     * <p>Efficiency is interpolated from the bare-skin to the full-armor multiplier by the protection score.
     */
    public static float getXpForDamage(float damageTaken, float protectionScore) {
        BodyTemperingConfig c = config();
        if (damageTaken < c.getMinDamageForXp()) return 0.0f;
        float mult = getXpMultiplier(protectionScore);
        // For example, 20 damage × 0.5 XP per damage × a multiplier of 1.1 gives 11 XP.
        return damageTaken * c.getXpPerDamageTaken() * mult;
    }

    /** Interpolated XP multiplier between bare-skin and full-armor by {@code protectionScore}. */
    public static float getXpMultiplier(float protectionScore) {
        BodyTemperingConfig c = config();
        return lerp(c.getBareSkinXpMultiplier(), c.getFullArmorXpMultiplier(), protectionScore);
    }

    /**
     * True when a hit should count as a tempering-worthy attrition blow under the optional gates:
     * outside the XP interval, and (if the percent threshold is set) large enough relative to max health.
     */
    public static boolean canAttritionTemper(@Nonnull ComponentAccessor<EntityStore> accessor,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull BodyTemperingComponent bt,
                                             float damageTaken,
                                             long currentTimeMillis) {
        BodyTemperingConfig c = config();

        float intervalSeconds = c.getAttritionXpIntervalSeconds();
        if (intervalSeconds > 0.0f
                && (currentTimeMillis - bt.getLastAttritionXpMillis()) < (long) (intervalSeconds * 1000.0f)) {
            return false;
        }

        float minPercent = c.getAttritionMinDamagePercentOfMaxHealth();
        // A zero or negative threshold disables the percent gate.
        if (minPercent <= 0.0f) return true;

        float maxHealth = getMaxHealth(accessor, ref);
        if (maxHealth <= 0.0f) return true; // can't evaluate → don't block
        // For example, max health 200 with a threshold of 5 needs at least 10 damage.
        return damageTaken >= maxHealth * (minPercent / 100.0f);
    }

    private static float getMaxHealth(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        EntityStatMap statMap = accessor.getComponent(ref, EntityStatMap.getComponentType());
        // Returning 0 here makes canAttritionTemper let the hit through.
        if (statMap == null) return 0.0f;
        EntityStatValue health = statMap.get(DefaultEntityStatTypes.getHealth());
        return health == null ? 0.0f : health.getMax();
    }

    /**
     * Adds {@code amount} XP to a player's tempering, levels up until the next level needs more than
     * the remaining XP or the cap is reached, and returns how many levels were gained. Fires the
     * XP-gain and level-up events (pre-events may change the grant or cancel a level-up).
     * Does NOT mutate anything damage-related.
     */
    public static int addXp(@Nonnull ComponentAccessor<EntityStore> accessor,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull BodyTemperingComponent bt,
                            @Nullable PlayerRef playerRef,
                            float amount) {
        // Nothing is fired for empty grants or at the cap.
        if (amount <= 0.0f || bt.isMaxLevel()) return 0;

        float grant = BodyTemperingEvents.firePreXpGain(
                new BodyTemperingEvents.PreXpGainEvent(ref, playerRef, bt.getLevel(), amount));
        // A pre-gain listener may scale the grant or zero it. A zero or negative result adds
        // nothing and fires no further events.
        if (grant <= 0.0f) return 0;

        // XP is added and the gain event fired before any level-up, so the event carries the level
        // held before this grant.
        bt.addXp(grant);
        BodyTemperingEvents.fireXpGain(new BodyTemperingEvents.XpGainEvent(ref, playerRef, bt.getLevel(), grant));

        int levelsGained = 0;
        // One large grant can climb several levels. The loop stops at the cap, when XP runs short,
        // or when a pre-level-up listener cancels. In the last case the XP stays banked and a
        // later addXp retries that level.
        while (!bt.isMaxLevel()) {
            float required = getXpRequiredForNext(bt.getLevel());
            if (bt.getXp() < required) break;

            int from = bt.getLevel();
            int to = from + 1;
            if (!BodyTemperingEvents.firePreLevelUp(
                    new BodyTemperingEvents.PreLevelUpEvent(ref, playerRef, from, to))) break;

            // Subtract the cost of the level just completed before bumping the level, so surplus
            // carries over. Example: base 100, growth 1.5, level 1 with 250 XP goes to level 2
            // with 150, then to level 3 with 0.
            bt.setXp(bt.getXp() - required);
            bt.setLevel(to);
            levelsGained++;
            BodyTemperingEvents.fireLevelUp(new BodyTemperingEvents.LevelUpEvent(ref, playerRef, from, to));
        }
        return levelsGained;
    }

    // ==================== Protection score ====================

    /** Hard cap on armor slots read per evaluation. */
    private static final int MAX_ARMOR_SLOTS = 16;

    /**
     * Overall protection, 0 (bare skin) .. 1 (fully and strongly armored), from the player's armor
     * inventory. In {@link BodyTemperingConfig#isTieredProtectionMode() tiered} mode this keys off each
     * piece's item id against the configured family scores; otherwise it blends average resistance,
     * max-health bonus and highest equipped item level.
     *
     * <p>Does NOT mutate the damage instance.
     */
    public static float getProtectionScore(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> ref) {
        InventoryComponent.Armor armorComp = accessor.getComponent(ref, InventoryComponent.Armor.getComponentType());
        if (armorComp == null) return 0.0f;
        ItemContainer armor = armorComp.getInventory();
        if (armor == null) return 0.0f;

        BodyTemperingConfig c = config();
        // Clamp the slot count so an unexpectedly large inventory can't make the read loop long.
        int slots = Math.min(armor.getCapacity(), MAX_ARMOR_SLOTS);

        if (c.isTieredProtectionMode()) {
            return tieredScore(armor, slots, c);
        }

        // Blend resistance (vs tracked causes), health bonus, and the highest equipped item level
        // into one weighted score.
        DamageCause[] trackedCauses = trackedCauses(c.getProtectionDamageCauses());
        float resistanceSum = 0.0f;
        float healthBonusSum = 0.0f;
        float maxItemLevel = 0.0f;

        // Slots are capped at 16, so the short counter cannot wrap.
        for (short slot = 0; slot < slots; slot++) {
            ItemStack stack;
            try {
                // A slot that throws is skipped so one bad slot doesn't abort the whole score.
                stack = armor.getItemStack(slot);
            } catch (Exception ignored) {
                continue;
            }
            if (stack == null || stack.isEmpty()) continue;
            Item item = stack.getItem();
            if (item == null) continue;
            ItemArmor armorData = item.getArmor();
            if (armorData == null) continue;

            resistanceSum += resistanceOf(armorData, trackedCauses);
            healthBonusSum += healthBonusOf(armorData);
            maxItemLevel = Math.max(maxItemLevel, itemLevelOf(item));
        }

        // The configured percent becomes a fraction, e.g. 40 → 0.4, so a summed resistance of 0.2
        // scores 0.5. A zero divisor yields NaN or infinity, which clamp01 turns into 0 or 1.
        float resistance01 = clamp01(resistanceSum / (c.getProtectionFullResistancePercent() / 100.0f));
        float healthBonus01 = clamp01(healthBonusSum / c.getProtectionFullHealthBonus());
        float itemLevel01 = clamp01(maxItemLevel / c.getProtectionFullItemLevel());

        float wRes = c.getProtectionResistanceWeight();
        float wHp = c.getProtectionHealthWeight();
        float wIl = c.getProtectionItemLevelWeight();
        float weightSum = wRes + wHp + wIl;
        // All-zero weights return 0 instead of dividing by zero.
        if (weightSum <= 0.0f) return 0.0f;

        // For example, scores 0.5, 1.0 and 0.2 with weights 2, 1 and 1 give (1.0 + 1.0 + 0.2) / 4
        // = 0.55.
        return clamp01((resistance01 * wRes + healthBonus01 * wHp + itemLevel01 * wIl) / weightSum);
    }

    /**
     * Tiered protection: classify each equipped armor piece by its item id against the configured
     * family→score list (first match wins), map unrecognized armor to a fixed baseline score, and
     * average over every slot read, with empty slots counting as 0.
     */
    private static float tieredScore(@Nonnull ItemContainer armor, int slots, @Nonnull BodyTemperingConfig c) {
        // Avoids dividing by zero when the container reports no slots.
        if (slots <= 0) return 0.0f;
        FamilyScore[] families = familyScores(c.getProtectionFamilyScores());
        float otherScore = c.getProtectionOtherArmorScore();
        float total = 0.0f;
        for (short slot = 0; slot < slots; slot++) {
            ItemStack stack;
            try {
                stack = armor.getItemStack(slot);
            } catch (Exception ignored) {
                continue;
            }
            if (stack == null || stack.isEmpty()) continue;
            Item item = stack.getItem();
            if (item == null || item.getArmor() == null) continue;
            total += scoreForItem(item.getId(), families, otherScore);
        }
        // The divisor is every slot read, so empty slots, non-armor items and slots that threw all
        // lower the average. For example, 4 slots with pieces scoring 1.0 and 0.5 give 0.375.
        return clamp01(total / (float) slots);
    }

    /** A (family → protection score) row parsed from the config string. */
    private record FamilyScore(String name, float score) {}

    /** First family (in config order) whose key is contained in the item id wins; if none match, {@code other}. */
    private static float scoreForItem(@Nullable String itemId, @Nonnull FamilyScore[] families, float other) {
        if (itemId == null) return other;
        // Family names are stored lower-cased, so the id is lowered to match them.
        String id = itemId.toLowerCase(Locale.ROOT);
        // Matching is by substring in config order, so a short key listed first also claims longer
        // ids that contain it.
        for (FamilyScore f : families) {
            if (id.contains(f.name)) return f.score;
        }
        return other;
    }

    private static volatile FamilyScore[] cachedFamilies;
    private static volatile String cachedFamiliesKey;

    /**
     * Parses {@code "name=score,name=score,..."} into {@link FamilyScore}s, clamping each score to 0..1.
     * The parsed result is cached by the trimmed, lower-cased config string, so a reload that changes
     * the string is picked up while unchanged calls reuse the cached array.
     */
    @Nonnull
    private static FamilyScore[] familyScores(@Nonnull String raw) {
        String key = raw.trim().toLowerCase(Locale.ROOT);
        FamilyScore[] cached = cachedFamilies;
        if (cached != null && key.equals(cachedFamiliesKey)) return cached;

        // The raw string is split here, but names are lower-cased below, so this agrees with the
        // lower-cased cache key.
        String[] entries = raw.split(",");
        FamilyScore[] parsed = new FamilyScore[entries.length];
        int count = 0;
        for (String e : entries) {
            String entry = e.trim();
            int eq = entry.indexOf('=');
            // Entries without '=' or with nothing before it are dropped.
            if (eq <= 0) continue;
            String name = entry.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            if (name.isEmpty()) continue;
            try {
                float value = Float.parseFloat(entry.substring(eq + 1).trim());
                parsed[count++] = new FamilyScore(name, Math.max(0.0f, Math.min(1.0f, value)));
            } catch (NumberFormatException ignored) {
                // Skip a malformed entry rather than throwing on the damage path.
            }
        }

        // Trim to the entries that parsed; an all-malformed string yields an empty array and every
        // armor piece gets the fallback score.
        FamilyScore[] result = new FamilyScore[count];
        System.arraycopy(parsed, 0, result, 0, count);
        cachedFamilies = result;
        cachedFamiliesKey = key;
        return result;
    }

    /** Average of a piece's PERCENT resistances vs the tracked causes (0..~1+). */
    private static float resistanceOf(@Nonnull ItemArmor armor, @Nonnull DamageCause[] trackedCauses) {
        var resistances = armor.getDamageResistanceValues();
        // An empty cause list returns 0 rather than dividing by zero below.
        if (resistances == null || trackedCauses.length == 0) return 0.0f;

        float sum = 0.0f;
        for (DamageCause cause : trackedCauses) {
            var mods = resistances.get(cause);
            if (mods == null) continue;
            for (var mod : mods) {
                if (mod == null) continue;
                // Only PERCENT modifiers count; several on one cause are summed.
                if (mod.getCalculationType() == ResistanceModifier.ResistanceCalculationType.PERCENT) {
                    sum += mod.getAmount();
                }
            }
        }
        // Averaged over all tracked causes, so a cause this piece doesn't resist pulls the average
        // down.
        return sum / trackedCauses.length;
    }

    /** Total max-health bonus granted by a piece's static modifiers (0 if none). */
    private static float healthBonusOf(@Nonnull ItemArmor armor) {
        Int2ObjectMap<StaticModifier[]> statModifiers = armor.getStatModifiers();
        if (statModifiers == null) return 0.0f;
        // -1 means the stat could not be resolved when the class was initialised.
        int healthIndex = HEALTH_STAT_INDEX;
        if (healthIndex < 0) return 0.0f;
        StaticModifier[] modifiers = statModifiers.get(healthIndex);
        if (modifiers == null) return 0.0f;

        float sum = 0.0f;
        for (StaticModifier mod : modifiers) {
            if (mod != null) sum += mod.getAmount();
        }
        // Negative totals are floored so a penalty piece can't lower the health sum below zero.
        return Math.max(0.0f, sum);
    }

    /** Resolved once via the stat asset map; -1 if missing. */
    private static final int HEALTH_STAT_INDEX = resolveHealthStatIndex();

    private static int resolveHealthStatIndex() {
        try {
            var assetMap = EntityStatType.getAssetMap();
            // Any failure during lookup, including a missing asset map, resolves to -1 and
            // disables the health term.
            return assetMap != null ? assetMap.getIndex("Health") : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reflectively reads {@code getItemLevel()} from the item, if it has one, so this works without a
     * hard compile dependency; 0 when absent or not numeric.
     */
    private static float itemLevelOf(@Nonnull Object item) {
        try {
            // Looked up on every call. Any missing method, access error or thrown exception gives
            // 0.
            Method m = item.getClass().getMethod("getItemLevel");
            Object value = m.invoke(item);
            return (value instanceof Number n) ? n.floatValue() : 0.0f;
        } catch (Exception ignored) {
            return 0.0f;
        }
    }

    /** Resolved tracked-cause cache for {@link #trackedCauses}, keyed by the normalized config string. */
    private static volatile DamageCause[] cachedCauses;
    private static volatile String cachedCausesKey;

    @Nonnull
    private static DamageCause[] trackedCauses(@Nonnull String raw) {
        String key = raw.trim().toLowerCase(Locale.ROOT);
        DamageCause[] cached = cachedCauses;
        if (cached != null && key.equals(cachedCausesKey)) return cached;

        String[] ids = raw.split(",");
        DamageCause[] resolved = new DamageCause[ids.length];
        int count = 0;
        for (String id : ids) {
            String trimmed = id.trim();
            if (trimmed.isEmpty()) continue;
            // Unknown cause ids are dropped without error.
            DamageCause cause = DamageCause.getAssetMap().getAsset(trimmed);
            if (cause != null) resolved[count++] = cause;
        }
        DamageCause[] result = new DamageCause[count];
        System.arraycopy(resolved, 0, result, 0, count);
        cachedCauses = result;
        cachedCausesKey = key;
        return result;
    }

    private static float lerp(float a, float b, float t) {
        // t is clamped, so lerp never extrapolates past either endpoint.
        return a + (b - a) * clamp01(t);
    }

    private static float clamp01(float v) {
        // NaN maps to 0 and infinities clamp to 0 or 1.
        return Float.isNaN(v) ? 0.0f : Math.max(0.0f, Math.min(1.0f, v));
    }

    // ==================== Damage reduction ====================

    /**
     * The fraction (0..0.95, clamped) of incoming damage the body shrugs off, scaled by BOTH protection
     * ({@code protectionScore}) AND the tempering ladder fraction
     * ({@link #getLadderFraction(BodyTemperingComponent)}). At level 1 the reduction is zero; it reaches
     * the configured bare-skin / full-armor reduction only at {@code maxLevel}.
     * Returns 0 when Body Tempering is disabled.
     */
    public static float getDamageReduction(@Nonnull BodyTemperingComponent bt, float protectionScore) {
        if (!isEnabled()) return 0.0f;
        BodyTemperingConfig c = config();
        float reductionPct = lerp(c.getBareSkinReductionPercent(), c.getFullArmorReductionPercent(), protectionScore);
        // For example, bare 10% and full 30% at protection 0.5 give 20%. At ladder fraction 0.5
        // that becomes a reduction of 0.10.
        float gated = (reductionPct / 100.0f) * getLadderFraction(bt);
        // Even if configured percents exceed 95, the returned fraction never passes 0.95 or drops
        // below 0.
        return Math.max(0.0f, Math.min(0.95f, gated));
    }

    /** {@link #getDamageReduction} expressed in percent units (0..95). */
    public static float getDamageReductionPercent(@Nonnull BodyTemperingComponent bt, float protectionScore) {
        return getDamageReduction(bt, protectionScore) * 100.0f;
    }
}
