package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.TalismanEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.TalismanInscribeComponent;
import plugin.siren.ECS.Components.TalismanMasteryComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TalismanConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Talisman.TalismanGrade;
import plugin.siren.Utils.Talisman.TalismanManager;
import plugin.siren.Utils.Talisman.TalismanMasteryManager;
import plugin.siren.Utils.Text;

/**
 * System ticker for active inscription rituals.
 *
 * <p>Each entity carrying both a {@link CultivationComponent} and a {@link TalismanInscribeComponent}
 * is advanced on every delayed tick. Per-tick responsibilities:
 *
 * <ul>
 *   <li><b>Interruption.</b> If the player is in no world or a different world than the desk, has
 *       walked beyond {@code deskInteractionRadiusBlocks}, or Qi can't cover this tick's drain, the
 *       ritual stops. A non-botched interruption still grants failure XP.</li>
 *   <li><b>Qi drain.</b> The ritual's per-second Qi drain is taken from the inscriber's Qi store
 *       and the cultivation HUD is refreshed.</li>
 *   <li><b>Progress.</b> The accumulator increments by the elapsed time of this tick. Once it
 *       reaches the ritual's target duration, the outcome roll runs and either awards the
 *       talisman or fails the inscription.</li>
 * </ul>
 *
 * <p>Every roll reads {@link TalismanMasteryManager#getLadderFraction}.
 */
public class TalismanInscribeSystem extends DelayedEntitySystem<EntityStore> {

    /** Particle for a successful inscription. */
    private static final String SUCCESS_PARTICLE_ID = "Cultivation_QiGathering";

    /** Particle for a failed (non-botched) inscription. */
    private static final String FIZZLE_PARTICLE_ID = "Explosion_Fail";

    /** Particle for a botched inscription. */
    private static final String BOTCH_PARTICLE_ID = "Explosion_Small";

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, TalismanInscribeComponent> inscribeComponentType;

    /**
     * The interval is passed to the delayed ticker, and dt in tick is the time that elapsed
     * between runs.
     */
    public TalismanInscribeSystem(float intervalSec,
                                  ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
                                  ComponentType<EntityStore, TalismanInscribeComponent> inscribeComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.inscribeComponentType = inscribeComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only entities holding both components are ticked. The Player, transform, dao and stat
        // components are looked up per tick and may be missing.
        return Query.and(cultivationComponentType, inscribeComponentType);
    }

