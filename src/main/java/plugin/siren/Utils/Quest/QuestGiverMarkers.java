/*
 * Supplies world-map markers for quest givers. On each update, when the quest system is enabled,
 * it reads the active giver visits recorded for the viewer's world and adds one campfire marker
 * per visit. Each marker is tinted, named after the visit's quest chain, and added regardless of
 * view distance.
 */
package plugin.siren.Utils.Quest;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import javax.annotation.Nonnull;

import plugin.siren.Utils.CultivationMarkers;
import plugin.siren.Utils.Text;

/**
 * A world-map marker for each quest giver currently visiting the viewer's world.
 */
public final class QuestGiverMarkers implements WorldMapManager.MarkerProvider {

    /** Shared instance. */
    public static final QuestGiverMarkers INSTANCE = new QuestGiverMarkers();

    /** Provider key; also the prefix of each marker id. */
    public static final String PROVIDER_KEY = "cultivation_quest_giver";

    /** Tinted campfire icon. */
    private static final String GIVER_MARKER = "Campfire.png";
    /**
     * Built once from a packed RGB value and shared by every marker this provider emits.
     */
    private static final Color GIVER_TINT = CultivationMarkers.rgb(0xD9A441);

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private QuestGiverMarkers() { }

    @Override
    public void update(@Nonnull World world, @Nonnull Player player, @Nonnull MarkersCollector collector) {
        // While quests are disabled, the provider adds nothing to the collector.
        if (!QuestManager.isEnabled()) return;
        for (QuestGiverManager.GiverSnapshot visit
                : QuestGiverManager.getActiveVisits(world.getName())) {
            // Only the visit's position is set; no rotation is given.
            Transform at = new Transform(visit.x(), visit.y(), visit.z());
            QuestChain chain = QuestRegistry.get(visit.chainId());
            // If the visit's chain id is not registered, a generic giver label key is used
            // instead.
            Message name = chain != null
                    ? Text.of(chain.getNameKey())
                    : Text.of("server.cultivation.quest.marker.giver");
            // The marker id is the provider key, an underscore and the chain id; for chain "abc"
            // that gives "cultivation_quest_giver_abc". Visits in one world that share a chain id
            // therefore share a marker id.
            collector.addIgnoreViewDistance(new com.hypixel.hytale.server.core.universe.world
                    .worldmap.markers.MapMarkerBuilder(
                            PROVIDER_KEY + "_" + visit.chainId(), GIVER_MARKER, at)
                    .withName(name)
                    .withComponent(new TintComponent(GIVER_TINT))
                    .build());
        }
    }
}
