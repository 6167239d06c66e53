/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;

import java.util.List;

import javax.annotation.Nullable;

/** A marker sent to a player's world map: id, icon image, where, optional name and components. */
public record MapMarker(String id, String markerImage, Transform transform, @Nullable Message name,
                        List<TintComponent> components) {
    /** One printable line: id, icon, position, name and tints. */
    @Override
    public String toString() {
        StringBuilder line = new StringBuilder("marker ").append(id).append(' ').append(markerImage)
                .append(" at ").append(transform.getPosition().x).append(' ')
                .append(transform.getPosition().y).append(' ').append(transform.getPosition().z);
        if (name != null) line.append(" \"").append(name.toPlainString()).append('"');
        for (TintComponent component : components) line.append(" tint ").append(component);
        return line.toString();
    }
}
