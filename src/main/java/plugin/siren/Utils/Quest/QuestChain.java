/*
 * Defines a quest chain and the builder that assembles it. The builder collects steps and rewards
 * in call order, and build() checks the whole definition before the private constructor copies it.
 * The constructor also works out once whether any step needs a site. Realm ordinal, cooldown and
 * enabled flag are stored as suppliers and read again on every getter call, so their values can
 * change after the chain is built while the structure stays fixed.
 */
package plugin.siren.Utils.Quest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * An immutable quest definition: metadata plus an ordered list of
 * {@link QuestStep}s and a list of {@link QuestReward}s.
 *
 * <p>Build with {@link #builder(String)}. The builder rejects malformed
 * definitions (missing id, no steps, out-of-range or shared reward mask bits,
 * duplicate requirement item ids, dialog choices with fewer than two options)
 * with an {@link IllegalStateException}.
 */
public final class QuestChain {

    private final String id;
    private final String nameKey;
    private final String giverRoleId;
    /**
     * Read on each getMinRealmOrdinal call, not captured at build time.
     */
    private final IntSupplier minRealmOrdinal;
    private final boolean repeatable;
    private final Supplier<Float> cooldownHours;
    private final BooleanSupplier enabled;
    private final List<QuestStep> steps;
    private final List<QuestReward> rewards;
    /**
     * Computed once in the constructor; the step list is an unmodifiable copy, so the cached value
     * cannot go stale.
     */
    private final boolean needsSite;

    private QuestChain(@Nonnull Builder builder) {
        this.id = builder.id;
        // For id "mod:herb_hunt" with no explicit key this yields
        // "server.cultivation.quest.herb_hunt.name"; an id without a colon is used whole.
        this.nameKey = builder.nameKey != null
                ? builder.nameKey
                : "server.cultivation.quest." + suffixOf(builder.id) + ".name";
        this.giverRoleId = builder.giverRoleId;
        this.minRealmOrdinal = builder.minRealmOrdinal;
        this.repeatable = builder.repeatable;
        this.cooldownHours = builder.cooldownHours;
        this.enabled = builder.enabled;
        // List.copyOf detaches the chain from the builder, so later step() or reward() calls on
        // the same builder do not change this chain; it also throws on null elements.
        this.steps = List.copyOf(builder.steps);
        this.rewards = List.copyOf(builder.rewards);
        boolean site = false;
        // Stops at the first matching step, since one is enough to require a site.
        for (QuestStep step : this.steps) {
            if (step.type() == QuestTaskType.REACH_SITE
                    || (step instanceof QuestStep.Vigil vigil
                        && vigil.anchor() == QuestStep.VigilAnchor.SITE)) {
                site = true;
                break;
            }
        }
        this.needsSite = site;
    }

    @Nonnull
    public static Builder builder(@Nonnull String id) {
        return new Builder(id);
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getNameKey() {
        return nameKey;
    }

    @Nonnull
    public String getGiverRoleId() {
        return giverRoleId;
    }

    /** Minimum realm ordinal the player must hold to accept; never negative. */
    public int getMinRealmOrdinal() {
        // Clamps the supplier's value, so a supplier returning -2 gives 0.
        return Math.max(0, minRealmOrdinal.getAsInt());
    }

    /** True when the chain was built with {@link Builder#repeatable}. */
    public boolean isRepeatable() {
        return repeatable;
    }

    /** Cooldown in hours; a null or negative value reads as 0. */
    public float getCooldownHours() {
        Float h = cooldownHours.get();
        // A supplier returning null or -1.5 gives 0.
        return h == null ? 0f : Math.max(0f, h);
    }

    public boolean isEnabled() {
        return enabled.getAsBoolean();
    }

    @Nonnull
    public List<QuestStep> getSteps() {
        return steps;
    }

    public int getStepCount() {
        return steps.size();
    }

    /** The step at {@code index}, or {@code null} when out of range. */
    public QuestStep getStep(int index) {
        // Returns null rather than throwing, so callers can probe the index equal to
        // getStepCount() to detect the end of the chain.
        return index < 0 || index >= steps.size() ? null : steps.get(index);
    }

    @Nonnull
    public List<QuestReward> getRewards() {
        return rewards;
    }

    /** True if the chain has a REACH_SITE step or a site-anchored VIGIL. */
    public boolean needsSite() {
        return needsSite;
    }

    /** Dialog key for a step:
     *  {@code server.cultivation.quest.<suffix>.step<n>}. */
    @Nonnull
    public static String dialogKeyFor(@Nonnull String chainId, int stepNumber) {
        // Example: chainId "mod:herb_hunt" with stepNumber 2 gives
        // "server.cultivation.quest.herb_hunt.step2"; stepNumber is not range-checked.
        return "server.cultivation.quest." + suffixOf(chainId) + ".step" + stepNumber;
    }

    @Nonnull
    private static String suffixOf(@Nonnull String chainId) {
        // Splits only at the first colon, so "a:b:c" gives "b:c".
        int colon = chainId.indexOf(':');
        return colon < 0 ? chainId : chainId.substring(colon + 1);
    }

    public static final class Builder {
        private final String id;
        private String nameKey;
        /**
         * Defaults when the setters are not called: empty giver, realm 0, zero cooldown and always
         * enabled.
         */
        private String giverRoleId = "";
        private IntSupplier minRealmOrdinal = () -> 0;
        /**
         * Stays false unless repeatable(...) is called; no setter turns it back off.
         */
        private boolean repeatable;
        private Supplier<Float> cooldownHours = () -> 0f;
        private BooleanSupplier enabled = () -> true;
        private final List<QuestStep> steps = new ArrayList<>();
        private final List<QuestReward> rewards = new ArrayList<>();

        private Builder(@Nonnull String id) {
            this.id = id;
        }

        @Nonnull
        public Builder nameKey(@Nonnull String nameKey) {
            this.nameKey = nameKey;
            return this;
        }

        @Nonnull
        public Builder giverRoleId(@Nonnull String giverRoleId) {
            this.giverRoleId = giverRoleId;
            return this;
        }

        @Nonnull
        public Builder minRealmOrdinal(@Nonnull IntSupplier minRealmOrdinal) {
            this.minRealmOrdinal = minRealmOrdinal;
            return this;
        }

        @Nonnull
        public Builder repeatable(@Nonnull Supplier<Float> cooldownHours) {
            // Marking the chain repeatable and giving its cooldown happen in this single call, so
            // a repeatable chain always has a cooldown supplier.
            this.repeatable = true;
            this.cooldownHours = cooldownHours;
            return this;
        }

        @Nonnull
        public Builder enabled(@Nonnull BooleanSupplier enabled) {
            this.enabled = enabled;
            return this;
        }

        @Nonnull
        public Builder step(@Nonnull QuestStep step) {
            // Insertion order becomes step order; step indices used by getStep follow it, and the
            // same step may be added twice.
            this.steps.add(step);
            return this;
        }

        @Nonnull
        public Builder reward(@Nonnull QuestReward reward) {
            this.rewards.add(reward);
            return this;
        }

        /**
         * Validate structure and freeze. Throws {@link IllegalStateException}
         * on a malformed definition.
         */
        @Nonnull
        public QuestChain build() {
            // The id is checked here rather than in builder(), so a blank id is only rejected at
            // build time.
            if (id == null || id.isBlank()) {
                throw new IllegalStateException("A quest chain needs an id.");
            }
            if (steps.isEmpty()) {
                throw new IllegalStateException("Quest chain '" + id + "' has no steps.");
            }
            // Each reward needs its own mask bit in 0..30.
            java.util.List<Integer> seen = new java.util.ArrayList<>();
            for (QuestReward reward : rewards) {
                int bit = reward.maskBit();
                if (bit < 0 || bit > 30) {
                    throw new IllegalStateException("Quest chain '" + id
                            + "' has a reward with an out-of-range mask bit " + bit + ".");
                }
                if (seen.contains(bit)) {
                    throw new IllegalStateException("Quest chain '" + id
                            + "' has two rewards sharing mask bit " + bit + ".");
                }
                seen.add(bit);
            }
            // An item id may appear only once per TURN_IN_ITEMS step.
            for (QuestStep step : steps) {
                if (step instanceof QuestStep.TurnInItems turnIn) {
                    // Reset for each turn-in step, so the same item id may appear in two different
                    // TURN_IN_ITEMS steps.
                    java.util.List<String> seenItems = new java.util.ArrayList<>();
                    for (QuestStep.ItemRequirement requirement : turnIn.requirements()) {
                        String itemId = requirement.itemId();
                        if (seenItems.contains(itemId)) {
                            throw new IllegalStateException("Quest chain '" + id
                                    + "' has a TURN_IN_ITEMS step with two requirements for the same item id '"
                                    + itemId + "'.");
                        }
                        seenItems.add(itemId);
                    }
                }
            }
            // The checks run in a fixed order (id, steps, reward bits, turn-in items, dialog
            // options), and only the first failure is reported.
            for (QuestStep step : steps) {
                if (step instanceof QuestStep.DialogChoiceStep choice
                        && choice.optionLabelKeys().size() < 2) {
                    throw new IllegalStateException("Quest chain '" + id
                            + "' has a DIALOG_CHOICE step with fewer than two options.");
                }
            }
            // Later changes to this builder do not affect the returned chain, and build() may be
            // called again to produce a separate chain.
            return new QuestChain(this);
        }
    }
}
