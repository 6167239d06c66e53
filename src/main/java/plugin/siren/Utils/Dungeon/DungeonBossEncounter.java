package plugin.siren.Utils.Dungeon;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * One party's run of the dungeon, bound to its instance world: the party, the Foundry Warden's
 * body and fight stage (1-3 by falling health), the hazard and brace timers, each member's
 * damage contribution, and how the run ended.
 */
public final class DungeonBossEncounter {

    /** LOADING while the instance is made and carved, ACTIVE while the fight runs. */
    public enum Phase { LOADING, ACTIVE, RESOLUTION }

    public enum Result { WON, TIMED_OUT, WIPED, FORCE_STOPPED }

    private final String id;
    private final String worldName;
    private final String bossRoleId;
    private final Vector3d bossSpawnPosition;
    private final String entranceWorldName;
    private final Set<UUID> partyMemberUuids;
    private final UUID leaderUuid;
    private final Map<UUID, Float> contributions = new ConcurrentHashMap<>();

    private volatile Phase phase = Phase.LOADING;
    @Nullable
    private volatile Result result;
    @Nullable
    private volatile Ref<EntityStore> bossRef;
    private volatile boolean bossSpawned;
    private volatile boolean bossKilled;
    private volatile boolean forceStopped;
    private volatile int stage = 1;
    private volatile float activeSeconds;
    private volatile float hazardTimer;
    @Nullable
    private volatile Vector3d pendingHazard;
    private volatile float braceTimer;
    private volatile boolean bracePending;

    public DungeonBossEncounter(@Nonnull String id, @Nonnull String worldName, @Nonnull String bossRoleId,
                                @Nonnull Vector3d bossSpawnPosition, @Nonnull String entranceWorldName,
                                @Nonnull Set<UUID> partyMemberUuids, @Nonnull UUID leaderUuid) {
        this.id = id;
        this.worldName = worldName;
        this.bossRoleId = bossRoleId;
        this.bossSpawnPosition = bossSpawnPosition;
        this.entranceWorldName = entranceWorldName;
        this.partyMemberUuids = Set.copyOf(partyMemberUuids);
        this.leaderUuid = leaderUuid;
    }

    @Nonnull public String getId() { return id; }
    /** The instance world this run is bound to. */
    @Nonnull public String getWorldName() { return worldName; }
    @Nonnull public String getBossRoleId() { return bossRoleId; }
    @Nonnull public Vector3d getBossSpawnPosition() { return bossSpawnPosition; }
    @Nonnull public String getEntranceWorldName() { return entranceWorldName; }
    @Nonnull public Set<UUID> getPartyMemberUuids() { return partyMemberUuids; }
    @Nonnull public UUID getLeaderUuid() { return leaderUuid; }

    @Nonnull public Phase getPhase() { return phase; }
    @Nullable public Result getResult() { return result; }

    /** The instance is ready: the fight may begin. */
    public void enterActive() {
        if (phase == Phase.LOADING) phase = Phase.ACTIVE;
    }

    public void enterResolution(@Nonnull Result result) {
        this.phase = Phase.RESOLUTION;
        this.result = result;
    }

    public boolean isForceStopped() { return forceStopped; }
    public void forceStop() { this.forceStopped = true; }

    @Nullable public Ref<EntityStore> getBossRef() { return bossRef; }
    public boolean isBossSpawned() { return bossSpawned; }

    public void attachBoss(@Nonnull Ref<EntityStore> ref) {
        this.bossRef = ref;
        this.bossSpawned = true;
    }

    public boolean isBossKilled() { return bossKilled; }
    public void markBossKilled() { this.bossKilled = true; }

    /** Damage dealt to the boss per party member. */
    @Nonnull public Map<UUID, Float> getContributions() { return contributions; }

    public void addContribution(@Nonnull UUID player, float amount) {
        if (amount > 0f) contributions.merge(player, amount, Float::sum);
    }

    /** The fight stage: 1 melee only, 2 adds the molten floor, 3 adds the enrage brace. */
    public int getStage() { return stage; }

    /** Raises the stage (never lowers it); true when it changed. */
    public boolean advanceStage(int newStage) {
        if (newStage <= stage) return false;
        stage = newStage;
        return true;
    }

    public float activeElapsedSeconds() { return activeSeconds; }
    public void addActiveSeconds(float dt) { activeSeconds += dt; }

    public float getHazardTimer() { return hazardTimer; }
    public void setHazardTimer(float seconds) { hazardTimer = seconds; }
    @Nullable public Vector3d getPendingHazard() { return pendingHazard; }
    public void setPendingHazard(@Nullable Vector3d zone) { pendingHazard = zone; }

    public float getBraceTimer() { return braceTimer; }
    public void setBraceTimer(float seconds) { braceTimer = seconds; }
    public boolean isBracePending() { return bracePending; }
    public void setBracePending(boolean pending) { bracePending = pending; }
}
