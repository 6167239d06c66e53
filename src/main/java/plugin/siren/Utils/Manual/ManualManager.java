package plugin.siren.Utils.Manual;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.ItemEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.SkillTree.SkillNode;
import plugin.siren.ECS.SkillTree.SkillTreeRegistry;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.ManualConfig;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.TechniqueMasteryManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;

/**
 * Server-side logic that lets a player "read" a cultivation manual into knowledge, and that awards
 * manual items as loot.
 *
 * <p>A technique is granted through {@link TechniqueUnlockManager#grant} and a skill node through
 * {@link SkillTreeManager#grantNode}. The {@link ItemEvents.PreManualReadEvent} / {@link
 * ItemEvents.ManualReadEvent} API surfaces let scripts veto the whole action or react to a successful read.
 */
public final class ManualManager {

    /** Outcome of a manual-read attempt - drives the player feedback message. */
    public enum ReadResult {
        /** Knowledge was gained (technique learned or node unlocked). */
        LEARNED,
        /** Cultivation manuals are turned off globally - nothing changed. */
        DISABLED,
        /** The read was vetoed, named nothing, or named an unknown technique / node, or the grant failed. */
        UNKNOWN,
        /** The player already knows what the manual teaches. */
        ALREADY_KNOWN,
        /** A skill node was refused because a prerequisite is missing. */
        PREREQUISITE_MISSING,
        /** A {@code "*"} grant found nothing this player can comprehend. */
        NOTHING_TO_TEACH,
        /** A manual read studied toward a technique already known (mastery progress). */
        MASTERY_STUDIED
    }

    private ManualManager() {}

    /** True when cultivation manuals may be read at all ({@link ManualConfig#isManualsEnabled()}). */
    public static boolean isEnabled() {
        return Cultivation.getManualConfig().get().isManualsEnabled();
    }

    /**
     * Reads a manual into the player, granting a <b>technique</b> or, when no technique id is given, a
     * <b>skill node</b>. A technique id of {@code "*"} is resolved at read-time to a random technique the
     * player can currently comprehend ({@link TechniqueUnlockManager#pickComprehensible}).
     */
    public static ReadResult read(@Nonnull ComponentAccessor<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nonnull PlayerRef playerRef,
                                  @Nullable String techniqueId,
                                  @Nullable String skillNodeId) {
        if (!isEnabled()) return ReadResult.DISABLED;
        if (!ItemEvents.firePreManualRead(
                new ItemEvents.PreManualReadEvent(ref, playerRef, techniqueId, skillNodeId))) return ReadResult.UNKNOWN;

        ReadResult result;
        if (techniqueId != null && !techniqueId.isBlank()) {
            result = learnTechnique(store, ref, playerRef, techniqueId);
        } else if (skillNodeId != null && !skillNodeId.isBlank()) {
            result = unlockNode(store, ref, playerRef, skillNodeId);
        } else {
            // Neither field set - nothing to read.
            return ReadResult.UNKNOWN;
        }

        // Mirror of PreManualReadEvent: fired only on a successful read (LEARNED for knowledge gained,
        // MASTERY_STUDIED for progress toward an already-known technique).
        if (result == ReadResult.LEARNED || result == ReadResult.MASTERY_STUDIED) {
            ItemEvents.fireManualRead(new ItemEvents.ManualReadEvent(ref, playerRef, techniqueId, skillNodeId));
        }
        return result;
    }

    private static ReadResult learnTechnique(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
                                             PlayerRef playerRef, String techniqueId) {
        // Random grant: resolve "*" at read time to a technique the player can currently comprehend.
        if ("*".equals(techniqueId)) {
            Technique rolled = TechniqueUnlockManager.pickComprehensible(store, ref);
            if (rolled == null) return ReadResult.NOTHING_TO_TEACH;
            return TechniqueUnlockManager.grant(store, ref, playerRef, rolled,
                                                "server.cultivation.manual.playerMsg.learnedTechnique")
                    ? ReadResult.LEARNED : ReadResult.UNKNOWN;
        }
        Technique technique = Technique.fromId(techniqueId);
        if (technique == null) return ReadResult.UNKNOWN;
        // An already-known technique's manual studies toward mastery instead of refusing outright.
        TechniqueComponent component = TechniqueManager.getOrCreate(store, ref);
        if (component.hasLearned(technique.getId())) {
            return TechniqueMasteryManager.studyManual(store, ref, playerRef, technique)
                ? ReadResult.MASTERY_STUDIED : ReadResult.ALREADY_KNOWN;
        }
        // Strict unlock through TechniqueUnlockManager.
        return TechniqueUnlockManager.grant(store, ref, playerRef, technique,
                                            "server.cultivation.manual.playerMsg.learnedTechnique")
                ? ReadResult.LEARNED : ReadResult.UNKNOWN;
    }

