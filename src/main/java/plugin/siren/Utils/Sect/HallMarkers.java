package plugin.siren.Utils.Sect;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.SectBanner;
import plugin.siren.Cultivation;
import plugin.siren.Utils.CultivationMarkers;
import plugin.siren.Utils.Text;

/**
 * Draws sect halls on the <b>world</b> map: one marker per hall within the player's view distance,
 * tinted with the sect banner's colour when the hall has a banner.
 */
public final class HallMarkers implements WorldMapManager.MarkerProvider {

    public static final HallMarkers INSTANCE = new HallMarkers();

    /** Provider key, also used as the prefix of every marker id. */
    public static final String PROVIDER_KEY = "cultivation_sect_halls";

    /** Marker images: one for ordinary halls, one for halls on a vein of tier 2 or higher. */
    private static final String RICH_HALL_MARKER = "UserC.png";
    private static final String DRAGON_HALL_MARKER = "UserD.png";

    /** Singleton. */
    private HallMarkers() {
    }

    @Override
    public void update(@Nonnull World world, @Nonnull Player player, @Nonnull MarkersCollector collector) {
        if (!Cultivation.getSectConfig().get().isSectsEnabled()) {
            return;
        }

        String worldName = world.getName();

        for (SectHallSnapshot.Reading hall : SectHallSnapshot.all()) {
            if (!hall.world().equals(worldName)) {
                continue;
            }

            Transform at = CultivationMarkers.centreOf(hall.chunkX(), hall.chunkZ());

            if (!collector.isInViewDistance(at)) {
                continue;
            }

            boolean dragon = hall.effectiveVeinTier() >= 2;
            SectBanner banner = CultivationAPI.getSectBanner(hall.bannerId());
            String id = PROVIDER_KEY + "_" + worldName + "_" + hall.chunkX() + "_" + hall.chunkZ();

            MapMarkerBuilder marker = new MapMarkerBuilder(id, dragon ? DRAGON_HALL_MARKER : RICH_HALL_MARKER, at)
                    .withName(markerName(dragon, banner, hall.sectName()));

            if (banner != null) {
                marker.withComponent(new TintComponent(CultivationMarkers.rgb(banner.getSwatch())));
            }

            collector.add(marker.build());
        }
    }

    /**
     * The name shown for the marker; includes the banner's name when the hall has one.
     */
    @Nonnull
    private static Message markerName(boolean dragon, @Nullable SectBanner banner, @Nonnull String sectName) {
        if (banner == null) {
            return Text.of(dragon
                    ? "server.cultivation.sect.hall.marker.dragon"
                    : "server.cultivation.sect.hall.marker.rich"
            ).param("sect", sectName);
        }

        return Text.of(dragon
                ? "server.cultivation.sect.hall.marker.dragonBanner"
                : "server.cultivation.sect.hall.marker.richBanner"
        )
                .param("sect", sectName)
                .param("banner", banner.getName());
    }
}
