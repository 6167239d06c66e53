/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.protocol.packets.interface_;

/** The UI event an element binding fires on. */
public enum CustomUIEventBindingType {
    Activating,
    ValueChanged
}
