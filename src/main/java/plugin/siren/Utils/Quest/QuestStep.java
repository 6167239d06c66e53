package plugin.siren.Utils.Quest;

import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/** One objective within a {@link QuestChain}. */
public sealed interface QuestStep permits QuestStep.TurnInItems, QuestStep.SlayRolePrefix,
        QuestStep.ReachSite, QuestStep.Vigil, QuestStep.Speak, QuestStep.DialogChoiceStep {

    @Nonnull
    QuestTaskType type();

    /** The dialog key used for this step. */
    @Nonnull
    String dialogKey();

    /** Target count for the step. */
    int target();

    /** One item turn-in requirement; the amount is never negative. */
    record ItemRequirement(@Nonnull String itemId, @Nonnull IntSupplier count) {
        public int amount() {
            return Math.max(0, count.getAsInt());
        }
    }

    /** Where a vigil is anchored: at the giver or at the quest site. */
    enum VigilAnchor { GIVER, SITE }

    /** Hand the required items over at the giver. */
    record TurnInItems(@Nonnull String dialogKey, @Nonnull List<ItemRequirement> requirements)
            implements QuestStep {
        @Override
        public @Nonnull QuestTaskType type() {
            return QuestTaskType.TURN_IN_ITEMS;
        }

        @Override
        public int target() {
            return 1;
        }
    }

    /** Slay entities whose role id starts with {@code rolePrefix}; the target is at least one. */
    record SlayRolePrefix(@Nonnull String dialogKey, @Nonnull Supplier<String> rolePrefix,
                          @Nonnull IntSupplier count) implements QuestStep {
        @Override
        public @Nonnull QuestTaskType type() {
            return QuestTaskType.SLAY_ROLE_PREFIX;
        }

        @Override
        public int target() {
            return Math.max(1, count.getAsInt());
        }

        public @Nonnull String prefix() {
            String value = rolePrefix.get();
            return value == null ? "" : value;
        }
    }

    /**
     * Reach a site within a distance band. The maximum is never below the minimum, and the
     * arrival radius is at least one block.
     */
    record ReachSite(@Nonnull String dialogKey, @Nonnull IntSupplier minDistanceBlocks,
                     @Nonnull IntSupplier maxDistanceBlocks, @Nonnull IntSupplier arriveRadiusBlocks)
            implements QuestStep {
        @Override
        public @Nonnull QuestTaskType type() {
            return QuestTaskType.REACH_SITE;
        }

        @Override
        public int target() {
            return 1;
        }

        public int minDistance() {
            return Math.max(0, minDistanceBlocks.getAsInt());
        }

        public int maxDistance() {
            return Math.max(minDistance(), maxDistanceBlocks.getAsInt());
        }

        public int arriveRadius() {
            return Math.max(1, arriveRadiusBlocks.getAsInt());
        }
    }

    /**
     * Stay within {@link #radius()} blocks of the {@link #anchor()} for a number of seconds; the
     * target is the duration rounded up, at least one.
     */
    record Vigil(@Nonnull String dialogKey, @Nonnull VigilAnchor anchor,
                 @Nonnull Supplier<Float> seconds, @Nonnull IntSupplier radiusBlocks)
            implements QuestStep {
        @Override
        public @Nonnull QuestTaskType type() {
            return QuestTaskType.VIGIL;
        }

        @Override
        public int target() {
            Float value = seconds.get();
            float raw = value == null ? 0f : value;
            return Math.max(1, (int) Math.ceil(raw));
        }

        public int radius() {
            return Math.max(1, radiusBlocks.getAsInt());
        }
    }

    /** Speak with someone through the step's dialog. */
    record Speak(@Nonnull String dialogKey) implements QuestStep {
        @Override
        public @Nonnull QuestTaskType type() {
            return QuestTaskType.SPEAK;
        }

        @Override
        public int target() {
            return 1;
        }
    }

    /** Pick an option in the step's dialog; {@code optionLabelKeys} lists the option labels. */
    record DialogChoiceStep(@Nonnull String dialogKey, @Nonnull List<String> optionLabelKeys)
            implements QuestStep {
        @Override
        public @Nonnull QuestTaskType type() {
            return QuestTaskType.DIALOG_CHOICE;
        }

        @Override
        public int target() {
            return 1;
        }
    }
}
