/* Stand-in for the Marriage plugin (another plugin that can't be had here): written from the Cultivation plugin's calls. */
package com.marriage.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** The couples the Marriage plugin records; each partner maps to the other. */
public final class MarriageAPI {
    private static final Map<UUID, UUID> PARTNERS = new ConcurrentHashMap<>();

    private MarriageAPI() {
    }

    /** Marries {@code a} and {@code b}, ending any marriage either was in. */
    public static synchronized void marry(UUID a, UUID b) {
        if (a.equals(b)) return;
        divorce(a);
        divorce(b);
        PARTNERS.put(a, b);
        PARTNERS.put(b, a);
    }

    /** Ends {@code player}'s marriage, if any. */
    public static synchronized void divorce(UUID player) {
        UUID partner = PARTNERS.remove(player);
        if (partner != null) PARTNERS.remove(partner, player);
    }

    @Nullable
    public static UUID getPartner(UUID player) {
        return PARTNERS.get(player);
    }
}
