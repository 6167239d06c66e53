/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

/** Gathers the markers of one viewer's map; {@link #add} keeps only those within the view distance. */
public class MarkersCollector {
    private final Vector3d viewer;
    private final double viewDistance;
    private final List<MapMarker> markers = new ArrayList<>();

    public MarkersCollector(Vector3d viewer, double viewDistance) {
        this.viewer = viewer;
        this.viewDistance = viewDistance;
    }

    /** True when the position is within the view distance of the viewer (horizontally). */
    public boolean isInViewDistance(Transform at) {
        double dx = at.getPosition().x - viewer.x;
        double dz = at.getPosition().z - viewer.z;
        return dx * dx + dz * dz <= viewDistance * viewDistance;
    }

    public void add(MapMarker marker) {
        if (isInViewDistance(marker.transform())) markers.add(marker);
    }

    public void addIgnoreViewDistance(MapMarker marker) {
        markers.add(marker);
    }

    public List<MapMarker> getMarkers() {
        return markers;
    }
}
