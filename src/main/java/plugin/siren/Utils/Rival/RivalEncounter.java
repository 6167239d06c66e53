package plugin.siren.Utils.Rival;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class RivalEncounter {

    /** Lifecycle of a single rival encounter. */
    public enum Phase {
        /** Spawned and roaming; nobody is fighting it yet. */
        ROAMING,

        /** Challenged by a player. */
        CHALLENGED,

        /** Finished; no further transitions to CHALLENGED will occur. */
        RESOLVED
    }

    /** Why an encounter resolved. */
    public enum Result {
        /** Challenger killed the rival. */
        WON,

        /** Rival killed the challenger. */
        LOST,

        /** Rival left the fight. */
        FLED,

        /** Removed without a fight, e.g. after its lifetime ran out. */
        DESPAWNED
    }

    private final String id;
    private final String worldName;
    private final Ref<EntityStore> npcRef;
    private final long spawnedAtMillis;

    private volatile Phase phase = Phase.ROAMING;
    private volatile Result result;
    @Nullable private volatile UUID challengerUuid;
    private volatile long challengedAtMillis;

    public RivalEncounter(@Nonnull String id,
                          @Nonnull String worldName,
                          @Nonnull Ref<EntityStore> npcRef) {
        this.id = id;
        this.worldName = worldName;
        this.npcRef = npcRef;
        this.spawnedAtMillis = System.currentTimeMillis();
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getWorldName() {
        return worldName;
    }

    @Nonnull
    public Ref<EntityStore> getNpcRef() {
        return npcRef;
    }

    public long getSpawnedAtMillis() {
        return spawnedAtMillis;
    }

    @Nonnull
    public Phase getPhase() {
        return phase;
    }

    @Nullable
    public UUID getChallengerUuid() {
        return challengerUuid;
    }

    public long getChallengedAtMillis() {
        return challengedAtMillis;
    }

    /**
     * Phase transition.
     * Allowed: ROAMING → CHALLENGED. Anything else returns false.
     */
    public boolean enterChallenged(@Nonnull UUID challengerUuid) {
        if (phase != Phase.ROAMING) return false;
        this.challengerUuid = challengerUuid;
        this.challengedAtMillis = System.currentTimeMillis();
        this.phase = Phase.CHALLENGED;
        return true;
    }

    @Nullable
    public Result getResult() {
        return result;
    }

    /**
     * Phase transition.
     * Any phase may transition to RESOLVED; a later call overwrites the stored result.
     */
    public void enterResolution(@Nonnull Result result) {
        this.phase = Phase.RESOLVED;
        this.result = result;
    }
}
