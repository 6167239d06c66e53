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

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AlchemyMasteryComponent;
import plugin.siren.ECS.Components.AlchemyRitualComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Alchemy.AlchemyManager;
import plugin.siren.Utils.Alchemy.AlchemyMasteryManager;
import plugin.siren.Utils.Alchemy.PillGrade;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * Drives active cauldron rituals: an ECS {@link DelayedEntitySystem} that
 * queries every entity carrying a
 * {@link CultivationComponent} + {@link AlchemyRitualComponent}, and on each
 * tick checks the interruption conditions (left the cauldron / out of qi),
 * drains qi, advances progress, and on completion rolls
 * {@link AlchemyManager.RollResult} and either awards the brewed pill or wastes
 * the herbs (with a chance of a botch that also damages the brewer).
 */
public class AlchemyRefiningSystem extends DelayedEntitySystem<EntityStore> {

    /** Particle shown on a successful brew — swirling qi gathering. */
    private static final String SUCCESS_PARTICLE_ID = "Cultivation_QiGathering";

    /** Particle shown when a completed brew is wasted. */
    private static final String FIZZLE_PARTICLE_ID = "Explosion_Fail";

    /** Particle shown on a botched refinement — a genuine explosion rather than a simple fizzle. */
    private static final String BOTCH_PARTICLE_ID = "Explosion_Small";

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, AlchemyRitualComponent> ritualComponentType;

    public AlchemyRefiningSystem(float intervalSec,
            ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
            ComponentType<EntityStore, AlchemyRitualComponent> ritualComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.ritualComponentType = ritualComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(cultivationComponentType, ritualComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {

        if (!AlchemyManager.isEnabled())
            return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid())
            return;

        AlchemyRitualComponent ritual = archetypeChunk.getComponent(index, ritualComponentType);
        CultivationComponent cultivation = archetypeChunk.getComponent(index, cultivationComponentType);
        if (ritual == null || !ritual.isActive() || cultivation == null)
            return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            // A missing PlayerRef means the player logged out — there's no one left to notify and no one
            // left to get hurt, so the ritual simply ends without notification.
            ritual.clear();
            return;
        }

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        World world = (player == null) ? null : player.getWorld();
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());

        AlchemyConfig config = Cultivation.getAlchemyConfig().get();

        // --- Interruption check (runs every tick, before any qi gets drained) ---
        boolean interrupted;
        if (world == null || transform == null
                || !ritual.getCauldronWorld().equals(world.getName())) {
            interrupted = true; // no live world reference, or the ritual started in a different world entirely
        } else {
            Vector3d position = transform.getPosition();
            double dx = position.x - ritual.getCauldronX();
            double dy = position.y - ritual.getCauldronY();
            double dz = position.z - ritual.getCauldronZ();
            double radius = config.getCauldronInteractionRadiusBlocks();
            interrupted = (dx * dx + dy * dy + dz * dz) > (radius * radius);
        }

        float drainThisTick = ritual.getQiDrainPerSecond() * dt;
        if (!interrupted && cultivation.getQi() < drainThisTick) {
            interrupted = true; // out of qi — the ritual can't physically continue
        }

        if (interrupted) {
            interruptRitual(commandBuffer, ref, cultivation, ritual, playerRef);
            return;
        }

