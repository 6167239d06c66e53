package plugin.siren.Utils.Land;

import javax.annotation.Nullable;

/**
 * What a player may be allowed or refused on claimed land. Each action is one bit of a
 * {@link LandPermissions} mask, in declaration order.
 */
public enum LandAction {
    BREAK_BLOCKS("break"),
    PLACE_BLOCKS("place"),
    OPEN_CONTAINERS("containers"),
    INTERACT("interact"),
    ENTITIES("entities");

    private final String id;

    LandAction(String id) {
        this.id = id;
    }

    /** The short id used in config lists and translation keys. */
    public String getId() {
        return id;
    }

    /** This action's bit in a permission mask. */
    public int bit() {
        return 1 << ordinal();
    }

    public String getTranslationKey() {
        return "server.cultivation.land.action." + id;
    }

    /** Message sent when the action is refused; takes a {@code claim} parameter. */
    public String getDeniedKey() {
        return "server.cultivation.land.denied." + id;
    }

    /** Resolves an action by short id or enum name, case-insensitively; null when unknown. */
    @Nullable
    public static LandAction fromId(@Nullable String text) {
        if (text == null) return null;
        String key = text.trim();
        for (LandAction action : values()) {
            if (action.id.equalsIgnoreCase(key) || action.name().equalsIgnoreCase(key)) {
                return action;
            }
        }
        return null;
    }
}
