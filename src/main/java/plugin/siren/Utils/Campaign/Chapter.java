package plugin.siren.Utils.Campaign;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Quest.QuestReward;
import plugin.siren.Utils.Quest.QuestStep;

/**
 * One chapter of a {@link Campaign}: its name, the realm it is gated at, the figure the player
 * meets for it (where turn-ins, reports and choices happen), its steps in order, and its rewards -
 * those always paid and those paid only for a branch picked at an earlier choice.
 */
public final class Chapter {

    /** Where a chapter's figure stands; the world is never blank. */
    public record Figure(@Nonnull String world, int x, int y, int z) {
    }

    private final String nameKey;
    private final String figureNameKey;
    private final IntSupplier minRealmOrdinal;
    private final Supplier<Figure> figure;
    private final List<QuestStep> steps;
    private final List<QuestReward> rewards;
    private final Map<Integer, List<QuestReward>> choiceRewards;

    private Chapter(@Nonnull Builder builder) {
        this.nameKey = builder.nameKey;
        this.figureNameKey = builder.figureNameKey;
        this.minRealmOrdinal = builder.minRealmOrdinal;
        this.figure = builder.figure;
        this.steps = List.copyOf(builder.steps);
        this.rewards = List.copyOf(builder.rewards);
        this.choiceRewards = Map.copyOf(builder.choiceRewards);
    }

    @Nonnull
    public static Builder builder(@Nonnull String nameKey) {
        return new Builder(nameKey);
    }

    @Nonnull
    public String getNameKey() { return nameKey; }

    @Nonnull
    public String getFigureNameKey() { return figureNameKey; }

    public int getMinRealmOrdinal() { return Math.max(0, minRealmOrdinal.getAsInt()); }

    /** Where the chapter's figure stands, or null while it has not been placed. */
    @Nullable
    public Figure getFigure() { return figure.get(); }

    @Nonnull
    public List<QuestStep> getSteps() { return steps; }

    @Nullable
    public QuestStep getStep(int index) {
        return index >= 0 && index < steps.size() ? steps.get(index) : null;
    }

    /** The rewards of the chapter for a player who picked {@code choiceIndex} at the last choice. */
    @Nonnull
    public List<QuestReward> rewardsFor(int choiceIndex) {
        List<QuestReward> out = new ArrayList<>(rewards);
        out.addAll(choiceRewards.getOrDefault(choiceIndex, List.of()));
        return out;
    }

    public static final class Builder {
        private final String nameKey;
        private String figureNameKey = "";
        private IntSupplier minRealmOrdinal = () -> 0;
        private Supplier<Figure> figure = () -> null;
        private final List<QuestStep> steps = new ArrayList<>();
        private final List<QuestReward> rewards = new ArrayList<>();
        private final Map<Integer, List<QuestReward>> choiceRewards = new HashMap<>();

        private Builder(@Nonnull String nameKey) {
            this.nameKey = nameKey;
        }

        public Builder minRealmOrdinal(@Nonnull IntSupplier value) { this.minRealmOrdinal = value; return this; }

        public Builder figure(@Nonnull String nameKey, @Nonnull Supplier<Figure> where) {
            this.figureNameKey = nameKey;
            this.figure = where;
            return this;
        }

        public Builder step(@Nonnull QuestStep step) { steps.add(step); return this; }

        public Builder reward(@Nonnull QuestReward reward) { rewards.add(reward); return this; }

        public Builder rewardOnChoice(int choiceIndex, @Nonnull QuestReward reward) {
            choiceRewards.computeIfAbsent(choiceIndex, k -> new ArrayList<>()).add(reward);
            return this;
        }

        public Chapter build() { return new Chapter(this); }
    }
}
