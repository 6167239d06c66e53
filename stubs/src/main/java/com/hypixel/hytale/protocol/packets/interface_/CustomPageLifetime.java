/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.protocol.packets.interface_;

/** Whether the player may dismiss a custom page. */
public enum CustomPageLifetime {
    CanDismiss
}
