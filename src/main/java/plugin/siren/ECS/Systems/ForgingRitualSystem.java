/*
 * Drives active forging rituals to an end on a fixed tick interval. Each tick checks that the
 * entity's player is still in the anchor's world, within the configured radius, and has enough qi
 * for this tick's drain. Any failed check interrupts the ritual as a failure whose botch flag
 * comes from rollBotch. Otherwise qi is drained, the HUD refreshed and elapsed time added, and
 * once progress reaches the target duration completeForge rolls the outcome. Success and failure
 * both place the resulting item, spawn a particle, fire a ForgeComplete event and clear the
 * ritual; a botch can also deal explosion damage to the forger.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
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
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.ForgingEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.ForgingRitualComponent;
import plugin.siren.Utils.Config.ForgingConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Forging.ForgingManager;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Text;

/**
 * Advances active forging rituals, draining qi each tick, and resolves completion or failure
 * with particle effects.
 */
public class ForgingRitualSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * Particle ids by outcome: this one on success, the next on a plain failure, the last on a
     * botch.
     */
    private static final String SUCCESS_PARTICLE_ID = "Cultivation_QiGathering";
    private static final String FIZZLE_PARTICLE_ID = "Explosion_Fail";
    private static final String BOTCH_PARTICLE_ID = "Explosion_Small";

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, ForgingRitualComponent> ritualComponentType;

    /**
     * intervalSec is handed to DelayedEntitySystem, which sets how often tick runs; tick uses its
     * dt as elapsed seconds for both qi drain and ritual progress.
     */
    public ForgingRitualSystem(float intervalSec,
                               ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
                               ComponentType<EntityStore, ForgingRitualComponent> ritualComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.ritualComponentType = ritualComponentType;
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        // Built from the injected component types, so only entities carrying both a cultivation
        // and a ritual component are ticked.
        return Query.and(cultivationComponentType, ritualComponentType);
    }

    @Override
    public void tick(float dt,
                     int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (!ForgingManager.isEnabled()) return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        ForgingRitualComponent ritual = archetypeChunk.getComponent(index, ritualComponentType);
        CultivationComponent cultivation = archetypeChunk.getComponent(index, cultivationComponentType);
        // Inactive rituals are skipped without being cleared.
        if (ritual == null || !ritual.isActive() || cultivation == null) return;
        // A ritual with no target item cannot be resolved, because both outcome paths transform
        // that item, so it is cleared silently.
        if (ritual.getTargetItem() == null) {
            ritual.clear();
            return;
        }

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // If the player is gone, the ritual is dropped without placing any item or firing an
        // event.
        if (playerRef == null || !playerRef.isValid()) {
            ritual.clear();
            return;
        }

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        World world = player == null ? null : player.getWorld();
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        ForgingConfig config = Cultivation.getForgingConfig().get();
        boolean interrupted = false;

        // A missing world or transform, or a world name that differs from the anchor's, counts as
        // leaving the forge.
        if (world == null || transform == null || !ritual.getAnchorWorld().equals(world.getName())) {
            interrupted = true;
        } else {
            Vector3d pos = transform.getPosition();
            double dx = pos.x - ritual.getAnchorX();
            double dy = pos.y - ritual.getAnchorY();
            double dz = pos.z - ritual.getAnchorZ();
            double radius = config.getForgeAnchorInteractionRadiusBlocks();
            // Compares squared distance with squared radius. With radius 4 and an offset of (3, 0,
            // 3): 9 + 0 + 9 = 18 > 16, so the ritual is interrupted.
            interrupted = (dx * dx + dy * dy + dz * dz) > radius * radius;
        }

        // With 5 qi per second and dt of 0.5, this tick costs 2.5 qi.
        float drainThisTick = ritual.getQiDrainPerSecond() * dt;
        // Too little qi interrupts the ritual instead of draining what is left; the check only
        // runs if the position check passed.
        if (!interrupted && cultivation.getQi() < drainThisTick) {
            interrupted = true;
        }

        if (interrupted) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.interrupted"));
            resolveFailure(commandBuffer, ref, cultivation, ritual, playerRef,
                    ForgingManager.rollBotch());
            return;
        }

        // The clamp keeps qi from going negative through float rounding.
        cultivation.setQi(Math.max(0f, cultivation.getQi() - drainThisTick));
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
        // Progress only advances on ticks whose drain succeeded.
        ritual.addProgress(dt);

        // With a 10-second target and dt of 0.5, completion is reached on the twentieth paid tick.
        if (ritual.getProgressSeconds() < ritual.getTargetDurationSeconds()) return;

        // transform is non-null here, since a null transform would have set interrupted; the
        // player's position marks the success particle.
        completeForge(commandBuffer, ref, cultivation, ritual, playerRef, transform.getPosition());
    }

    /**
     * Rolls the result for the ritual's tier. A failed roll sends a botched or wasted message and
     * hands off to resolveFailure with the roll's botch flag; a success places the upgraded item,
     * reports it and clears the ritual.
     */
    private static void completeForge(CommandBuffer<EntityStore> commandBuffer,
                                      Ref<EntityStore> ref,
                                      CultivationComponent cultivation,
                                      ForgingRitualComponent ritual,
                                      PlayerRef playerRef,
                                      Vector3d anchorPos) {
        int targetTier = ritual.getTargetTier();
        ForgingManager.RollResult roll = ForgingManager.rollOutcome(targetTier);

        if (!roll.isSuccess()) {
            playerRef.sendMessage(Text.of(roll.isBotch()
                    ? "server.cultivation.forging.playerMsg.botched"
                    : "server.cultivation.forging.playerMsg.wasted"));
            resolveFailure(commandBuffer, ref, cultivation, ritual, playerRef,
                    roll.isBotch());
            return;
        }

        ItemStack targetItem = ritual.getTargetItem();
        ItemStack forged = ForgingManager.applySuccess(targetItem, targetTier, roll.getGrade());
        // placeItem returning false means the forged item had nowhere to go, and the player is
        // told it was lost.
        boolean placed = ForgingManager.placeItem(commandBuffer, ref, forged);

        // The effect spawns whether or not the item was placed.
        ParticleUtil.spawnParticleEffect(SUCCESS_PARTICLE_ID, anchorPos, commandBuffer);
        if (placed) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.forged")
                    .param("tier", RefinementManager.getTierNumeral(targetTier))
                    .param("grade", Text.of(roll.getGrade().getTranslationKey())));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.itemLostNoRoom"));
        }

        // The event reports SUCCESS with the forged item even when placement failed.
        ForgingEvents.fireForgeComplete(new ForgingEvents.ForgeCompleteEvent(ref, playerRef, targetTier,
                ForgingEvents.ForgeOutcome.SUCCESS, roll.getGrade(), forged));
        // Cleared last, because the tier and target item are read from the ritual above.
        ritual.clear();
    }

    /**
     * Shared by interruptions and failed rolls. It applies botch damage first, turns the target
     * into its failed form, shows the matching particle, tries to place the item, fires a BOTCH or
     * FAILED event with no grade, and clears the ritual.
     */
    private static void resolveFailure(CommandBuffer<EntityStore> commandBuffer,
                                       Ref<EntityStore> ref,
                                       CultivationComponent cultivation,
                                       ForgingRitualComponent ritual,
                                       PlayerRef playerRef,
                                       boolean botch) {
        resolveFailureDamage(commandBuffer, ref, cultivation, playerRef, botch);

        int targetTier = ritual.getTargetTier();
        ItemStack targetItem = ritual.getTargetItem();
        ItemStack failed = ForgingManager.applyFailure(targetItem, targetTier);
        ParticleUtil.spawnParticleEffect(botch ? BOTCH_PARTICLE_ID : FIZZLE_PARTICLE_ID,
                anchorPositionOf(commandBuffer, ref, ritual), commandBuffer);

        if (!ForgingManager.placeItem(commandBuffer, ref, failed)) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.itemLostNoRoom"));
        }

        ForgingEvents.fireForgeComplete(new ForgingEvents.ForgeCompleteEvent(ref, playerRef, targetTier,
                botch ? ForgingEvents.ForgeOutcome.BOTCH : ForgingEvents.ForgeOutcome.FAILED, null, failed));
        ritual.clear();
    }

    /**
     * Uses the entity's current position when it has a transform, otherwise the anchor coordinates
     * saved on the ritual.
     */
    @Nonnull
    private static Vector3d anchorPositionOf(CommandBuffer<EntityStore> commandBuffer,
                                             Ref<EntityStore> ref,
                                             ForgingRitualComponent ritual) {
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        return transform != null ? transform.getPosition()
                : new Vector3d(ritual.getAnchorX(), ritual.getAnchorY(), ritual.getAnchorZ());
    }

    private static void resolveFailureDamage(CommandBuffer<EntityStore> commandBuffer,
                                             Ref<EntityStore> ref,
                                             @Nullable CultivationComponent cultivation,
                                             PlayerRef playerRef,
                                             boolean botch) {
        // Only botches hurt, and only when cultivation data is present.
        if (!botch || cultivation == null) return;

        ForgingConfig config = Cultivation.getForgingConfig().get();
        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        EntityStatValue health = statMap == null ? null : statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null) return;

        // Damage is a percentage of max health: with max 100 and a configured 25, the amount is
        // 25.
        float amount = health.getMax() * (config.getForgeBotchExplosionDamagePercentOfMaxHealth() / 100f);
        if (!config.isForgeBotchExplosionLethal()) {
            // When botches are non-lethal, damage is capped so at least one point above the
            // minimum remains. With health 10 and min 0 the cap is 9; at health 1 the cap is 0 and
            // no damage is dealt.
            float survivableMax = health.get() - health.getMin() - 1f;
            amount = Math.min(amount, Math.max(0f, survivableMax));
        }
        if (amount > 0f) {
            // Uses NULL_SOURCE with the ENVIRONMENT cause, so the hit carries no attacking entity.
            DamageSystems.executeDamage(ref, commandBuffer,
                    new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, amount));
        }
    }
}
