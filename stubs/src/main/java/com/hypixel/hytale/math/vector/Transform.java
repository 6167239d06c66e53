/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

/** A position and rotation. */
public class Transform {
    private final Vector3d position;
    private final Rotation3f rotation;

    public Transform() {
        this(0, 0, 0);
    }

    public Transform(double x, double y, double z) {
        this(new Vector3d(x, y, z), Rotation3f.ZERO);
    }

    public Transform(double x, double y, double z, float pitch, float yaw, float roll) {
        this(new Vector3d(x, y, z), new Rotation3f(pitch, yaw, roll));
    }

    public Transform(Vector3d position, Rotation3f rotation) {
        this.position = new Vector3d(position);
        this.rotation = rotation;
    }

    public Transform(Transform other) {
        this(other.position, other.rotation);
    }

    public Vector3d getPosition() {
        return position;
    }

    public Rotation3f getRotation() {
        return rotation;
    }

    @Override
    public String toString() {
        return "Transform" + position + " " + rotation;
    }
}
