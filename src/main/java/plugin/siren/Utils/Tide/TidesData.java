/*
 * Stores an array of per-target records and defines how they are encoded and decoded through
 * BuilderCodec. TidesData.CODEC serializes the array, passing each element through
 * TargetState.CODEC. Each TargetState holds a key, a world name, a suppression end time with its
 * step count, and a cooldown end time. The two checks on TargetState compare a time passed in by
 * the caller against those stored end times.
 */
package plugin.siren.Utils.Tide;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Persistent per-target Beast Tide state.
 */
public class TidesData {

    /**
     * Elements go through TargetState.CODEC, so a field added to TargetState is persisted only if
     * it is also appended to that codec.
     */
    public static final BuilderCodec<TidesData> CODEC = BuilderCodec.builder(TidesData.class, TidesData::new)
        .append(new KeyedCodec<>("Targets", ArrayCodec.ofBuilderCodec(TargetState.CODEC, TargetState[]::new)),
            (d, v) -> d.Targets = v, d -> d.Targets).add()
        .build();

    /**
     * Starts as an empty array so a fresh instance never returns null; setTargets stores whatever
     * array it is given, including null.
     */
    private TargetState[] Targets = new TargetState[0];

    public TargetState[] getTargets() { return Targets; }
    public void setTargets(TargetState[] v) { this.Targets = v; }

    /**
     * Persisted suppression and cooldown state for one target.
     */
    public static final class TargetState {

        /**
         * The no-arg constructor creates the instance, then each setter lambda fills its field.
         */
        public static final BuilderCodec<TargetState> CODEC = BuilderCodec.builder(TargetState.class, TargetState::new)
            .append(new KeyedCodec<>("TargetKey", Codec.STRING),
                (d, v) -> d.targetKey = v, d -> d.targetKey).add()
            .append(new KeyedCodec<>("World", Codec.STRING),
                (d, v) -> d.worldName = v, d -> d.worldName).add()
            // Epoch millis.
            .append(new KeyedCodec<>("SuppressedUntilMillis", Codec.LONG),
                (d, v) -> d.suppressedUntilMillis = v, d -> d.suppressedUntilMillis).add()
            // Suppression step count; the target counts as suppressed only while this is positive.
            .append(new KeyedCodec<>("SuppressionSteps", Codec.INTEGER),
                (d, v) -> d.suppressionSteps = v, d -> d.suppressionSteps).add()
            // Epoch millis. The per-target cooldown.
            .append(new KeyedCodec<>("CooldownUntilMillis", Codec.LONG),
                (d, v) -> d.cooldownUntilMillis = v, d -> d.cooldownUntilMillis).add()
            .build();

        /**
         * An unset record has empty strings and zero numbers, so it is neither suppressed nor on
         * cooldown for any positive current time.
         */
        private String targetKey = "";
        private String worldName = "";
        private long suppressedUntilMillis;
        private int suppressionSteps;
        private long cooldownUntilMillis;

        public TargetState() {}

        public TargetState(String targetKey, String worldName, long suppressedUntilMillis, int suppressionSteps, long cooldownUntilMillis) {
            this.targetKey = targetKey;
            this.worldName = worldName;
            this.suppressedUntilMillis = suppressedUntilMillis;
            this.suppressionSteps = suppressionSteps;
            this.cooldownUntilMillis = cooldownUntilMillis;
        }

        public String getTargetKey() { return targetKey; }
        public String getWorldName() { return worldName; }
        public long getSuppressedUntilMillis() { return suppressedUntilMillis; }
        public int getSuppressionSteps() { return suppressionSteps; }
        public long getCooldownUntilMillis() { return cooldownUntilMillis; }

        /**
         * Both conditions must hold: with 2 steps and an end of 5000, now 4000 gives true, now
         * 5000 gives false, and 0 steps gives false at any time.
         */
        public boolean isSuppressed(long nowMillis) { return suppressionSteps > 0 && nowMillis < suppressedUntilMillis; }

        /**
         * The end time itself is excluded: with an end of 5000, now 4999 gives true and now 5000
         * gives false.
         */
        public boolean isOnCooldown(long nowMillis) { return nowMillis < cooldownUntilMillis; }
    }
}
