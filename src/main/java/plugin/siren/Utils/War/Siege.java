package plugin.siren.Utils.War;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One open siege: an attacking sect trying to hold the defender's hall chunk for long enough
 * before the window closes. Sect names, the hall, the window end and the hold time achieved so far
 * are saved; the accrual and defender-contact clocks live only while the server runs.
 */
public class Siege {

    public static final BuilderCodec<Siege> CODEC = BuilderCodec.builder(Siege.class, Siege::new)
            .append(new KeyedCodec<>("AttackerSect", Codec.STRING),
                    (s, v) -> s.attackerSect = v, s -> s.attackerSect).add()
            .append(new KeyedCodec<>("DefenderSect", Codec.STRING),
                    (s, v) -> s.defenderSect = v, s -> s.defenderSect).add()
            .append(new KeyedCodec<>("HallWorld", Codec.STRING),
                    (s, v) -> s.hallWorld = v, s -> s.hallWorld).add()
            .append(new KeyedCodec<>("HallChunkX", Codec.INTEGER),
                    (s, v) -> s.hallChunkX = v, s -> s.hallChunkX).add()
            .append(new KeyedCodec<>("HallChunkZ", Codec.INTEGER),
                    (s, v) -> s.hallChunkZ = v, s -> s.hallChunkZ).add()
            // Epoch millis at which the window closes; it runs on through server downtime.
            .append(new KeyedCodec<>("WindowEndMillis", Codec.LONG),
                    (s, v) -> s.windowEndMillis = v, s -> s.windowEndMillis).add()
            .append(new KeyedCodec<>("HoldSeconds", Codec.FLOAT),
                    (s, v) -> s.savedHoldSeconds = v, s -> s.savedHoldSeconds).add()
            .build();

    private String attackerSect = "";
    private String defenderSect = "";
    private String hallWorld = "";
    private int hallChunkX;
    private int hallChunkZ;
    private long windowEndMillis;
    /** Hold time as of the last save. */
    private float savedHoldSeconds;

    /** Live hold time, accrued while attackers stand on the hall uncontested. */
    private volatile float holdSeconds;
    private volatile long lastAccrualMillis;
    private volatile long lastDefenderMillis;

    /** Codec-only constructor. */
    public Siege() {
    }

    public Siege(String attackerSect, String defenderSect, String hallWorld, int hallChunkX, int hallChunkZ,
                 long windowMillis) {
        this.attackerSect = attackerSect;
        this.defenderSect = defenderSect;
        this.hallWorld = hallWorld;
        this.hallChunkX = hallChunkX;
        this.hallChunkZ = hallChunkZ;
        long now = System.currentTimeMillis();
        this.windowEndMillis = now + Math.max(0L, windowMillis);
        this.lastAccrualMillis = now;
    }

    public String getAttackerSect() { return attackerSect; }

    public String getDefenderSect() { return defenderSect; }

    /** Time left in the window; {@code 0} once it has closed. */
    public long getWindowRemainingMillis() {
        return Math.max(0L, windowEndMillis - System.currentTimeMillis());
    }

    public boolean hasLapsed() {
        return getWindowRemainingMillis() <= 0L;
    }

    public boolean isAtChunk(String world, int chunkX, int chunkZ) {
        return hallChunkX == chunkX && hallChunkZ == chunkZ && hallWorld.equalsIgnoreCase(world);
    }

    /** Whether a defender stood on the hall within the last {@code graceMillis}. */
    public boolean isContested(long graceMillis) {
        return lastDefenderMillis > 0L && System.currentTimeMillis() - lastDefenderMillis < graceMillis;
    }

    public float getHoldSeconds() { return holdSeconds; }

    public void addHoldSeconds(float seconds) {
        holdSeconds += seconds;
    }

    public long getLastAccrualMillis() { return lastAccrualMillis; }

    public void setLastAccrualMillis(long millis) {
        this.lastAccrualMillis = millis;
    }

    public void setLastDefenderMillis(long millis) {
        this.lastDefenderMillis = millis;
    }

    /** After loading: resume from the saved hold time; downtime neither accrues nor contests. */
    public void restoreAfterLoad() {
        holdSeconds = savedHoldSeconds;
        lastAccrualMillis = System.currentTimeMillis();
        lastDefenderMillis = 0L;
    }

    /** Before saving: copy the live hold time into the saved field. */
    public void snapshotForSave() {
        savedHoldSeconds = holdSeconds;
    }
}
