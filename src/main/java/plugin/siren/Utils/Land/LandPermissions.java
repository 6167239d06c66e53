package plugin.siren.Utils.Land;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An immutable set of {@link LandAction}s allowed on a piece of land, kept as a bit mask
 * (bit {@link LandAction#bit()} set = allowed). Bits outside the known actions are dropped.
 */
public record LandPermissions(int mask) {

    public static final LandPermissions NONE = new LandPermissions(0);
    public static final LandPermissions ALL = new LandPermissions(allBits());

    public LandPermissions {
        mask &= allBits();
    }

    private static int allBits() {
        int bits = 0;
        for (LandAction action : LandAction.values()) bits |= action.bit();
        return bits;
    }

    /** Permissions from a raw mask; unknown bits are dropped, so {@code of(~deny)} is safe. */
    @Nonnull
    public static LandPermissions of(int mask) {
        return new LandPermissions(mask);
    }

    /**
     * Parses a comma-separated list of action ids (see {@link LandAction#fromId}); {@code "all"}
     * allows everything, blank allows nothing, unknown entries are skipped.
     */
    @Nonnull
    public static LandPermissions parse(@Nullable String text) {
        if (text == null || text.isBlank()) return NONE;
        if (text.trim().toLowerCase(Locale.ROOT).equals("all")) return ALL;
        int bits = 0;
        for (String part : text.split(",")) {
            LandAction action = LandAction.fromId(part);
            if (action != null) bits |= action.bit();
        }
        return new LandPermissions(bits);
    }

    public boolean allows(@Nonnull LandAction action) {
        return (mask & action.bit()) != 0;
    }

    public boolean allowsNothing() {
        return mask == 0;
    }

    /** A copy with {@code action} allowed or refused. */
    @Nonnull
    public LandPermissions with(@Nonnull LandAction action, boolean allowed) {
        return new LandPermissions(allowed ? mask | action.bit() : mask & ~action.bit());
    }
}