    private static ReadResult unlockNode(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
                                         PlayerRef playerRef, String skillNodeId) {
        SkillNode node = SkillTreeRegistry.get(skillNodeId);
        if (node == null) return ReadResult.UNKNOWN;
        SkillTreeComponent skillTree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        if (skillTree == null) return ReadResult.UNKNOWN;
        // A node already held is reported as ALREADY_KNOWN.
        SkillTreeManager.UnlockResult outcome = SkillTreeManager.grantNode(store, ref, skillTree, node.id());
        return switch (outcome) {
            case SUCCESS -> {
                playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.learnedSkill")
                    .param("node", nodeName(node)));
                yield ReadResult.LEARNED;
            }
            case ALREADY_UNLOCKED -> ReadResult.ALREADY_KNOWN;
            case PREREQUISITE_MISSING -> ReadResult.PREREQUISITE_MISSING;
            default -> ReadResult.UNKNOWN;
        };
    }

    /**
     * Sends the player the refusal line for a blocked {@link ReadResult} ({@code DISABLED} / {@code UNKNOWN}
     * / {@code ALREADY_KNOWN} / {@code PREREQUISITE_MISSING} / {@code NOTHING_TO_TEACH}); nothing is sent for
     * {@code LEARNED} or {@code MASTERY_STUDIED}.
     */
    public static void sendRefusal(@Nonnull PlayerRef playerRef, @Nonnull ReadResult result) {
        switch (result) {
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.disabled"));
            case UNKNOWN -> playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.unknown"));
            case ALREADY_KNOWN -> playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.alreadyKnown"));
            case PREREQUISITE_MISSING -> playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.prerequisiteMissing"));
            case NOTHING_TO_TEACH ->
                playerRef.sendMessage(Text.of("server.cultivation.manual.playerMsg.nothingToTeach"));
            default -> { /* LEARNED / MASTERY_STUDIED - nothing to refuse */ }
        }
    }

    /**
     * Item-agnostic loot roll: with {@code chance} probability drops a weighted random manual from the
     * {@link ManualRegistry} pool. Callers pass their own chance + loot message.
     *
     * @return true if a manual was granted
     */
    public static boolean rollAndAward(@Nonnull ComponentAccessor<EntityStore> store,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nullable PlayerRef playerRef,
                                       float chance,
                                       @Nonnull String messageKey) {
        if (!isEnabled() || chance <= 0.0F) return false;
        if (ThreadLocalRandom.current().nextFloat() >= chance) return false;
        return award(store, ref, playerRef, ManualRegistry.rollDrop(), messageKey);
    }

    // ------------------------------------------------------------------------
    // Kill-loot from the VICTIM'S OWN KNOWLEDGE.
    // ------------------------------------------------------------------------

    /**
     * Item-agnostic kill loot roll that drops a manual teaching something the <b>victim actually knew</b>
     * ({@link ManualRegistry#rollDropFromKnowledge}). Callers pass the victim's learned technique ids and
     * unlocked node ids with the {@code chance} and loot message. When no registered manual matches any of
     * that knowledge, nothing drops.
     *
     * @param killerRef      the killer's ref - the manual is granted to it
     * @param killerPlayerRef the killer's player ref (drives the gain message), or null for a non-player killer
     * @return true if a knowledge-keyed manual was granted
     */
    public static boolean rollAndAwardFromKnowledge(@Nonnull ComponentAccessor<EntityStore> store,
                                                    @Nonnull Ref<EntityStore> killerRef,
                                                    @Nullable PlayerRef killerPlayerRef,
                                                    float chance,
                                                    @Nonnull Set<String> learnedTechniqueIds,
                                                    @Nonnull Set<String> unlockedNodeIds,
                                                    @Nonnull String messageKey) {
        if (!isEnabled() || chance <= 0.0F) return false;
        if (ThreadLocalRandom.current().nextFloat() >= chance) return false;
        return award(store, killerRef, killerPlayerRef,
                ManualRegistry.rollDropFromKnowledge(learnedTechniqueIds, unlockedNodeIds), messageKey);
    }

    /**
     * Shared award tail for the loot rolls: the {@code PRE_LOOT_DROP} veto → add the manual to the hotbar,
     * then to storage if the hotbar is full → notify → fire {@code LOOT_DROP}.
     * A null/empty roll or a full inventory awards nothing (returns false) and fires no post-drop event.
     */
    private static boolean award(@Nonnull ComponentAccessor<EntityStore> store,
                                 @Nonnull Ref<EntityStore> ref,
                                 @Nullable PlayerRef playerRef,
                                 @Nullable String itemId,
                                 @Nonnull String messageKey) {
        if (itemId == null || itemId.isEmpty()) return false;
        ItemEvents.PreLootDropEvent pre = new ItemEvents.PreLootDropEvent(
                ref, playerRef, ItemEvents.LootType.MANUAL, itemId);
        if (!ItemEvents.firePreLootDrop(pre)) return false;
        itemId = pre.itemId();
        InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) return false;
        ItemStackTransaction transaction = hotbar.getInventory().addItemStack(new ItemStack(itemId, 1));
        if (transaction.getRemainder() != null) {
            InventoryComponent.Storage storage = store.getComponent(ref,
                    InventoryComponent.Storage.getComponentType());
            if (storage == null) return false;
            ItemStackTransaction overflow = storage.getInventory().addItemStack(new ItemStack(itemId, 1));
            if (overflow.getRemainder() != null) return false;
        }
        if (playerRef != null && playerRef.isValid()) playerRef.sendMessage(Text.of(messageKey));
        ItemEvents.fireLootDrop(new ItemEvents.LootDropEvent(
                ref, playerRef, ItemEvents.LootType.MANUAL, itemId));
        return true;
    }

    /**
     * Awards a SPECIFIC registered manual item to the actor - no chance roll, no message, but the same
     * {@code PRE_LOOT_DROP}→{@code LOOT_DROP} events and hotbar-then-storage routing.
     *
     * @param ref      the recipient
     * @param manualId a registered manual item id
     * @return true if the manual was handed over
     */
    public static boolean award(@Nonnull ComponentAccessor<EntityStore> store,
                                @Nonnull Ref<EntityStore> ref,
                                @Nullable String manualId) {
        if (!isEnabled() || manualId == null || manualId.isEmpty()) return false;
        if (ManualRegistry.byItemId(manualId) == null) return false;
        ItemEvents.PreLootDropEvent pre = new ItemEvents.PreLootDropEvent(
                ref, null, ItemEvents.LootType.MANUAL, manualId);
        if (!ItemEvents.firePreLootDrop(pre)) return false;
        // Same hotbar-then-storage routing as the loot rolls.
        String itemId = pre.itemId();
        InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) return false;
        ItemStackTransaction transaction = hotbar.getInventory().addItemStack(new ItemStack(itemId, 1));
        if (transaction.getRemainder() != null) {
            InventoryComponent.Storage storage = store.getComponent(ref,
                    InventoryComponent.Storage.getComponentType());
            if (storage == null) return false;
            ItemStackTransaction overflow = storage.getInventory().addItemStack(new ItemStack(itemId, 1));
            if (overflow.getRemainder() != null) return false;
        }
        ItemEvents.fireLootDrop(new ItemEvents.LootDropEvent(
                ref, null, ItemEvents.LootType.MANUAL, itemId));
        return true;
    }

    /** Display label for a skill node - the branch stat's translation key + the node's tier. */
    private static Message nodeName(SkillNode node) {
        return Text.of("server.cultivation.manual.nodeName")
            .param("stat", Text.of(node.branch().getStat().getTranslationKey()))
            .param("tier", String.valueOf(node.tier()));
    }
}
