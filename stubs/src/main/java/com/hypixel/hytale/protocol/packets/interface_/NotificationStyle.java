/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.protocol.packets.interface_;

public enum NotificationStyle {
    Default,
    Warning
}
