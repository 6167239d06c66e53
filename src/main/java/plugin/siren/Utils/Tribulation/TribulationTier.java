package plugin.siren.Utils.Tribulation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.BreakthroughConfig;

/**
 * Storm-visual phase for a tribulation / ascension: white, blue, gold and
 * crimson. Selects the bolt particle and the weather preset.
 *
 * <p>Weather ids come from {@link BreakthroughConfig}; a blank or missing
 * value falls back to {@code "Cultivation_Tribulation_<suffix>"}.
 */
public enum TribulationTier {
    WHITE("White"),
    BLUE("Blue"),
    GOLD("Gold"),
    CRIMSON("Crimson");

    private final String suffix;

    TribulationTier(@Nonnull String suffix) {
        this.suffix = suffix;
    }

    @Nonnull
    public static TribulationTier forRealm(@Nullable CultivationRealm realm) {
        if (realm == null || realm.ordinal() < CultivationRealm.GOLDEN_CORE_FORMATION.ordinal()) return WHITE;
        if (realm.ordinal() < CultivationRealm.SOUL_FORMATION.ordinal()) return BLUE;
        return GOLD;
    }

    @Nonnull
    public static TribulationTier forAscension() {
        return CRIMSON;
    }

    @Nonnull
    public String boltParticleId() {
        return "Cultivation_TribulationBolt_" + suffix;
    }

    @Nonnull
    public String weatherId(@Nonnull BreakthroughConfig config) {
        String configured = switch (this) {
            case WHITE -> config.getTribulationStormWeatherWhite();
            case BLUE -> config.getTribulationStormWeatherBlue();
            case GOLD -> config.getTribulationStormWeatherGold();
            case CRIMSON -> config.getAscensionStormWeatherCrimson();
        };
        return (configured != null && !configured.isBlank()) ? configured : "Cultivation_Tribulation_" + suffix;
    }
}
