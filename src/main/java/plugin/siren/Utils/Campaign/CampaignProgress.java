package plugin.siren.Utils.Campaign;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One campaign's progress for one player: where the player stands in its chapters and in the
 * current chapter's steps, and the branch picked at a choice, which later chapters read.
 */
public class CampaignProgress {
    /** Lifecycle states. */
    public static final int STATE_ACTIVE    = 1;
    public static final int STATE_COMPLETED = 2;

    private String campaignId = "";
    private int state = STATE_ACTIVE;
    /** Index of the current chapter. */
    private int currentChapterIndex;
    /** Whether the current chapter has begun (its realm gate met and its figure placed). */
    private boolean chapterBegun;
    /** Index of the current step in the current chapter; the step count once all are done. */
    private int stepIndex;
    /** Progress within the current step. */
    private int stepProgress;
    /** Bits of the current chapter's rewards already granted. */
    private int rewardMask;
    /** The branch picked at the last choice, or {@code -1} while none is picked. */
    private int choiceIndex = -1;
    private long startedMillis;
    private long completedMillis;

    public CampaignProgress() {
    }

    public CampaignProgress(String campaignId, long startedMillis) {
        this.campaignId = campaignId;
        this.startedMillis = startedMillis;
    }

    public String getCampaignId() { return campaignId; }

    public int getState() { return state; }
    public void setState(int value) { this.state = value; }

    public int getCurrentChapterIndex() { return currentChapterIndex; }
    public void setCurrentChapterIndex(int value) { this.currentChapterIndex = value; }

    public boolean isChapterBegun() { return chapterBegun; }
    public void setChapterBegun(boolean value) { this.chapterBegun = value; }

    public int getStepIndex() { return stepIndex; }
    public void setStepIndex(int value) { this.stepIndex = value; }

    public int getStepProgress() { return stepProgress; }
    public void setStepProgress(int value) { this.stepProgress = value; }

    public int getRewardMask() { return rewardMask; }
    public void setRewardMask(int value) { this.rewardMask = value; }

    public int getChoiceIndex() { return choiceIndex; }
    public void setChoiceIndex(int value) { this.choiceIndex = value; }

    public void setCompletedMillis(long value) { this.completedMillis = value; }

    public static final BuilderCodec<CampaignProgress> CODEC = BuilderCodec.builder(CampaignProgress.class, CampaignProgress::new)
            .append(new KeyedCodec<>("CampaignId", Codec.STRING),
                    (o, v) -> o.campaignId = v, o -> o.campaignId).add()
            .append(new KeyedCodec<>("State", Codec.INTEGER),
                    (o, v) -> o.state = v, o -> o.state).add()
            .append(new KeyedCodec<>("ChapterIndex", Codec.INTEGER),
                    (o, v) -> o.currentChapterIndex = v, o -> o.currentChapterIndex).add()
            .append(new KeyedCodec<>("ChapterBegun", Codec.BOOLEAN),
                    (o, v) -> o.chapterBegun = v, o -> o.chapterBegun).add()
            .append(new KeyedCodec<>("StepIndex", Codec.INTEGER),
                    (o, v) -> o.stepIndex = v, o -> o.stepIndex).add()
            .append(new KeyedCodec<>("StepProgress", Codec.INTEGER),
                    (o, v) -> o.stepProgress = v, o -> o.stepProgress).add()
            .append(new KeyedCodec<>("RewardMask", Codec.INTEGER),
                    (o, v) -> o.rewardMask = v, o -> o.rewardMask).add()
            .append(new KeyedCodec<>("ChoiceIndex", Codec.INTEGER),
                    (o, v) -> o.choiceIndex = v, o -> o.choiceIndex).add()
            .append(new KeyedCodec<>("StartedMillis", Codec.LONG),
                    (o, v) -> o.startedMillis = v, o -> o.startedMillis).add()
            .append(new KeyedCodec<>("CompletedMillis", Codec.LONG),
                    (o, v) -> o.completedMillis = v, o -> o.completedMillis).add()
            .build();
}
