/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.io.PacketHandler;

import javax.annotation.Nullable;

/** Toast notifications shown to a player. */
public final class NotificationUtil {
    private NotificationUtil() {
    }

    public static void sendNotification(PacketHandler handler, Message message, @Nullable Message secondaryMessage,
                                        @Nullable String icon, @Nullable ItemStack item, NotificationStyle style) {
        String text = message.toPlainString() + (secondaryMessage == null ? "" : " - " + secondaryMessage.toPlainString());
        handler.send("notify", (style == NotificationStyle.Warning ? "(warning) " : "") + text);
    }
}
