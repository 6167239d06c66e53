package plugin.siren.Utils.Celestial;

/**
 * A kind of celestial event: its id, the translation key of its name, the Weather asset painted
 * over players' skies while it runs (blank leaves the sky alone), how long it lasts, and its
 * share of the random rotation ({@code enabled} with a positive {@code weight}).
 */
public record CelestialEventType(String id, String nameKey, String weatherId, float durationMinutes,
                                 float weight, boolean enabled) {
}
