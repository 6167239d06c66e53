package plugin.siren.Utils.Mission;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.SectMissionType;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * The sect-mission layer: a mission-type registry extensible from code, progress metering into the
 * member-keyed progress records, completion rewards (sect contribution) and the event hooks that
 * credit the passive metrics.
 */
public final class MissionManager {

    /** Outcome of a deposit into a mission. */
    public enum Result {
        SUCCESS, DISABLED, NOT_IN_SECT, NO_SUCH_MISSION, MISSION_DISABLED,
        WRONG_MISSION_KIND, WRONG_ITEM, RANK_TOO_LOW, ON_COOLDOWN
    }

    private static final List<SectMissionType> EXTRA_MISSION_TYPES = new ArrayList<>();

    /** Live meditation session starts per player (UUID → epoch ms). */
    private static final Map<UUID, Long> MEDITATION_START = new ConcurrentHashMap<>();

    private MissionManager() {}

    public static boolean isEnabled() {
        return SectManager.isEnabled() && Cultivation.getSectConfig().get().isSectMissionsEnabled();
    }

    // ====================================================================== registry

    /** Adds a code-defined mission type to the registry, replacing any type with the same id. */
    public static synchronized void registerMissionType(@Nullable SectMissionType type) {
        if (type == null || type.getId() == null || type.getId().isBlank()) return;
        EXTRA_MISSION_TYPES.removeIf(t -> t.getId().equalsIgnoreCase(type.getId()));
        EXTRA_MISSION_TYPES.add(type);
    }

    /** Union of the configured types and the code-defined ones; configured ids win. */
    @Nonnull
    public static List<SectMissionType> getAllMissionTypes() {
        List<SectMissionType> all = new ArrayList<>(Arrays.asList(
                Cultivation.getSectConfig().get().getSectMissionTypes()));
        for (SectMissionType extra : EXTRA_MISSION_TYPES) {
            if (all.stream().noneMatch(t -> t != null && t.getId().equalsIgnoreCase(extra.getId()))) {
                all.add(extra);
            }
        }
        return all;
    }

    @Nullable
    public static SectMissionType getMissionType(@Nullable String id) {
        if (id == null) return null;
        for (SectMissionType type : getAllMissionTypes()) {
            if (type != null && id.equalsIgnoreCase(type.getId())) {
                return type;
            }
        }
        return null;
    }

    // ====================================================================== the meter

    /**
     * Credits progress to the player on every enabled mission type whose metric matches. The
     * total amount applies to every matching type.
     */
    public static void creditProgress(@Nullable UUID player, @Nullable String metric, int amount) {
        if (player == null || metric == null || amount <= 0 || !isEnabled()) return;
        Sect sect = SectManager.getSectOf(player);
        if (sect == null) return;
        for (SectMissionType type : getAllMissionTypes()) {
            if (type == null || !type.isEnabled() || !metric.equalsIgnoreCase(type.getMetric())) continue;
            applyProgress(sect, player, type, amount);
        }
    }

    /**
     * Explicit deposit for a specific mission: validates the whole chain and credits on success.
     * {@code itemId} must equal the mission's target item for gather missions.
     */
    @Nonnull
    public static Result depositForMission(@Nonnull UUID player, @Nonnull String missionId,
                                           @Nonnull String itemId, int quantity) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = SectManager.getSectOf(player);
        if (sect == null) return Result.NOT_IN_SECT;
        SectMissionType type = getMissionType(missionId);
        if (type == null) return Result.NO_SUCH_MISSION;
        if (!type.isEnabled()) return Result.MISSION_DISABLED;
        if (!"gather_item".equalsIgnoreCase(type.getMetric())) return Result.WRONG_MISSION_KIND;
        if (!type.getTargetItemId().equalsIgnoreCase(itemId)) return Result.WRONG_ITEM;
        if (sect.rankOf(player).ordinal() < type.getMinRank().ordinal()) return Result.RANK_TOO_LOW;
        Sect.MissionProgress current = sect.getMissionProgress(player, type.getId());
        if (current.isOnCooldown(System.currentTimeMillis())) return Result.ON_COOLDOWN;
        applyProgress(sect, player, type, quantity);
        return Result.SUCCESS;
    }

    /**
     * Credits one member's progress on one mission type. Reaching the target completes it: the
     * record resets with a cooldown and the reward contribution is paid.
     */
    private static void applyProgress(@Nonnull Sect sect, @Nonnull UUID player,
                                      @Nonnull SectMissionType type, int amount) {
        if (sect.rankOf(player).ordinal() < type.getMinRank().ordinal()) return;
        long now = System.currentTimeMillis();
        Sect.MissionProgress current = sect.getMissionProgress(player, type.getId());
        if (current.isOnCooldown(now)) return;

        int updated = Math.min(type.getTargetCount(), current.getProgress() + amount);
        if (updated < type.getTargetCount()) {
            SectManager.writeMissionProgress(sect, player, type.getId(), updated, 0L);
            return;
        }
        long cooldownEnd = now + (long) (type.getCooldownHours() * 3_600_000f);

        SectManager.writeMissionProgress(sect, player, type.getId(), 0, cooldownEnd);
        SectManager.addContribution(player, type.getRewardContribution());
        PlayerRef ref = Universe.get().getPlayer(player);
        if (ref != null && ref.isValid()) {
            ref.sendMessage(Text.of("server.cultivation.sect.mission.playerMsg.completed")
                    .param("mission", Text.of(type.getTranslationKey()))
                    .param("cp", String.valueOf(type.getRewardContribution())));
        }
    }

    // ====================================================================== event hooks

    /** Tracks meditation sessions and credits their length in seconds when the player stops
     *  meditating on land held by their own sect. */
    public static void registerHooks() {
        CultivationEvents.onMeditationStart(ev -> {
            PlayerRef pr = ev.player();
            if (pr != null) MEDITATION_START.put(pr.getUuid(), System.currentTimeMillis());
        });
        CultivationEvents.onMeditationStop(ev -> {
            PlayerRef pr = ev.player();
            if (pr == null) return;
            Long start = MEDITATION_START.remove(pr.getUuid());
            if (start == null) return;
            long seconds = (System.currentTimeMillis() - start) / 1000L;
            if (seconds <= 0 || !onOwnSectGround(ev.ref())) return;
            creditProgress(pr.getUuid(), "meditate_seconds",
                    (int) Math.min(seconds, Integer.MAX_VALUE));
        });

    }

    /** True when the player stands on land their own sect holds (same world). */
    private static boolean onOwnSectGround(@Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) return false;
        Store<EntityStore> store = ref.getStore();
        if (store == null) return false;
        PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        World world = store.getExternalData().getWorld();
        if (pr == null || transform == null || world == null) return false;
        Sect sect = SectManager.getSectOf(pr.getUuid());
        if (sect == null) return false;
        Vector3d pos = transform.getPosition();
        int cx = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int cz = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        Sect holder = SectManager.getSectHolding(world.getName(), cx, cz);
        return holder != null && holder == sect;
    }

}
