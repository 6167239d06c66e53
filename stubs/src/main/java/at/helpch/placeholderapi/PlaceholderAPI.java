/* Stand-in for PlaceholderAPI (another plugin that can't be had here): written from the Cultivation plugin's calls. */
package at.helpch.placeholderapi;

import at.helpch.placeholderapi.expansion.PlaceholderExpansion;
import at.helpch.placeholderapi.expansion.Relational;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/** The registered expansions, and placeholder replacement through them. */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");
    private static final Pattern RELATIONAL = Pattern.compile("%rel_([^%_\\s]+)_([^%\\s]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public static String booleanValue(boolean value) {
        return value ? "yes" : "no";
    }

    /** Replaces each {@code %identifier_params%} an expansion answers; others are left as they are. */
    public static String setPlaceholders(@Nullable PlayerRef player, String text) {
        return replace(PLACEHOLDER, text, (expansion, params) -> expansion.onPlaceholderRequest(player, params));
    }

    /** Replaces each {@code %rel_identifier_params%} a relational expansion answers for the two players. */
    public static String setRelationalPlaceholders(@Nullable PlayerRef one, @Nullable PlayerRef two, String text) {
        return replace(RELATIONAL, text, (expansion, params) ->
                expansion instanceof Relational relational ? relational.onPlaceholderRequest(one, two, params) : null);
    }

    private interface Request {
        @Nullable
        String answer(PlaceholderExpansion expansion, String params);
    }

    private static String replace(Pattern pattern, String text, Request request) {
        Matcher matcher = pattern.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : request.answer(expansion, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
