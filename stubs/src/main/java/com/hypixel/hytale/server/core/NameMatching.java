/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core;

/** How a player name given by a user is matched against the online players' names. */
public enum NameMatching {
    EXACT_IGNORE_CASE
}
