package plugin.siren.Compatibility.Marriage;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.marriage.api.MarriageAPI;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.CultivationLeaderboard;

/**
 * The one place that talks to the Marriage plugin. Every call first checks
 * {@link Cultivation#ifMarriage()}, so the Marriage API is never touched when that plugin is not
 * loaded and the answers are simply "no partner".
 */
public final class MarriageCompat {

    private MarriageCompat() {
    }

    /** The player's spouse, or {@code null} when unmarried or Marriage is not loaded. */
    @Nullable
    public static UUID getPartner(@Nonnull UUID player) {
        if (!Cultivation.ifMarriage()) return null;
        return MarriageAPI.getPartner(player);
    }

    /**
     * The spouse's name: their online username, else the name last seen on the leaderboard;
     * {@code null} when unmarried or the name is unknown.
     */
    @Nullable
    public static String getPartnerName(@Nonnull UUID player) {
        UUID partner = getPartner(player);
        if (partner == null) return null;
        PlayerRef online = Universe.get().getPlayer(partner);
        if (online != null && online.isValid()) return online.getUsername();
        CultivationLeaderboard.Entry known = CultivationLeaderboard.get(partner);
        return known == null ? null : known.username();
    }

    /** Whether {@code a} and {@code b} are married to each other. */
    public static boolean arePartners(@Nonnull UUID a, @Nonnull UUID b) {
        return b.equals(getPartner(a));
    }
}
