/* Stand-in for PlaceholderAPI (another plugin that can't be had here): written from the Cultivation plugin's calls. */
package at.helpch.placeholderapi.expansion;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nullable;

/** An expansion that also answers {@code %rel_<identifier>_<params>%} placeholders between two players. */
public interface Relational {
    @Nullable
    String onPlaceholderRequest(@Nullable PlayerRef one, @Nullable PlayerRef two, String params);
}
