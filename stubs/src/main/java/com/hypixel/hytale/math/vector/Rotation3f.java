/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.math.vector;

/** A rotation as pitch, yaw and roll (radians); immutable. */
public record Rotation3f(float pitch, float yaw, float roll) {
    public static final Rotation3f ZERO = new Rotation3f();

    public Rotation3f() {
        this(0f, 0f, 0f);
    }

    public Rotation3f(Rotation3f other) {
        this(other.pitch, other.yaw, other.roll);
    }
}
