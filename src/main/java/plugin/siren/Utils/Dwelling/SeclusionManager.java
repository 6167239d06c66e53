package plugin.siren.Utils.Dwelling;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * Closed-door seclusion: a cultivator who logs out while meditating inside their own abode (or their
 * sect's hall) keeps gathering Seclusion-Qi-Per-Hour while offline, credited when they next log in.
 * <p>
 * The start time is kept on the {@link CultivationComponent}, which is saved with the player. Only
 * the hours the abode's upkeep was paid for count, at most Seclusion-Max-Hours per absence; with
 * Seclusion-Drains-Spring the Qi is drawn from the abode's Spirit Spring instead of created.
 */
public final class SeclusionManager {

    private static final long MILLIS_PER_HOUR = 3_600_000L;

    private SeclusionManager() {
    }

    /**
     * On logout (world thread, entity still valid): enters seclusion when seclusion is enabled and the
     * player is meditating inside a sustained abode of their own or of their sect.
     */
    public static void enterOnDisconnect(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                         @Nonnull UUID uuid, @Nonnull String worldName) {
        if (!isEnabled()) {
            return;
        }
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        if (cultivation == null || state == null || !state.isMeditating()) {
            return;
        }
        long now = System.currentTimeMillis();
        Dwelling dwelling = dwellingAt(store, ref, worldName, uuid);
        if (dwelling == null || !DwellingManager.isSustained(dwelling, now)) {
            return;
        }
        cultivation.setSeclusionStartMillis(now);
    }

    /**
     * On join (world thread): ends a seclusion begun at logout and credits its Qi, telling the player
     * what it came to. The seclusion ends either way; nothing is credited when seclusion was switched
     * off meanwhile, or the player is no longer inside an abode of their own.
     */
    public static void settleOnJoin(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull CultivationComponent cultivation, @Nonnull PlayerRef playerRef,
                                    @Nonnull UUID uuid, @Nonnull String worldName) {
        long start = cultivation.getSeclusionStartMillis();
        if (start <= 0L) {
            return;
        }
        cultivation.setSeclusionStartMillis(0L);
        if (!isEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        Dwelling dwelling = dwellingAt(store, ref, worldName, uuid);
        if (dwelling == null) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.seclusionLost"));
            return;
        }
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        // Only the hours the upkeep was paid for count, capped per absence.
        long end = config.isUpkeepEnabled() ? Math.min(now, dwelling.getUpkeepUntilMillis()) : now;
        long capMillis = (long) (Math.max(0.0f, config.getSeclusionMaxHours()) * MILLIS_PER_HOUR);
        long counted = Math.min(Math.max(0L, end - start), capMillis);
        float hours = counted / (float) MILLIS_PER_HOUR;
        float qi = hours * Math.max(0.0f, config.getSeclusionQiPerHour());
        if (qi > 0.0f && config.isSeclusionDrainsSpring()) {
            DwellingManager.sweep(now); // bring the spring up to date before drawing on it
            qi = DwellingManager.drawFromSpring(dwelling, qi);
        }
        String hoursText = String.format(Locale.ROOT, "%.1f", hours);
        if (qi <= 0.0f) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.seclusionEmpty")
                    .param("hours", hoursText));
            return;
        }
        CultivationManager.addQi(store, ref, cultivation, qi, playerRef);
        playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.seclusionSettled")
                .param("hours", hoursText)
                .param("qi", Math.round(qi)));
    }

    private static boolean isEnabled() {
        return DwellingManager.isEnabled() && Cultivation.getDwellingConfig().get().isSeclusionEnabled();
    }

    /** The abode of the player's own (personal or sect hall) enclosing where the player stands, or null. */
    @Nullable
    private static Dwelling dwellingAt(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                       @Nonnull String worldName, @Nonnull UUID uuid) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return null;
        }
        Vector3d pos = transform.getPosition();
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        return DwellingManager.getOwnDwellingAt(worldName, chunkX, chunkZ, uuid);
    }
}
