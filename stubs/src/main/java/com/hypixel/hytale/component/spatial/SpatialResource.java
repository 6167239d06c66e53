/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component.spatial;

import com.hypixel.hytale.component.Resource;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3dc;

/** A store resource answering "what is near this point" through its spatial structure. */
public class SpatialResource<T, ECS_TYPE> implements Resource<ECS_TYPE> {
    /** Finds the things within a radius of a point. */
    public interface SpatialStructure<T> {
        /** Adds to the list every thing within the radius of the centre. */
        void collect(Vector3dc center, double radius, List<T> results);
    }

    private final SpatialStructure<T> spatialStructure;

    public SpatialResource(SpatialStructure<T> spatialStructure) {
        this.spatialStructure = spatialStructure;
    }

    public SpatialStructure<T> getSpatialStructure() {
        return spatialStructure;
    }

    /** An empty list to collect into (a new one each call, so nested searches never share one). */
    public static <T> List<T> getThreadLocalReferenceList() {
        return new ArrayList<>();
    }
}
