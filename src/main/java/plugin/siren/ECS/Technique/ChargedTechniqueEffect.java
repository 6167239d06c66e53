package plugin.siren.ECS.Technique;

import javax.annotation.Nonnull;

/**
 * A technique effect that is run with the charge measured for its cast.
 */
@FunctionalInterface
public interface ChargedTechniqueEffect {

    /**
     * A measured charge.
     *
     * @param seconds how long the charge was held.
     * @param ratio the charge level.
     * @param power the strength multiplier; 1 when there is no charge.
     * @param full whether the charge counts as full.
     * @param overcharge the amount beyond a full charge; 0 unless given.
     */
    public record Charge(float seconds, float ratio, float power, boolean full, float overcharge) {

        public Charge(float seconds, float ratio, float power, boolean full) {
            this(seconds, ratio, power, full, 0f);
        }

        /** A charge with no measurable input behind it. */
        @Nonnull
        public static Charge none() {
            return new Charge(0f, 0f, 1f, false);
        }
    }

    void execute(@Nonnull TechniqueContext context, @Nonnull Charge charge);
}