    @Override
    public void tick(float dt,
                     int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // While the feature is disabled, active rituals are frozen. Qi is not drained, progress
        // does not advance and the state is not cleared.
        if (!TalismanManager.isEnabled()) return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        TalismanInscribeComponent state = archetypeChunk.getComponent(index, inscribeComponentType);
        CultivationComponent cultivation = archetypeChunk.getComponent(index, cultivationComponentType);
        // An inactive component can stay on the entity. It matches the query but is skipped here.
        if (state == null || !state.isActive() || cultivation == null) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            // Player gone mid-ritual — abandon the run silently; the in-flight progress is lost.
            state.clear();
            return;
        }

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        World world = player != null ? player.getWorld() : null;
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());

        TalismanConfig cfg = Cultivation.getTalismanConfig().get();

        boolean interrupted = false;
        // The world is null when the Player component is absent, which counts as an interruption.
        if (world == null || transform == null) {
            interrupted = true;
        } else if (!state.getDeskWorld().equals(world.getName())) {
            interrupted = true;
        } else {
            Vector3d pos = transform.getPosition();
            double dx = pos.x - state.getDeskX();
            double dy = pos.y - state.getDeskY();
            double dz = pos.z - state.getDeskZ();
            double radius = cfg.getDeskInteractionRadiusBlocks();
            // This compares squared distances, so no square root is needed. For example, a radius
            // of 4 allows a squared distance up to 16, and the check covers the vertical axis too.
            if (dx * dx + dy * dy + dz * dz > radius * radius) interrupted = true;
        }

        // The drain scales with the real elapsed time, not a fixed step. For example, 2 Qi per
        // second with dt 0.5 takes 1 Qi this tick.
        float drain = state.getQiDrainPerSecond() * dt;
        // Qi must cover the whole tick's drain. If it falls short, the ritual is interrupted and
        // no partial amount is taken.
        if (!interrupted && cultivation.getQi() < drain) interrupted = true;

        if (interrupted) {
            interruptRitual(commandBuffer, ref, cultivation, state, playerRef);
            return;
        }

        // Drain Qi this tick.
        cultivation.setQi(Math.max(0f, cultivation.getQi() - drain));
        // The HUD is refreshed on every draining tick so the shown Qi follows the drain.
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);

        state.addProgress(dt);
        // The ritual completes on the first tick where progress reaches the target. For example, a
        // 10 second target with a 1 second interval needs 10 uninterrupted ticks.
        if (state.getProgressSeconds() >= state.getTargetDurationSeconds()) {
            // The transform is non-null here, since a missing transform sets the interrupted flag
            // above.
            Vector3d inscriberPos = transform.getPosition();
            completeRitual(commandBuffer, ref, state, playerRef, inscriberPos);
        }
    }

    /**
     * Tears the in-flight ritual down because the player detached from it. Resets the desk
     * component, rolls the botch chance, applies the failure resolution and grants failure XP
     * unless the run botched.
     */
    private static void interruptRitual(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nonnull CultivationComponent cultivation,
                                        @Nonnull TalismanInscribeComponent state,
                                        @Nonnull PlayerRef playerRef) {
        String talismanId = state.getTalismanId();
        DaoElement element = DaoElement.fromName(state.getElement());
        // The talisman id and element are read before the state is cleared. Clearing first means
        // the next tick sees an inactive state and skips this entity.
        state.clear();
        // This botch roll takes no mastery or affinity input, unlike the outcome roll on
        // completion.
        boolean botched = TalismanManager.rollBotch();
        playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.interrupted"));

        // A botch damages the inscriber; the resolution is applied to the player entity.
        resolveFailure(commandBuffer, ref, cultivation, playerRef, botched);
        awardFailureXp(commandBuffer, ref, playerRef, botched);

        // If the element can't be resolved, no event fires. The message, the damage and the
        // failure XP still apply.
        if (element != null) {
            TalismanEvents.fireInscribeComplete(new TalismanEvents.InscribeCompleteEvent(
                    ref, playerRef, talismanId, element,
                    botched ? TalismanEvents.InscribeOutcome.BOTCH : TalismanEvents.InscribeOutcome.FAILED,
                    null, null
            ));
        }
    }

    /**
     * Applies the consequence of a failed inscription. Only a botch hurts the inscriber: it deals a
     * configured percentage of max health as environment damage through {@link DamageSystems},
     * capped to leave the inscriber alive unless the explosion is configured as lethal.
     *
     * @param botched {@code true} for a botched run; {@code false} does nothing.
     */
    private static void resolveFailure(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull CultivationComponent cultivation,
                                       @Nonnull PlayerRef playerRef,
                                       boolean botched) {
        if (!botched) return;

        TalismanConfig cfg = Cultivation.getTalismanConfig().get();

        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        EntityStatValue health = statMap != null ? statMap.get(DefaultEntityStatTypes.getHealth()) : null;
        if (health == null) return;

        // For example, a max health of 100 at 25 percent deals 25. In the non-lethal case with
        // current health 10 and min 0, the cap is 9, so 9 is dealt.
        float damage = health.getMax() * (cfg.getInscribeBotchExplosionDamagePercentOfMaxHealth() / 100f);
        if (!cfg.isInscribeBotchExplosionLethal()) {
            // Cap so the victim never lands below min+1.
            float cap = health.get() - health.getMin() - 1f;
            damage = Math.min(damage, Math.max(0f, cap));
        }
        // At or below min+1 the cap becomes 0, so a non-lethal botch deals nothing. A configured
        // percentage of zero also deals nothing.
        if (damage <= 0f) return;

        DamageSystems.executeDamage(ref, commandBuffer, new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, damage));
    }

    private static void completeRitual(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull TalismanInscribeComponent state,
                                       @Nonnull PlayerRef playerRef,
                                       @Nonnull Vector3d inscriberPos) {
        // Cultivation is looked up again here. If it is missing, a botch still sends its message,
        // particle and event, but deals no damage.
        CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        String talismanId = state.getTalismanId();
        DaoElement element = DaoElement.fromName(state.getElement());
        state.clear();

        // The state is already cleared, so this run ends with no XP, no particle and no event.
        if (element == null) {
            Cultivation.LOGGER.atWarning().log(
                    "TalismanInscribeSystem completed a ritual with no element recorded (talisman '%s').", talismanId);
            return;
        }

        // The roll uses the mastery-ladder fraction and the dao affinity for the element.
        float masteryFlat = TalismanMasteryManager.getLadderFraction(commandBuffer, ref);
        DaoComponent dao = commandBuffer.getComponent(ref, DaoComponent.getComponentType());
        float affinityFrac = TalismanManager.affinityFraction(dao, element);

        TalismanEvents.PreInscribeCompleteEvent pre =
                new TalismanEvents.PreInscribeCompleteEvent(ref, playerRef, talismanId, element, masteryFlat, affinityFrac);
        // A listener that cancels the event ends the run with nothing granted and nothing sent.
        // The state is already cleared.
        if (!TalismanEvents.firePreInscribeComplete(pre)) return;

        // The roll reads the fractions from the event object rather than the locals above. This
        // lets the values carried after listeners ran decide the outcome.
        TalismanManager.RollResult result = TalismanManager.rollOutcome(
                pre.masteryLadderFraction(), pre.affinityFraction());

        if (!result.isSuccess()) {
            String key = result.isBotch() ? "server.cultivation.talisman.playerMsg.botched"
                    : "server.cultivation.talisman.playerMsg.wasted";
            playerRef.sendMessage(Text.of(key));
            // resolveFailure only hurts the inscriber on a botch, so calling it for every failure is safe.
            if (cultivation != null) {
                resolveFailure(commandBuffer, ref, cultivation, playerRef, result.isBotch());
            }
            ParticleUtil.spawnParticleEffect(
                    result.isBotch() ? BOTCH_PARTICLE_ID : FIZZLE_PARTICLE_ID,
                    inscriberPos,
                    commandBuffer
            );
            awardFailureXp(commandBuffer, ref, playerRef, result.isBotch());
            TalismanEvents.fireInscribeComplete(new TalismanEvents.InscribeCompleteEvent(
                    ref, playerRef, talismanId, element,
                    result.isBotch() ? TalismanEvents.InscribeOutcome.BOTCH : TalismanEvents.InscribeOutcome.FAILED,
                    null, null
            ));
            return;
        }

        // The success particle, success XP and SUCCESS event follow whether or not the talisman
        // was delivered. Only the message differs.
        boolean delivered = TalismanManager.awardTalisman(commandBuffer, ref, talismanId, result.getGrade(), element);
        ParticleUtil.spawnParticleEffect(SUCCESS_PARTICLE_ID, inscriberPos, commandBuffer);

        if (delivered) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.inscribed")
                    .param("grade", Text.of(result.getGrade().getTranslationKey()))
                    .param("element", Text.of(element.getTranslationKey())));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.inscribedNoRoom"));
        }

        awardSuccessXp(commandBuffer, ref, playerRef, result.getGrade());
        TalismanEvents.fireInscribeComplete(new TalismanEvents.InscribeCompleteEvent(
                ref, playerRef, talismanId, element,
                TalismanEvents.InscribeOutcome.SUCCESS, result.getGrade(), null
        ));
    }

    /**
     * Awards the success XP grant via {@link TalismanMasteryManager}. The grant scales with grade.
     */
    private static void awardSuccessXp(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull PlayerRef playerRef,
                                       @Nonnull TalismanGrade grade) {
        TalismanMasteryComponent mastery = TalismanMasteryManager.getOrCreate(commandBuffer, ref);
        // XP depends on the grade's ordinal, so reordering the grade enum changes the grants. For
        // example, a base of 10 and a step of 5 at ordinal 2 gives 20.
        float gained = TalismanMasteryManager.getBaseXpPerSuccess()
                + TalismanMasteryManager.getXpPerGradeStep() * grade.ordinal();
        int levelsGained = TalismanMasteryManager.addXp(commandBuffer, ref, mastery, playerRef, gained);
        if (levelsGained > 0) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.masteryLevelUp")
                    .param("level", String.valueOf(mastery.getLevel())));
        }
    }

    /**
     * Awards a failure-XP grant, a fraction of the base success XP. Suppressed entirely when the
     * run botched.
     */
    private static void awardFailureXp(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull PlayerRef playerRef,
                                       boolean botched) {
        // Botched runs earn no XP.
        if (botched) return;

        TalismanMasteryComponent mastery = TalismanMasteryManager.getOrCreate(commandBuffer, ref);
        // For example, a base of 10 with a failure fraction of 0.25 gives 2.5 XP.
        float gained = TalismanMasteryManager.getBaseXpPerSuccess() * TalismanMasteryManager.getXpFailureFraction();
        int levelsGained = TalismanMasteryManager.addXp(commandBuffer, ref, mastery, playerRef, gained);
        if (levelsGained > 0) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.masteryLevelUp")
                    .param("level", String.valueOf(mastery.getLevel())));
        }
    }
}
