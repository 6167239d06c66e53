package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * {@code sect inscribe} — inscribe the technique of the held manual into the
 * sect, or clear the inscription when the hand is empty.
 *
 * <p>Allowed for the leader (or an admin with bypass) and for members holding
 * an {@link Sect#hasInscriptionRight inscription right}. The caller must stand
 * inside the sect hall's chunk. The manual is consumed on success; a
 * non-leader spends their inscription right.
 */
public class SectInscribeCmd extends AbstractPlayerCommand {
    public SectInscribeCmd() {
        super("inscribe", "server.commands.sect.inscribe.desc");
        requirePermission("cultivation.sect");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        if (!Cultivation.getSectConfig().get().isSectInscriptionEnabled()) {
            SectMessages.sendError(playerRef, SectManager.Result.INSCRIPTION_DISABLED);
            return;
        }
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        if (sect == null) {
            SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
            return;
        }

        UUID actor = playerRef.getUuid();
        // Admin bypass counts as leader everywhere below: it may clear the inscription and never
        // spends an inscription right.
        boolean leader = sect.isLeader(actor)
                || AdminBypass.isActive(actor);
        // This is checked separately from leader. A leader who also holds a right keeps it,
        // because only non-leaders spend it.
        boolean holder = sect.hasInscriptionRight(actor);
        if (!leader && !holder) {
            SectMessages.sendError(playerRef, SectManager.Result.NOT_LEADER);
            return;
        }
        if (!sect.hasHall()) {
            SectMessages.sendError(playerRef, SectManager.Result.NO_HALL);
            return;
        }
        // This must follow the hall check, because the position test compares against the hall's
        // world and chunk.
        if (!isStandingInHall(store, ref, world, sect)) {
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.notAtHall"));
            return;
        }

        // Empty hand clears the inscription; only the leader (or admin bypass) may do so.
        LifeBoundManager.HeldItemLocation held =
                LifeBoundManager.locateHeldItem(store, ref);
        // A right holder with an empty hand is refused, so holders can inscribe but never clear.
        if (held == null) {
            if (!leader) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_LEADER);
                return;
            }
            clearInscription(playerRef, sect);
            return;
        }

        // The manual is identified by its item id in the registry.
        ManualRegistry.Manual manual =
                ManualRegistry.byItemId(held.stack().getItemId());
        if (manual == null || !manual.teachesTechnique()) {
            SectMessages.sendError(playerRef, SectManager.Result.NOT_A_TECHNIQUE_MANUAL);
            return;
        }
        Technique technique = Technique.fromId(manual.techniqueId());
        if (technique == null) {
            // Unknown technique id — never consume an item we cannot teach.
            SectMessages.sendError(playerRef, SectManager.Result.NOT_A_TECHNIQUE_MANUAL);
            return;
        }

        // Inscribe first, consume second: if the manager rejects, the manual stays in the hand.
        String previous = sect.getInscribedTechnique();
        SectManager.Result result = SectManager.inscribe(actor, technique.getId());
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        ItemStackSlotTransaction consumed =
                held.container().removeItemStackFromSlot(held.slot(), held.stack(), 1);
        if (!consumed.succeeded()) {
            // Removal failed — restore the previous inscription.
            SectManager.inscribe(actor, previous == null ? "" : previous);
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.inscribeRolledBack"));
            return;
        }

        // Only a non-leader spends their inscription right.
        if (holder && !leader) SectManager.consumeInscriptionRight(actor);
        SectManager.broadcast(sect, Text.of("server.commands.sect.playerMsg.inscribed")
                .param("technique", technique.toNameMessage()));
    }

    /** Wipe the inscription (empty-hand {@code inscribe}), leader-gated by the caller. */
    private static void clearInscription(PlayerRef playerRef, Sect sect) {
        // With no inscription the manager is not called, and the caller gets its own message
        // rather than an error result.
        if (!sect.hasInscription()) {
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.nothingInscribed"));
            return;
        }
        SectManager.Result cleared = SectManager.clearInscription(playerRef.getUuid());
        if (cleared != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, cleared);
            return;
        }
        SectManager.broadcast(sect, Text.of("server.commands.sect.playerMsg.inscriptionCleared"));
    }

    /**
     * The declared sect hall is a whole chunk; standing anywhere inside it, in
     * the hall's world, counts.
     */
    private static boolean isStandingInHall(Store<EntityStore> store, Ref<EntityStore> ref,
                                            World world, Sect sect) {
        TransformComponent transform =
                store.getComponent(ref, TransformComponent.getComponentType());
        // An entity without a transform counts as outside the hall.
        if (transform == null) return false;
        Vector3d pos = transform.getPosition();
        // floor comes before the int cast because the cast truncates toward zero. x = -0.5 floors
        // to block -1, where truncation would give block 0 on the other side of the axis.
        return world.getName().equals(sect.getHallWorld())
                && ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)) == sect.getHallChunkX()
                && ChunkUtil.chunkCoordinate((int) Math.floor(pos.z)) == sect.getHallChunkZ();
    }
}
