package plugin.siren.Utils.Quest;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import plugin.siren.Utils.CultivationMarkers;
import plugin.siren.Utils.Text;

/**
 * World-map markers for the quest sites tracked per player and chain. Each tracked site of an
 * enabled chain that needs a site is shown in its world with a tinted "{@code Death.png}" icon,
 * under a marker id prefixed {@code cultivation_quest_site_}.
 */
public final class QuestSiteMarkers implements WorldMapManager.MarkerProvider {
    public static final QuestSiteMarkers INSTANCE = new QuestSiteMarkers();

    /** Provider key for this marker family. */
    public static final String PROVIDER_KEY = "cultivation_quest_site";

    /** Map icon used for quest sites. */
    private static final String SITE_MARKER = "Death.png";

    private static final Color SITE_TINT = CultivationMarkers.rgb(8153685);

    private record SiteEntry(@Nonnull String world, int x, int z) {
    }

    private static final Map<String, SiteEntry> SITES = new ConcurrentHashMap<>();

    private QuestSiteMarkers() {
    }

    @Nonnull
    private static String key(@Nonnull UUID playerUuid, @Nonnull String chainId) {
        return playerUuid + "|" + chainId;
    }

    /** Start tracking a chain's site; the latest call wins. */
    public static void track(@Nonnull UUID playerUuid, @Nonnull String chainId,
                             @Nonnull String world, int x, int z) {
        SITES.put(key(playerUuid, chainId), new SiteEntry(world, x, z));
    }

    /** Stop tracking one chain's site. */
    public static void untrack(@Nonnull UUID playerUuid, @Nonnull String chainId) {
        SITES.remove(key(playerUuid, chainId));
    }

    /** Drop every site target for a player. */
    public static void untrackPlayer(@Nonnull UUID playerUuid) {
        String prefix = playerUuid + "|";
        SITES.keySet().removeIf(k -> k.startsWith(prefix));
    }

    @Override
    public void update(@Nonnull World world, @Nonnull Player player,
                       @Nonnull MarkersCollector collector) {
        if (!QuestManager.isEnabled()) {
            return;
        }
        PlayerRef playerRef = player.getPlayerRef();
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        String worldName = world.getName();
        UUID uuid = playerRef.getUuid();
        for (QuestChain chain : QuestRegistry.allEnabled()) {
            if (!chain.needsSite()) {
                continue;
            }
            SiteEntry site = SITES.get(key(uuid, chain.getId()));
            if (site == null || !site.world().equals(worldName)) {
                // Only sites in the viewer's current world are shown.
                continue;
            }
            Transform at = new Transform(site.x(), 0.0, site.z());
            Message name = Text.of("server.cultivation.quest.marker.site")
                    .param("name", Text.of(chain.getNameKey()));
            collector.addIgnoreViewDistance(new MapMarkerBuilder(
                            "cultivation_quest_site_" + uuid + "_" + chain.getId(),
                            SITE_MARKER, at)
                    .withName(name)
                    .withComponent(new TintComponent(SITE_TINT))
                    .build());
        }
    }
}