        // --- Drain qi this tick ---
        cultivation.setQi(Math.max(0F, cultivation.getQi() - drainThisTick));
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);

        // --- Advance progress and check for completion ---
        ritual.addProgress(dt);
        if (ritual.getProgressSeconds() < ritual.getTargetDurationSeconds())
            return;

        completeRitual(commandBuffer, ref, ritual, playerRef, transform.getPosition());
    }

    /** Clear the ritual, tell the player, and roll whether the interruption botches. */
    private static void interruptRitual(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref,
            CultivationComponent cultivation, AlchemyRitualComponent ritual, PlayerRef playerRef) {
        ritual.clear();

        boolean botch = AlchemyManager.rollBotch();

        playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.interrupted"));
        resolveFailure(commandBuffer, ref, cultivation, playerRef, botch);

        awardFailureXp(commandBuffer, ref, playerRef, botch);
    }

    /** Roll the outcome from herb quality and the brewer's alchemy mastery, then award the pill or resolve the failure. */
    private static void completeRitual(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref,
            AlchemyRitualComponent ritual, PlayerRef playerRef, Vector3d cauldronPos) {
        CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());

        String pillEffect = ritual.getPillEffect();
        float herbQualityAvg = ritual.getHerbQualityAvg();
        ritual.clear();

        float masteryFraction = AlchemyMasteryManager.getLadderFraction(commandBuffer, ref);
        AlchemyManager.RollResult roll = AlchemyManager.rollOutcome(herbQualityAvg, masteryFraction);

        if (!roll.isSuccess()) {
            playerRef.sendMessage(Text.of(roll.isBotch()
                    ? "server.cultivation.alchemy.playerMsg.botched"
                    : "server.cultivation.alchemy.playerMsg.wasted"));
            if (cultivation != null)
                resolveFailure(commandBuffer, ref, cultivation, playerRef, roll.isBotch());
            ParticleUtil.spawnParticleEffect(roll.isBotch() ? BOTCH_PARTICLE_ID : FIZZLE_PARTICLE_ID,
                    cauldronPos, commandBuffer);
            awardFailureXp(commandBuffer, ref, playerRef, roll.isBotch());
            return;
        }

        String itemId = AlchemyManager.pillItemIdForEffect(pillEffect);
        if (itemId == null) {
            Cultivation.LOGGER.atWarning().log(
                    "AlchemyRefiningSystem completed a ritual with unknown pill effect '%s'.", pillEffect);
            return;
        }

        boolean awarded = AlchemyManager.awardPill(commandBuffer, ref, itemId, roll.getGrade());
        ParticleUtil.spawnParticleEffect(SUCCESS_PARTICLE_ID, cauldronPos, commandBuffer);
        if (awarded) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.refined")
                    .param("grade", Text.of(roll.getGrade().getTranslationKey())));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.refinedNoRoom"));
        }
        // A successful brew earns mastery whether or not the pill fit in the inventory.
        awardSuccessXp(commandBuffer, ref, playerRef, roll.getGrade());
    }

    /** On a botch, the explosion damages the brewer by a share of their max health. */
    private static void resolveFailure(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref,
            CultivationComponent cultivation, PlayerRef playerRef, boolean botch) {
        if (!botch)
            return;

        AlchemyConfig config = Cultivation.getAlchemyConfig().get();
        float amount;

        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        EntityStatValue health = (statMap == null) ? null : statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null)
            return;

        amount = health.getMax() * (config.getRefineBotchExplosionDamagePercentOfMaxHealth() / 100F);

        if (!config.isRefineBotchExplosionLethal()) {
            // Cap to whatever health can actually survive — leave the player 1 above minimum health when this is off.
            float survivableMax = health.get() - health.getMin() - 1F;
            amount = Math.min(amount, Math.max(0F, survivableMax));
        }

        if (amount > 0F) {
            DamageSystems.executeDamage(ref, commandBuffer,
                    new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, amount));
        }
    }

    /** Brewing successfully — base mastery XP plus a bonus per grade step. */
    private static void awardSuccessXp(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref,
            PlayerRef playerRef, PillGrade grade) {
        AlchemyMasteryComponent meta = AlchemyMasteryManager.getOrCreate(commandBuffer, ref);
        float xp = AlchemyMasteryManager.getBaseXpPerSuccess()
                + AlchemyMasteryManager.getXpPerGradeStep() * grade.ordinal();
        int gained = AlchemyMasteryManager.addXp(commandBuffer, ref, meta, playerRef, xp);
        if (gained > 0) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.masteryLevelUp")
                    .param("level", String.valueOf(meta.getLevel())));
        }
    }

    /** Brewing failed — a reduced slice of the same base mastery XP; a botch earns nothing. */
    private static void awardFailureXp(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref,
            PlayerRef playerRef, boolean botch) {
        if (botch)
            return;

        AlchemyMasteryComponent meta = AlchemyMasteryManager.getOrCreate(commandBuffer, ref);
        float xp = AlchemyMasteryManager.getBaseXpPerSuccess() * AlchemyMasteryManager.getXpFailureFraction();
        int gained = AlchemyMasteryManager.addXp(commandBuffer, ref, meta, playerRef, xp);
        if (gained > 0) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.masteryLevelUp")
                    .param("level", String.valueOf(meta.getLevel())));
        }
    }
}
