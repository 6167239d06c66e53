/* Stand-in for PlaceholderAPI (another plugin that can't be had here): written from the Cultivation plugin's calls. */
package at.helpch.placeholderapi.expansion;

import at.helpch.placeholderapi.PlaceholderAPI;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;

import javax.annotation.Nullable;

/** Answers the {@code %<identifier>_<params>%} placeholders once registered. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    public List<String> getPlaceholders() {
        return List.of();
    }

    /** The value for the params, or null when the expansion does not know them. */
    @Nullable
    public String onPlaceholderRequest(@Nullable PlayerRef player, String params) {
        return null;
    }

    /** Registers with PlaceholderAPI; false if its identifier is taken. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
