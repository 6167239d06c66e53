package plugin.siren.Utils.Manual;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.ManualEntry;

/**
 * Registry of cultivation manual items, populated via {@link #loadFromConfig(ManualEntry[])}. Maps each
 * manual item id to what it teaches and its loot weight, and indexes manuals by technique and skill node.
 *
 * <p>A manual teaches a <b>technique</b>, a <b>skill-tree node</b>, or both. An entry with a techniqueId
 * of {@value #RANDOM_TECHNIQUE} has no fixed technique; the actual technique is rolled at read time in
 * {@link ManualManager}.
 */
public final class ManualRegistry {

    /**
     * Sentinel techniqueId meaning "this entry has no fixed technique - resolve a random comprehensible
     * one when it is read".
     */
    public static final String RANDOM_TECHNIQUE = "*";

    /**
     * A single cultivation manual. {@code techniqueId} is empty when the manual teaches no technique;
     * {@code skillNodeId} is empty when it teaches no skill-tree node; a techniqueId of
     * {@link #RANDOM_TECHNIQUE} means the technique is rolled at read-time.
     */
    public record Manual(String itemId, String techniqueId, String skillNodeId, float weight) {
        /** True when reading this manual teaches a technique (fixed or rolled-at-read). */
        public boolean teachesTechnique() { return !techniqueId.isEmpty(); }
        /** True when reading this manual unlocks a skill-tree node. */
        public boolean teachesSkillNode() { return !skillNodeId.isEmpty(); }
        /** True when the technique is rolled at read-time. */
        public boolean teachesRandomTechnique() { return RANDOM_TECHNIQUE.equals(techniqueId); }
    }

    private static final Map<String, Manual> BY_ITEM = new LinkedHashMap<>();
    /**
     * Fixed-id technique → manual index (excludes {@link #RANDOM_TECHNIQUE} entries, which have no fixed
     * id). A later registration replaces an earlier one.
     */
    private static final Map<String, Manual> BY_TECHNIQUE = new LinkedHashMap<>();
    /** skill-node id → manual index (a later registration replaces an earlier one). */
    private static final Map<String, Manual> BY_SKILL_NODE = new LinkedHashMap<>();

    private ManualRegistry() {
    }

    /**
     * Rebuilds the registry from the configured manual entries; safe to call repeatedly.
     *
     * @param entries the configured manual entries (null tolerated - treated as "no manuals")
     */
    public static void loadFromConfig(@Nullable ManualEntry[] entries) {
        BY_ITEM.clear();
        BY_TECHNIQUE.clear();
        BY_SKILL_NODE.clear();
        if (entries == null) return;
        for (ManualEntry entry : entries) {
            if (entry == null || entry.getItemId().isEmpty()) continue;
            register(entry.getItemId(), entry.getTechniqueId(), entry.getSkillNodeId(), entry.getWeight());
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d cultivation manual(s).", BY_ITEM.size());
    }

    /** Registers or replaces a manual; an entry that teaches nothing is logged and ignored. */
    public static void register(String itemId, @Nullable String techniqueId, @Nullable String skillNodeId, float weight) {
        Manual manual = new Manual(itemId,
                techniqueId == null ? "" : techniqueId.trim(),
                skillNodeId == null ? "" : skillNodeId.trim(),
                Math.max(0f, weight));
        if (!manual.teachesTechnique() && !manual.teachesSkillNode()) {
            Cultivation.LOGGER.atWarning().log("Cultivation manual '" + itemId
                    + "' teaches neither a technique nor a skill node - ignoring it.");
            return;
        }
        BY_ITEM.put(itemId, manual);
        if (manual.teachesTechnique() && !manual.teachesRandomTechnique()) {
            BY_TECHNIQUE.put(manual.techniqueId().toLowerCase(Locale.ROOT), manual);
        }
        if (manual.teachesSkillNode()) BY_SKILL_NODE.put(manual.skillNodeId().toLowerCase(Locale.ROOT), manual);
    }

    /** The manual backed by the given item id, or {@code null} if it isn't a registered manual. */
    @Nullable
    public static Manual byItemId(@Nullable String itemId) {
        return itemId == null ? null : BY_ITEM.get(itemId);
    }

    /** The manual that teaches the given technique (case-insensitive), or {@code null}. */
    @Nullable
    public static Manual byTechniqueId(@Nullable String techniqueId) {
        return techniqueId == null ? null : BY_TECHNIQUE.get(techniqueId.toLowerCase(Locale.ROOT));
    }

    /** The manual that teaches the given skill-tree node (case-insensitive), or {@code null}. */
    @Nullable
    public static Manual bySkillNodeId(@Nullable String nodeId) {
        return nodeId == null ? null : BY_SKILL_NODE.get(nodeId.toLowerCase(Locale.ROOT));
    }

    /**
     * Weighted random pick of a manual's item id for a loot roll. Uses each manual's configured
     * {@code weight} as its share. Returns {@code null} when no manual has a positive weight.
     */
    @Nullable
    public static String rollDrop() {
        float total = 0f;
        for (Manual manual : BY_ITEM.values()) total += manual.weight();
        if (total <= 0f) return null;
        float roll = ThreadLocalRandom.current().nextFloat() * total;
        for (Manual manual : BY_ITEM.values()) {
            roll -= manual.weight();
            if (roll <= 0f) return manual.itemId();
        }
        // Float-rounding fallthrough → the last manual with a positive weight.
        Manual last = null;
        for (Manual manual : BY_ITEM.values()) if (manual.weight() > 0f) last = manual;
        return last == null ? null : last.itemId();
    }

    /**
     * Kill-loot roll that drops a manual teaching something the <b>victim actually knew</b> - a technique
     * they had learned or a skill node they had unlocked - rather than a random one.
     *
     * <p>Candidates are the manuals that teach one of the victim's known techniques or unlocked nodes
     * ({@link #byTechniqueId} / {@link #bySkillNodeId}); one is picked uniformly. A {@code RANDOM_TECHNIQUE}
     * manual teaches no fixed technique so it is never a knowledge-keyed candidate. Returns {@code null}
     * when no registered manual matches any of their knowledge.
     *
     * @param learnedTechniqueIds the technique ids the victim had learned
     * @param unlockedNodeIds     the skill-node ids the victim had unlocked
     */
    @Nullable
    public static String rollDropFromKnowledge(Set<String> learnedTechniqueIds,
                                               Set<String> unlockedNodeIds) {
        List<Manual> candidates = new ArrayList<>();
        for (String techniqueId : learnedTechniqueIds) {
            Manual manual = byTechniqueId(techniqueId);
            if (manual != null) candidates.add(manual);
        }
        for (String nodeId : unlockedNodeIds) {
            Manual manual = bySkillNodeId(nodeId);
            if (manual != null) candidates.add(manual);
        }
        if (candidates.isEmpty()) return null;
        return candidates.get(ThreadLocalRandom.current().nextInt(candidates.size())).itemId();
    }
}
