/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.protocol;

/** The layer an entity animation plays on. */
public enum AnimationSlot { Movement, Status, Action }
