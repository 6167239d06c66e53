package plugin.siren.API;

import javax.annotation.Nonnull;

/**
 * The live result of checking whether a Cultivation-family mod's jar is an official build,
 * registered with {@link CultivationAPI#registerBuildCheck} and shown on the info page.
 */
public interface BuildCheck {

    @Nonnull
    String getModId();

    /** {@link BuildStatus#UNKNOWN} until the check has an answer. */
    @Nonnull
    BuildStatus getStatus();
}
