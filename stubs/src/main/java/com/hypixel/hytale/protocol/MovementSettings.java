/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.protocol;

/** The movement values sent to a player's client. */
public class MovementSettings {
    public float baseSpeed = 5.5f;
    public boolean canFly;
    public float horizontalFlySpeed = 10.0f;
    public float verticalFlySpeed = 10.0f;

    public MovementSettings() {
    }

    public MovementSettings(MovementSettings other) {
        this.baseSpeed = other.baseSpeed;
        this.canFly = other.canFly;
        this.horizontalFlySpeed = other.horizontalFlySpeed;
        this.verticalFlySpeed = other.verticalFlySpeed;
    }
}
