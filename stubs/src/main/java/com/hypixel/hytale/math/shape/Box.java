/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.math.shape;

import org.joml.Vector3d;

/** An axis-aligned box, relative to its entity's position. */
public class Box {
    private final Vector3d min;
    private final Vector3d max;

    public Box(Vector3d min, Vector3d max) {
        this.min = new Vector3d(min);
        this.max = new Vector3d(max);
    }

    /** A box of the given size centred on x and z, standing on y = 0. */
    public static Box horizontallyCentered(double width, double height, double depth) {
        return new Box(new Vector3d(-width / 2, 0, -depth / 2), new Vector3d(width / 2, height, depth / 2));
    }

    public Vector3d getMin() {
        return min;
    }

    public Vector3d getMax() {
        return max;
    }
}
