/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.server.core.HytaleServer;

/** A player's connection: what is sent to it is printed on the console as that player's. */
public class PacketHandler {
    private final String username;

    public PacketHandler(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void send(String kind, String text) {
        HytaleServer.print("[" + kind + " " + username + "] " + text);
    }
}
