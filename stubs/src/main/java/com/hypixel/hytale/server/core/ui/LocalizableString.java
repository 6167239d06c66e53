/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nullable;

/** UI text given as a translation key or as literal text. */
public class LocalizableString {
    @Nullable
    private final String messageId;
    @Nullable
    private final String text;

    private LocalizableString(@Nullable String messageId, @Nullable String text) {
        this.messageId = messageId;
        this.text = text;
    }

    public static LocalizableString fromMessageId(String messageId) {
        return new LocalizableString(messageId, null);
    }

    public static LocalizableString fromString(String text) {
        return new LocalizableString(null, text);
    }

    public String toPlainString() {
        return messageId != null ? Message.translation(messageId).toPlainString() : String.valueOf(text);
    }

    @Override
    public String toString() {
        return toPlainString();
    }
}
