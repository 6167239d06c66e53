package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.SecretRealmConfig;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmTier;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;

/**
 * The Secret Realm clock and scheduled roll: each pass it closes whatever has run its
 * course and, if the world's roll has come up and there is room, opens a new realm
 * near a randomly chosen player. Heavenly and sea worlds never get realms.
 */
public class SecretRealmScheduleSystem extends DelayedSystem<EntityStore> {

    /** How many candidate positions one roll tries before giving up until the next roll. */
    private static final int MAX_PLACEMENT_ATTEMPTS = 6;

    public SecretRealmScheduleSystem(final float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(final float dt, int systemIndex, @Nonnull final Store<EntityStore> store) {
        if (!SecretRealmManager.isEnabled()) {
            return;
        }

        final long now = System.currentTimeMillis();
        // Close expired realms first.
        SecretRealmManager.sweep(now);

        final World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        final SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();
        final String worldName = world.getName();

        if (HeavenlyRealmManager.isHeavenlyWorld(worldName)) {
            return;
        }
        if (SeaOfConsciousnessManager.isSeaWorld(worldName)) {
            return;
        }

        // Each tier keeps its own budget and its own clock, so a world at its ordinary
        // cap still rolls for a court, and vice versa.
        if (config.isScheduleEnabled()) {
            tryOpenScheduled(store, world, worldName, now, config, SecretRealmTier.ORDINARY);
        }
        if (config.isCourtEnabled()) {
            tryOpenScheduled(store, world, worldName, now, config, SecretRealmTier.IMMORTAL_COURT);
        }
    }

    /**
     * One tier's scheduled roll. The cap is compared before any placement work, so a full
     * world only resets its clock.
     */
    private void tryOpenScheduled(@Nonnull final Store<EntityStore> store,
                                  @Nonnull final World world,
                                  @Nonnull final String worldName,
                                  final long now,
                                  @Nonnull final SecretRealmConfig config,
                                  @Nonnull final SecretRealmTier tier) {
        final boolean court = tier == SecretRealmTier.IMMORTAL_COURT;
        final boolean due = court ? SecretRealmManager.isCourtScheduleDue(worldName, now)
                : SecretRealmManager.isScheduleDue(worldName, now);
        if (!due) {
            return;
        }
        final int maxConcurrent = court ? config.getCourtMaxConcurrentPerWorld()
                : config.getMaxConcurrentPerWorld();
        if (SecretRealmManager.countOpenInWorld(worldName, now, tier) >= maxConcurrent) {
            scheduleNext(worldName, now, tier);
            return;
        }

        final Collection<PlayerRef> players = world.getPlayerRefs();
        if (players.isEmpty()) {
            return;
        }

        // Anchor the placement at a random player's position.
        final PlayerRef anchor = pickRandom(players);
        final Ref<EntityStore> anchorRef = anchor.getReference();
        final TransformComponent transform = anchorRef != null && anchorRef.isValid()
                ? store.getComponent(anchorRef, TransformComponent.getComponentType()) : null;
        if (transform == null) {
            scheduleNext(worldName, now, tier);
            return;
        }
        final Vector3d pos = transform.getPosition();
        final int anchorChunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        final int anchorChunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        final int minRadius = Math.min(config.getScheduleAnchorMinRadiusChunks(), config.getScheduleAnchorMaxRadiusChunks());
        final int maxRadius = Math.max(config.getScheduleAnchorMinRadiusChunks(), config.getScheduleAnchorMaxRadiusChunks());

        for (int attempt = 0; attempt < MAX_PLACEMENT_ATTEMPTS; attempt++) {
            final int radius = minRadius + ThreadLocalRandom.current().nextInt(Math.max(1, maxRadius - minRadius + 1));
            final double angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
            final int candidateX = anchorChunkX + (int) Math.round(Math.cos(angle) * radius);
            final int candidateZ = anchorChunkZ + (int) Math.round(Math.sin(angle) * radius);

            if (!SecretRealmManager.canOpenAt(worldName, candidateX, candidateZ)) {
                continue;
            }

            SecretRealmManager.openScheduled(worldName, candidateX, candidateZ, tier);
            break;
        }

        // Reset regardless, so a failed placement waits for the next roll.
        scheduleNext(worldName, now, tier);
    }

    /** Resets the clock of the tier that fired, and never the other one. */
    private static void scheduleNext(@Nonnull final String worldName, final long now, @Nonnull final SecretRealmTier tier) {
        if (tier == SecretRealmTier.IMMORTAL_COURT) {
            SecretRealmManager.scheduleNextCourtRoll(worldName, now);
        } else {
            SecretRealmManager.scheduleNextRoll(worldName, now);
        }
    }

    @Nonnull
    private static PlayerRef pickRandom(@Nonnull final Collection<PlayerRef> players) {
        final int target = ThreadLocalRandom.current().nextInt(players.size());
        int index = 0;
        for (final PlayerRef player : players) {
            if (index++ == target) {
                return player;
            }
        }
        return players.iterator().next();
    }

}
