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
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.BreedingEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BreedingRitualComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Beast.BeastBreedingManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Config.BreedingConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * Drives active breeding rituals. Modelled closely on
 * {@link AlchemyRefiningSystem}: an ECS {@link DelayedEntitySystem} that
 * queries every entity carrying a
 * {@link CultivationComponent} + {@link BreedingRitualComponent}, and on each
 * tick checks the interruption conditions (partner no longer reciprocating
 * this same ritual / left the pen / out of qi), drains qi, advances progress,
 * and on completion awards one egg item to the primary breeder only.
 *
 * <p>Reciprocity is checked by entity index rather than direct {@link Ref}
 * equality.
 */
public class BeastBreedingSystem extends DelayedEntitySystem<EntityStore> {

    /** Particle shown on a successful egg earn — swirling qi gathering, matching AlchemyRefiningSystem's own success particle. */
    private static final String SUCCESS_PARTICLE_ID = "Cultivation_QiGathering";

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, BreedingRitualComponent> ritualComponentType;

    public BeastBreedingSystem(float intervalSec,
            ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
            ComponentType<EntityStore, BreedingRitualComponent> ritualComponentType) {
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

        if (!BeastBreedingManager.isEnabled())
            return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid())
            return;

        BreedingRitualComponent ritual = archetypeChunk.getComponent(index, ritualComponentType);
        CultivationComponent cultivation = archetypeChunk.getComponent(index, cultivationComponentType);
        if (ritual == null || !ritual.isActive() || cultivation == null)
            return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            // Logged out — same cleanup-not-notification reasoning as AlchemyRefiningSystem: no one left to tell.
            ritual.clear();
            return;
        }

        // Reciprocity check — the partner must still be in an active ritual pointing back at us.
        // On the closing tick the partner may have finished (and cleared) first in this same pass.
        boolean finishing = ritual.getProgressSeconds() + dt >= ritual.getTargetDurationSeconds();
        boolean interrupted = !finishing && !partnerStillLinked(commandBuffer, ref, ritual);
        World world = null;
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());

        // Proximity check — still in the ritual's world and within the pen radius.
        if (!interrupted) {
            Player player = commandBuffer.getComponent(ref, Player.getComponentType());
            world = (player == null) ? null : player.getWorld();
            if (world == null || transform == null
                    || !ritual.getPenWorld().equals(world.getName())) {
                interrupted = true;
            } else {
                Vector3d position = transform.getPosition();
                double dx = position.x - ritual.getPenX();
                double dy = position.y - ritual.getPenY();
                double dz = position.z - ritual.getPenZ();
                double radius = Cultivation.getBreedingConfig().get().getBreedingPenRadiusBlocks();
                interrupted = (dx * dx + dy * dy + dz * dz) > (radius * radius);
            }
        }

        float drainThisTick = ritual.getQiDrainPerSecond() * dt;
        if (!interrupted && cultivation.getQi() < drainThisTick) {
            interrupted = true;
        }

        if (interrupted) {
            String partnerName = ritual.getPartnerName();
            ritual.clear();
            // Only this side is notified here.
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.interrupted")
                    .param("player", partnerName));
            return;
        }

        // --- Drain qi this tick (both breeders drain independently, each tick their own component) ---
        cultivation.setQi(Math.max(0F, cultivation.getQi() - drainThisTick));
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);

        // --- Advance progress and check for completion ---
        ritual.addProgress(dt);
        if (ritual.getProgressSeconds() < ritual.getTargetDurationSeconds())
            return;

        complete(commandBuffer, ref, ritual, playerRef, transform == null ? null : transform.getPosition());
    }

    /**
     * True when {@code partnerRef}'s own {@link BreedingRitualComponent} is
     * still active AND still pointing back at {@code myRef} — compared by
     * entity index per this class's javadoc, not direct ref equality.
     */
    private boolean partnerStillLinked(@Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> myRef, @Nonnull BreedingRitualComponent ritual) {
        Ref<EntityStore> partnerRef = ritual.getPartnerRef();
        if (partnerRef == null || !partnerRef.isValid())
            return false;

        BreedingRitualComponent partnerRitual = commandBuffer.getComponent(partnerRef, ritualComponentType);
        if (partnerRitual == null || !partnerRitual.isActive())
            return false;

        Ref<EntityStore> partnersPartner = partnerRitual.getPartnerRef();
        return partnersPartner != null && partnersPartner.isValid()
                && partnersPartner.getIndex() == myRef.getIndex();
    }

    /** The pair survived the ritual — award an egg to the {@code primary} breeder only, clear this side. */
    private static void complete(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
            @Nonnull BreedingRitualComponent ritual, @Nonnull PlayerRef playerRef, Vector3d penPos) {
        // Capture the primary flag, offspring role and partner name before clearing the ritual.
        boolean primary = ritual.isPrimary();
        String offspringRoleId = ritual.getOffspringSpeciesRoleId();
        String partnerName = ritual.getPartnerName();
        ritual.clear();

        if (penPos != null) {
            ParticleUtil.spawnParticleEffect(SUCCESS_PARTICLE_ID, penPos, commandBuffer);
        }

        if (!primary) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.completedPartner")
                    .param("player", partnerName));
            return;
        }

        BeastSpecies offspring = BeastRegistry.get(offspringRoleId);
        if (offspring == null) {
            // The offspring species is no longer registered.
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.offspringGone"));
            return;
        }

        ItemStack egg = BeastBreedingManager.buildEggStack(offspringRoleId,
                ritual.getOwnSpeciesRoleId(), ritual.getPartnerSpeciesRoleId(),
                ritual.getOffspringTraits(), ritual.getOffspringQuality());
        boolean awarded = BeastBreedingManager.awardEgg(commandBuffer, ref, egg);
        BreedingConfig config = Cultivation.getBreedingConfig().get();
        if (awarded) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.completed")
                    .param("player", partnerName)
                    .param("hours", String.valueOf(Math.round(
                            (config.getIncubationHoursMin() + config.getIncubationHoursMax()) / 2F))));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.completedNoRoom"));
        }

        // Cross-plugin API — parents fall back to the offspring species when no longer registered.
        BeastSpecies parentA = orElse(BeastRegistry.get(ritual.getOwnSpeciesRoleId()), offspring);
        BeastSpecies parentB = orElse(BeastRegistry.get(ritual.getPartnerSpeciesRoleId()), offspring);
        BreedingEvents.fireBeastBreed(new BreedingEvents.BeastBreedEvent(playerRef, null,
                parentA, parentB, offspring, ritual.getOffspringQuality()));
    }

    private static BeastSpecies orElse(BeastSpecies value, BeastSpecies fallback) {
        return value != null ? value : fallback;
    }
}
