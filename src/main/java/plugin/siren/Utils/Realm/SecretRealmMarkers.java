package plugin.siren.Utils.Realm;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import javax.annotation.Nonnull;

import plugin.siren.Utils.CultivationMarkers;
import plugin.siren.Utils.Text;

/**
 * World map markers for currently-open Secret Realms. A gateway icon sits at
 * each open realm's centre chunk in the viewer's world, tinted and named by tier.
 * Marker ids are {@link #PROVIDER_KEY} + {@code "_"} + the site id.
 */
public final class SecretRealmMarkers implements WorldMapManager.MarkerProvider {

    public static final SecretRealmMarkers INSTANCE = new SecretRealmMarkers();

    public static final String PROVIDER_KEY = "cultivation_secret_realms";

    /** Portal/gateway icon for a gate to somewhere else. */
    private static final String REALM_MARKER = "Temple_Gateway.png";
    /** Ordinary-realm tint: soft arcane violet. */
    private static final Color REALM_TINT = CultivationMarkers.rgb(0xC9A6FF);
    /** Court-realm tint: gold. */
    private static final Color REALM_TINT_COURT = CultivationMarkers.rgb(0xFFD700);

    private SecretRealmMarkers() {}

    @Override
    public void update(@Nonnull World world, @Nonnull Player player, @Nonnull MarkersCollector collector) {
        // Whole feed gates on the master switch — a dormant feature shows nothing.
        if (!SecretRealmManager.isEnabled()) {
            return;
        }

        PlayerRef pr = player.getPlayerRef();
        if (pr == null || !pr.isValid()) {
            return;
        }

        String worldName = world.getName();
        for (SecretRealmSite site : SecretRealmManager.allOpen()) {
            if (!site.getWorld().equals(worldName)) {
                continue;   // realms are per-world; other worlds' icons mean nothing here
            }
            Transform position = CultivationMarkers.centreOf(site.getChunkX(), site.getChunkZ());
            if (!collector.isInViewDistance(position)) {
                continue;
            }
            // Court realms get their own tint and name; the icon is the same.
            boolean court = site.isImmortalCourt();
            collector.add(new MapMarkerBuilder(PROVIDER_KEY + "_" + site.getId(), REALM_MARKER,
                    position)
                    .withName(Text.of(court ? "server.cultivation.marker.immortalCourt" : "server.cultivation.marker.secretRealm"))
                    .withComponent(new TintComponent(court ? REALM_TINT_COURT : REALM_TINT))
                    .build());
        }
    }
}
