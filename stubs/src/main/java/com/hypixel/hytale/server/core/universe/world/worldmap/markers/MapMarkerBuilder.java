/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Builds one {@link MapMarker}. */
public class MapMarkerBuilder {
    private final String id;
    private final String markerImage;
    private final Transform transform;
    @Nullable
    private Message name;
    private final List<TintComponent> components = new ArrayList<>();

    public MapMarkerBuilder(String id, String markerImage, Transform transform) {
        this.id = id;
        this.markerImage = markerImage;
        this.transform = transform;
    }

    public MapMarkerBuilder withName(Message name) {
        this.name = name;
        return this;
    }

    public MapMarkerBuilder withComponent(TintComponent component) {
        components.add(component);
        return this;
    }

    public MapMarker build() {
        return new MapMarker(id, markerImage, new Transform(transform), name, List.copyOf(components));
    }
}
