package plugin.siren.API;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One stat bonus a {@link CultivationModifierSource} lists for the bonuses page: where it comes
 * from ({@code sourceKey}, a lang key), the stat ({@code statKey}, a lang key such as the
 * {@link CultivationAPI.BonusStats} constants), the signed amount and whether it is a percent.
 * Made with {@link CultivationAPI#newBonus}.
 */
public record CultivationBonus(@Nullable String sourceKey, @Nonnull String statKey, float amount,
                               boolean percent) {
}
