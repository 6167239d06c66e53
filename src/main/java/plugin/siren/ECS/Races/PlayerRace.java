package plugin.siren.ECS.Races;

import com.hypixel.hytale.server.core.Message;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * A playable race. The three races are the ones the race-bound techniques name
 * (Boundless Potential for Human, Blood Devour for Demon, Divine Descent for Deity);
 * a race's tuning lives in its own RaceConfig file.
 */
public final class PlayerRace {

    private static final Map<String, PlayerRace> BY_ID = new LinkedHashMap<>();

    public static final PlayerRace HUMAN = register("Human", "Human", "server.cultivation.race.human");

    static {
        register("Demon", "Demon", "server.cultivation.race.demon");
        register("Deity", "Deity", "server.cultivation.race.deity");
    }

    private final String id;
    private final String displayName;
    @Nullable
    private final String translationKey;

    private PlayerRace(@Nonnull String id, @Nonnull String displayName, @Nullable String translationKey) {
        this.id = id;
        this.displayName = displayName;
        this.translationKey = translationKey;
    }

    private static PlayerRace register(String id, String displayName, @Nullable String translationKey) {
        PlayerRace race = new PlayerRace(id, displayName, translationKey);
        BY_ID.put(id.toLowerCase(Locale.ROOT), race);
        return race;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getDisplayName() {
        return displayName;
    }

    /** The language key of the race's name; null when the race only has a display name. */
    @Nullable
    public String getTranslationKey() {
        return translationKey;
    }

    @Nonnull
    public Message toMessage() {
        return translationKey != null ? Text.of(translationKey) : Message.raw(displayName);
    }

    /** Every race, in registration order. */
    @Nonnull
    public static Collection<PlayerRace> all() {
        return Collections.unmodifiableCollection(BY_ID.values());
    }

    /** The race with this id (case-insensitive); null if none. */
    @Nullable
    public static PlayerRace get(@Nullable String id) {
        return id == null ? null : BY_ID.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /** The race with this id or display name (case-insensitive); null for blank or unknown names. */
    @Nullable
    public static PlayerRace fromName(@Nullable String name) {
        if (name == null || name.isBlank()) return null;
        PlayerRace byId = get(name);
        if (byId != null) return byId;
        for (PlayerRace race : BY_ID.values()) {
            if (race.displayName.equalsIgnoreCase(name.trim())) return race;
        }
        return null;
    }

    @Override
    public String toString() {
        return id;
    }
}
