/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The world map of one world: the marker providers asked for each viewer's markers. */
public class WorldMapManager {
    /** Blocks from the viewer within which view-distance markers show. */
    public static final double VIEW_DISTANCE = 512.0;

    /** Adds a viewer's markers for a world to the collector. */
    public interface MarkerProvider {
        void update(World world, Player player, MarkersCollector collector);
    }

    private final World world;
    private final Map<String, MarkerProvider> providers = new LinkedHashMap<>();

    public WorldMapManager(World world) {
        this.world = world;
    }

    public synchronized void addMarkerProvider(String key, MarkerProvider provider) {
        providers.put(key, provider);
    }

    public synchronized Map<String, MarkerProvider> getMarkerProviders() {
        return new LinkedHashMap<>(providers);
    }

    /** Runs every provider for the viewer (on the world thread) and returns one printable line per marker. */
    public List<String> collectMarkers(PlayerRef viewer) {
        List<String> lines = new ArrayList<>();
        Ref<EntityStore> ref = viewer.getReference();
        Transform at = viewer.getTransform();
        Player player = ref == null ? null : ref.getStore().getComponent(ref, Player.getComponentType());
        if (player == null || at == null) return lines;
        MarkersCollector collector = new MarkersCollector(at.getPosition(), VIEW_DISTANCE);
        for (MarkerProvider provider : getMarkerProviders().values()) provider.update(world, player, collector);
        for (MapMarker marker : collector.getMarkers()) lines.add(marker.toString());
        return lines;
    }
}
