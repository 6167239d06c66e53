/*
 * Holds one player's progress through one quest chain as a plain mutable object. It records the
 * lifecycle state, the current step and progress within it, and two timestamps. It also keeps a
 * completion count, a reward bitmask, a reach-site target, and the chosen flavor line and branch.
 * CODEC maps every field to a named key so an instance can be written out and rebuilt through the
 * no-argument constructor.
 */
package plugin.siren.Utils.Quest;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/** One quest's progress for one player. */
public class QuestProgress {
    // Lifecycle states.
    public static final int STATE_NOT_STARTED     = 0;
    /**
     * The codec stores state as a bare int, so renumbering these constants changes the meaning of
     * data already saved.
     */
    public static final int STATE_ACTIVE          = 1;
    public static final int STATE_AWAITING_REWARD = 2;
    public static final int STATE_COMPLETED       = 3;
    public static final int STATE_ABANDONED       = 4;

    /**
     * Empty until a chain is assigned.
     */
    private String chainId = "";
    /**
     * A new instance starts as not started; none of the setters check values against these
     * constants or any range.
     */
    private int state = STATE_NOT_STARTED;
    /** Index of the current step. */
    private int stepIndex;
    /** Progress within the current step. */
    private int stepProgress;
    /**
     * Stored as a long and zero until set; the codec writes it under AcceptedMillis.
     */
    private long acceptedMillis;
    private long completedMillis;
    /**
     * Zero on a new instance; nothing in this class increments it, so callers must update it
     * through the setter.
     */
    private int completionCount;
    /** Bits of rewards already granted. */
    private int rewardMask;
    // Site target of a reach-site step.
    private String siteWorld = "";
    /**
     * The site target has only X and Z, with no height, and it is read together with siteWorld.
     */
    private int siteX;
    private int siteZ;
    /** Index of the chosen flavor line. */
    private int flavorIndex;
    /** The chosen branch, or {@code -1} while none is chosen. */
    private int choiceIndex = -1;

    public String getChainId() { return chainId; }
    public void setChainId(String value) { this.chainId = value; }

    public int getState() { return state; }
    /**
     * Any int is accepted here, including values outside the five states.
     */
    public void setState(int value) { this.state = value; }

    public int getStepIndex() { return stepIndex; }
    public void setStepIndex(int value) { this.stepIndex = value; }

    public int getStepProgress() { return stepProgress; }
    public void setStepProgress(int value) { this.stepProgress = value; }

    public long getAcceptedMillis() { return acceptedMillis; }
    public void setAcceptedMillis(long value) { this.acceptedMillis = value; }

    public long getCompletedMillis() { return completedMillis; }
    public void setCompletedMillis(long value) { this.completedMillis = value; }

    public int getCompletionCount() { return completionCount; }
    public void setCompletionCount(int value) { this.completionCount = value; }

    public int getRewardMask() { return rewardMask; }
    /**
     * An int has 32 bits, so the mask can track at most 32 separate reward flags.
     */
    public void setRewardMask(int value) { this.rewardMask = value; }

    public String getSiteWorld() { return siteWorld; }
    public void setSiteWorld(String value) { this.siteWorld = value; }

    public int getSiteX() { return siteX; }
    public void setSiteX(int value) { this.siteX = value; }

    public int getSiteZ() { return siteZ; }
    public void setSiteZ(int value) { this.siteZ = value; }

    public int getFlavorIndex() { return flavorIndex; }
    public void setFlavorIndex(int value) { this.flavorIndex = value; }

    public int getChoiceIndex() { return choiceIndex; }
    /**
     * Setting -1 returns the progress to the no-branch-chosen state.
     */
    public void setChoiceIndex(int value) { this.choiceIndex = value; }

    /**
     * Each entry pairs a key string with lambdas that write and read the private field directly,
     * bypassing the setters. Renaming a key means a value saved under the old name no longer maps
     * to its field.
     */
    public static final BuilderCodec<QuestProgress> CODEC = BuilderCodec.builder(QuestProgress.class, QuestProgress::new)
            .append(new KeyedCodec<>("ChainId", Codec.STRING),
                    (o, v) -> o.chainId = v, o -> o.chainId).add()
            .append(new KeyedCodec<>("State", Codec.INTEGER),
                    (o, v) -> o.state = v, o -> o.state).add()
            .append(new KeyedCodec<>("StepIndex", Codec.INTEGER),
                    (o, v) -> o.stepIndex = v, o -> o.stepIndex).add()
            .append(new KeyedCodec<>("StepProgress", Codec.INTEGER),
                    (o, v) -> o.stepProgress = v, o -> o.stepProgress).add()
            .append(new KeyedCodec<>("AcceptedMillis", Codec.LONG),
                    (o, v) -> o.acceptedMillis = v, o -> o.acceptedMillis).add()
            .append(new KeyedCodec<>("CompletedMillis", Codec.LONG),
                    (o, v) -> o.completedMillis = v, o -> o.completedMillis).add()
            .append(new KeyedCodec<>("CompletionCount", Codec.INTEGER),
                    (o, v) -> o.completionCount = v, o -> o.completionCount).add()
            .append(new KeyedCodec<>("RewardMask", Codec.INTEGER),
                    (o, v) -> o.rewardMask = v, o -> o.rewardMask).add()
            .append(new KeyedCodec<>("SiteWorld", Codec.STRING),
                    (o, v) -> o.siteWorld = v, o -> o.siteWorld).add()
            .append(new KeyedCodec<>("SiteX", Codec.INTEGER),
                    (o, v) -> o.siteX = v, o -> o.siteX).add()
            .append(new KeyedCodec<>("SiteZ", Codec.INTEGER),
                    (o, v) -> o.siteZ = v, o -> o.siteZ).add()
            .append(new KeyedCodec<>("FlavorIndex", Codec.INTEGER),
                    (o, v) -> o.flavorIndex = v, o -> o.flavorIndex).add()
            .append(new KeyedCodec<>("ChoiceIndex", Codec.INTEGER),
                    (o, v) -> o.choiceIndex = v, o -> o.choiceIndex).add()
            .build();
}
