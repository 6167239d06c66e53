/*
 * Keeps each entity's per-technique mastery (stage, XP, manuals read) in the technique-mastery
 * component, and turns the current stage into power, qi-cost and cooldown multipliers. The stage
 * table is rebuilt on every call from the JSON config plus the stages registered from code in the
 * static EXTRA_STAGES list, then limited to MAX_STAGES. Both onTechniqueUsed and studyManual add
 * progress and then hand off to tryAdvance, which climbs stage by stage while requirements hold
 * and no listener vetoes the step. With mastery disabled, stage reads return 0 and multipliers are
 * neutral; only the meridian qi-cost factor still applies.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.TechniqueMasteryComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.MasteryStageRule;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;

/** Stateless facade for technique mastery: per-technique stage/xp/manuals, the stage power & cost multipliers, gated
 *  advancement, XP-on-use and manual studying. All storage is the technique-mastery ECS component. */
public final class TechniqueMasteryManager {

    /**
     * Static utility with no instances.
     */
    private TechniqueMasteryManager() {}

    /**
     * The config is read on every call rather than cached, so each check uses the config's current
     * value.
     */
    public static boolean isEnabled() {
        return Cultivation.getTechniqueConfig().get().isMasteryEnabled();
    }

    public static @Nonnull TechniqueMasteryComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> store,
                                                                 @Nonnull Ref<EntityStore> ref) {
        // Writers attach a fresh component here so their changes live on the entity. Read-only
        // paths such as getStageIndex call getComponent directly, so a query never adds a
        // component.
        TechniqueMasteryComponent mastery = store.getComponent(ref, TechniqueMasteryComponent.getComponentType());
        if (mastery == null) {
            mastery = new TechniqueMasteryComponent();
            store.putComponent(ref, TechniqueMasteryComponent.getComponentType(), mastery);
        }
        return mastery;
    }

    // ---- stage table --------------------------------------------------------

    /** Hard ceiling on the number of stages; a longer combined stage table is clamped to this size. */
    public static final int MAX_STAGES = 5;

    /** Code-registered stages, appended after the JSON {@code masteryStages} table. */
    private static final List<MasteryStageRule> EXTRA_STAGES = new ArrayList<>();

    /** Registers a mastery stage from code (appended after the JSON {@code masteryStages} table). Best-effort:
     *  the table caps at {@link #MAX_STAGES} stages, so a registration beyond that is rejected and returns
     *  {@code false}. */
    public static synchronized boolean registerStage(@Nonnull MasteryStageRule stage) {
        // Counts the merged, already-clamped table, JSON stages included. For example, with 3 JSON
        // stages two registrations succeed and the third returns false.
        int current = getStages().length;
        if (current >= MAX_STAGES) return false;
        EXTRA_STAGES.add(stage);
        return true;
    }

    /** The configured stage table — the JSON {@code masteryStages}, plus any code-registered stages appended after. */
    public static @Nonnull MasteryStageRule[] getStages() {
        TechniqueConfig tc = Cultivation.getTechniqueConfig().get();
        MasteryStageRule[] base = tc.getMasteryStages();
        MasteryStageRule[] stages;
        if (EXTRA_STAGES.isEmpty()) {
            stages = base;
        } else {
            List<MasteryStageRule> merged = new ArrayList<>();
            if (base != null) merged.addAll(Arrays.asList(base));
            merged.addAll(EXTRA_STAGES);
            stages = merged.toArray(MasteryStageRule[]::new);
        }
        if (stages == null || stages.length == 0) {
            // With no stages at all, a single placeholder stage is returned, so getMaxStageIndex
            // is 0 and tryAdvance's loop never runs.
            return new MasteryStageRule[]{new MasteryStageRule("", "", 0f, 0, 1f, 1f, 1f)};
        }
        if (stages.length > MAX_STAGES) {
            // For example, 4 JSON stages plus 2 registered ones gives 6, cut to 5, so the last
            // registered stage is dropped.
            stages = Arrays.copyOf(stages, MAX_STAGES);
        }
        return stages;
    }

    /**
     * Never negative, because getStages always returns at least one stage.
     */
    public static int getMaxStageIndex() {
        return getStages().length - 1;
    }

    public static @Nonnull MasteryStageRule getStage(int index) {
        MasteryStageRule[] stages = getStages();
        // Out-of-range indexes clamp to the ends: -1 gives stage 0, and 9 gives stage 4 in a
        // five-stage table.
        return stages[Math.max(0, Math.min(stages.length - 1, index))];
    }

    /** Convenience: stage for a technique, by technique id. */
    public static int getStageIndex(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull String techniqueId) {
        if (!isEnabled()) return 0;
        TechniqueMasteryComponent mastery = store.getComponent(ref, TechniqueMasteryComponent.getComponentType());
        if (mastery == null) return 0;
        // Clamped in case a stored stage is above a table that has since shrunk.
        return Math.min(getMaxStageIndex(), mastery.getStage(techniqueId));
    }

    /** Power multiplier for a technique at its current stage. */
    public static float getPowerMultiplier(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                           @Nonnull String techniqueId) {
        // 1 is the neutral multiplier when mastery is off.
        if (!isEnabled()) return 1f;
        return getStage(getStageIndex(store, ref, techniqueId)).getPowerMultiplier();
    }

    // ---- cost / cooldown ----------------------------------------------------

    public static float getEffectiveQiCost(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                           @Nonnull Technique technique, @Nonnull TechniqueRule rule) {
        float base = rule.getQiCost();
        // For example, a rule qi cost of 20, a stage multiplier of 0.8 and a meridian multiplier
        // of 1.5 give 20 × 0.8 × 1.5 = 24.
        float cost = isEnabled() ? base * getStage(getStageIndex(store, ref, technique.getId())).getQiCostMultiplier() : base;
        // Meridian injuries scale qi cost — independent of the mastery toggle.
        return cost * MeridianInjuryManager.getTechniqueQiCostMultiplier(store, ref);
    }

    public static float getEffectiveCooldownSeconds(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                    @Nonnull Technique technique, @Nonnull TechniqueRule rule) {
        // Unlike qi cost, cooldown gets no meridian scaling, so a disabled toggle returns the raw
        // rule value.
        if (!isEnabled()) return rule.getCooldownSeconds();
        return rule.getCooldownSeconds()
                * getStage(getStageIndex(store, ref, technique.getId())).getCooldownMultiplier();
    }

    // ---- use / study --------------------------------------------------------

    /** mastery xp awarded for one use of {@code rule} (flat + per-qi-cost share). */
    public static float getXpPerUse(@Nonnull TechniqueRule rule) {
        TechniqueConfig tc = Cultivation.getTechniqueConfig().get();
        // For example, a flat 2, a per-qi rate of 0.1 and a qi cost of 30 award 2 + 0.1 × 30 = 5
        // XP.
        return tc.getMasteryXpPerUse() + tc.getMasteryXpPerQiCost() * rule.getQiCost();
    }

    /** Records a technique use: grants xp and tries to advance the stage. */
    public static void onTechniqueUsed(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                       @Nullable PlayerRef playerRef, @Nonnull Technique technique,
                                       @Nonnull TechniqueRule rule) {
        // Nothing is recorded while mastery is off, so XP earned during that time is lost rather
        // than deferred.
        if (!isEnabled()) return;
        TechniqueMasteryComponent mastery = getOrCreate(store, ref);
        mastery.getOrCreate(technique.getId()).addXp(getXpPerUse(rule));
        // One use can raise several stages at once if the added XP clears more than one threshold.
        tryAdvance(store, ref, playerRef, technique, mastery);
    }

    /** Studies a manual for a technique; returns true if a manual was recorded. */
    public static boolean studyManual(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                      @Nullable PlayerRef playerRef, @Nonnull Technique technique) {
        if (!isEnabled()) return false;
        TechniqueMasteryComponent mastery = getOrCreate(store, ref);
        TechniqueMasteryComponent.Progress progress = mastery.getOrCreate(technique.getId());
        // At max stage the manual is not counted, and the false return looks the same as the
        // disabled case.
        if (progress.getStage() >= getMaxStageIndex()) return false; // already maxed
        progress.addManual();
        // The progress message goes out only when no stage was gained. The stage is unchanged here
        // and below max, so stage + 1 is a real stage whose manual requirement is shown.
        if (!tryAdvance(store, ref, playerRef, technique, mastery) && playerRef != null && playerRef.isValid()) {
            MasteryStageRule next = getStage(progress.getStage() + 1);
            playerRef.sendMessage(Text.of("server.cultivation.mastery.playerMsg.studied")
                .param("technique", technique.toNameMessage())
                .param("manuals", String.valueOf(progress.getManuals()))
                .param("required", String.valueOf(next.getRequiredManuals())));
        }
        return true;
    }

    /** Loops advancing while the next stage's requirements are met. Returns true if it advanced. */
    public static boolean tryAdvance(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                     @Nullable PlayerRef playerRef, @Nonnull Technique technique,
                                     @Nonnull TechniqueMasteryComponent mastery) {
        if (!isEnabled()) return false;
        TechniqueMasteryComponent.Progress p = mastery.getOrCreate(technique.getId());
        // Cultivation may be absent; meetsRequirements then fails only those stages that name a
        // required realm.
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        boolean advanced = false;
        // For example, with 500 XP at stage 0 and stages 1 and 2 needing 100 and 300 XP, the loop
        // advances twice and sends a message and post-event for each step.
        while (p.getStage() < getMaxStageIndex()) {
            MasteryStageRule next = getStage(p.getStage() + 1);
            if (!meetsRequirements(p, cultivation, next)) break;
            int targetStage = p.getStage() + 1;

            // A veto stops this step and every later one in the same call; the progress stays and
            // can advance on a later call.
            if (!TechniqueEvents.firePreTechniqueMasteryAdvance(new TechniqueEvents.PreTechniqueMasteryAdvanceEvent(ref, playerRef, technique.getId(), targetStage))) {
                break;
            }

            // The stage is stored before the message and post-event, so listeners read the new
            // stage.
            p.setStage(targetStage);
            advanced = true;
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.mastery.playerMsg.advanced")
                    .param("technique", technique.toNameMessage())
                    .param("stage", stageName(targetStage)));
            }

            TechniqueEvents.fireTechniqueMasteryAdvance(new TechniqueEvents.TechniqueMasteryAdvanceEvent(ref, playerRef, technique.getId(), targetStage));
        }
        return advanced;
    }

    private static boolean meetsRequirements(@Nonnull TechniqueMasteryComponent.Progress progress,
                                             @Nullable CultivationComponent cultivation, @Nonnull MasteryStageRule next) {
        CultivationRealm requiredRealm = next.getRequiredRealm();
        // Realms are compared by enum declaration order, so a realm declared later counts as
        // higher.
        if (requiredRealm != null && (cultivation == null || cultivation.getRealm().ordinal() < requiredRealm.ordinal())) {
            return false;
        }
        // Both thresholds must hold. XP and manuals are not spent on advancing, so requirements
        // are cumulative totals.
        return progress.getXp() >= next.getRequiredXp() && progress.getManuals() >= next.getRequiredManuals();
    }

    public static @Nonnull Message stageName(int stageIndex) {
        getStage(stageIndex);
        // The key suffix is the clamped index; for example, stage 7 in a five-stage table becomes
        // "server.cultivation.mastery.stage.4".
        String key = "server.cultivation.mastery.stage." + Math.max(0, Math.min(getMaxStageIndex(), stageIndex));
        return Text.of(key);
    }

    public static boolean isMaxed(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull String techniqueId) {
        // When mastery is off the stage reads as 0, so this is true only when the table has a
        // single stage.
        return getStageIndex(store, ref, techniqueId) >= getMaxStageIndex();
    }
}
