/*
 * Scans the source tree and resources for three kinds of dangling reference. The first test finds
 * language keys the code names but the language file lacks. The second finds .ui documents the
 * code names but are absent, and element ids the code addresses that no named document, or any it
 * imports, declares. The third runs the plugin once with no console lines, then checks that each
 * of its own item and weather ids in the written configs has an asset file. Each test gathers
 * everything missing into one collection, so a failure lists every gap at once.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The language file holds every key the code names, and the .ui documents every element the code addresses. */
class LanguageAndViewsTest {

    private static final Path SOURCES = Path.of("src/main/java");
    private static final Path VIEWS = Path.of("src/main/resources/Common/UI/Custom");
    /**
     * The final character may not be a dot, so a literal that ends in "." is never matched; a
     * prefix the code completes at run time is therefore not reported.
     */
    private static final Pattern KEY = Pattern.compile("\"server\\.([A-Za-z0-9_.-]+[A-Za-z0-9_-])\"");
    private static final Pattern DOCUMENT = Pattern.compile("\"([A-Za-z0-9_/]+\\.ui)\"");
    private static final Pattern ELEMENT = Pattern.compile("#([A-Za-z_]\\w*)");
    /**
     * This matches a Java string literal, allowing escaped characters such as \" inside it.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"");
    /**
     * This matches a JSON key that contains Item or Weather but does not start with Description,
     * and captures its value: either a flat array or a single string.
     */
    private static final Pattern ITEM_OR_WEATHER = Pattern.compile("\"(?!Description)[^\"]*(?:Item|Weather)[^\"]*\": *(\\[[^\\]]*\\]|\"[^\"]*\")");
    /**
     * Only ids with this prefix count as the plugin's own; other ids in the same values are
     * ignored.
     */
    private static final Pattern OWN_ID = Pattern.compile("Cultivation_\\w+");

    @Test
    void everyKeyTheCodeNamesIsTranslated() throws IOException {
        Set<String> translated = new HashSet<>();
        for (String line : Files.readAllLines(Path.of("src/main/resources/Server/Languages/en-US/server.lang"))) {
            int equals = line.indexOf('=');
            // A line adds a key only when '=' is not its first character; the text before '=' is
            // trimmed.
            if (equals > 0) translated.add(line.substring(0, equals).strip());
        }
        Set<String> missing = new TreeSet<>();
        for (Path source : sources()) {
            Matcher key = KEY.matcher(Files.readString(source));
            while (key.find()) {
                if (!translated.contains(key.group(1))) missing.add("server." + key.group(1) + " (" + source.getFileName() + ")");
            }
        }
        // A sorted set keeps the failure message stable and easy to read.
        assertEquals(Set.of(), missing);
    }

    @Test
    void everyDocumentAndElementTheCodeAddressesExists() throws IOException {
        List<String> missing = new ArrayList<>();
        for (Path source : sources()) {
            String code = Files.readString(source);
            Set<String> ids = new HashSet<>();
            Matcher document = DOCUMENT.matcher(code);
            boolean hasDocuments = false;
            while (document.find()) {
                hasDocuments = true;
                Path view = VIEWS.resolve(document.group(1));
                // Each document a source names adds its ids, imports included; a document that
                // does not exist is itself reported.
                if (Files.exists(view)) ids.addAll(idsOf(view)); else missing.add(document.group(1) + " (" + source.getFileName() + ")");
            }
            // A source that names no document addresses no elements, so its '#' literals are not
            // checked.
            if (!hasDocuments) continue;
            Matcher literal = LITERAL.matcher(code);
            while (literal.find()) {
                // Literals without '#' are skipped before the element pattern runs.
                if (!literal.group(1).contains("#")) continue;
                Matcher element = ELEMENT.matcher(literal.group(1));
                while (element.find()) {
                    String id = element.group(1);
                    if (id.matches("[0-9A-Fa-f]{3,8}")) continue; // a colour, not an element
                    // An id ending a literal may be the first part of one the code completes ("#Row" + i).
                    if (element.end() == literal.group(1).length() && ids.stream().anyMatch(other -> other.startsWith(id))) continue;
                    if (!ids.contains(id)) missing.add("#" + id + " (" + source.getFileName() + ")");
                }
            }
        }
        assertEquals(List.of(), missing);
    }

    /** Every item and weather id of the plugin's own that a default config names has an asset. */
    @Test
    void everyItemAndWeatherADefaultConfigNamesHasAnAsset() throws IOException {
        Path folder = StandInServer.folder("default-configs");
        // A run with no console lines; the configs it leaves in the folder are read below.
        StandInServer.run(folder);
        Set<String> assets = new HashSet<>();
        for (String kind : List.of("Item/Items", "Weather")) {
            try (Stream<Path> files = Files.walk(Path.of("src/main/resources/Server", kind))) {
                files.map(path -> path.getFileName().toString()).filter(name -> name.endsWith(".json"))
                        .forEach(name -> assets.add(name.substring(0, name.length() - ".json".length())));
            }
        }
        Set<String> missing = new TreeSet<>();
        try (Stream<Path> configs = Files.list(folder.resolve("mods/Siren_Cultivation"))) {
            for (Path config : configs.filter(path -> path.toString().endsWith("Config.json")).toList()) {
                Matcher value = ITEM_OR_WEATHER.matcher(Files.readString(config));
                while (value.find()) {
                    // An array value can hold several ids, and each one with the plugin's prefix
                    // is checked.
                    Matcher id = OWN_ID.matcher(value.group(1));
                    while (id.find()) if (!assets.contains(id.group())) missing.add(id.group() + " (" + config.getFileName() + ")");
                }
            }
        }
        assertEquals(Set.of(), missing);
    }

    /** A document's element ids, with those of the documents it imports. */
    private static Set<String> idsOf(Path view) throws IOException {
        String text = Files.readString(view);
        Set<String> ids = new HashSet<>();
        Matcher element = ELEMENT.matcher(text);
        while (element.find()) ids.add(element.group(1));
        Matcher imported = DOCUMENT.matcher(text);
        while (imported.find()) {
            Path other = VIEWS.resolve(imported.group(1));
            // A document that imports itself is not walked again, and imports that do not exist
            // are passed over.
            if (Files.exists(other) && !other.equals(view)) ids.addAll(idsOf(other));
        }
        return ids;
    }

    private static List<Path> sources() throws IOException {
        try (Stream<Path> files = Files.walk(SOURCES)) {
            // The walk is done inside try-with-resources so the directory stream is closed once
            // the list is built.
            return files.filter(path -> path.toString().endsWith(".java")).toList();
        }
    }
}
