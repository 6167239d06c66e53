package plugin.siren;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in server (stubs/run-server) in a folder with console lines, as a person would. */
final class StandInServer {
    private StandInServer() {}

    /** Runs one server session (the lines, then :quit) and returns everything it printed. */
    static List<String> run(Path folder, String... lines) {
        try {
            ProcessBuilder builder = new ProcessBuilder("stubs/run-server", folder.toString()).redirectErrorStream(true);
            // Test plugins (a mods/<folder>/manifest.json names one) load from the test classes.
            builder.environment().put("EXTRA_CLASSPATH", Path.of("target", "test-classes").toAbsolutePath().toString());
            Process process = builder.start();
            process.getOutputStream().write((String.join("\n", lines) + "\n:quit\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().close();
            List<String> output = new ArrayList<>(List.of(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")));
            if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new AssertionError("The server did not stop cleanly:\n" + String.join("\n", output));
            }
            return output;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A fresh server folder under target/. Dao Enlightenment, which strikes by chance on comprehension gained,
     * is off in it, so a job's Qi and messages are the same on each run; the test of enlightenment turns it on.
     */
    static Path folder(String name) {
        try {
            Path folder = Path.of("target", "servers", name).toAbsolutePath();
            if (Files.exists(folder)) {
                try (var paths = Files.walk(folder)) {
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
                }
            }
            Files.createDirectories(folder);
            set(folder, "DaoComprehensionConfig", "Dao-Enlightenment-Chance-Per-Comprehension", 0.0);
            return folder;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets one key of a plugin file (e.g. "MarketConfig"), written before or between runs; the rest keeps its defaults. */
    static void set(Path folder, String file, String key, Object value) {
        Path path = folder.resolve("mods/Siren_Cultivation/" + file + ".json");
        try {
            JsonObject json = Files.exists(path) ? JsonParser.parseString(Files.readString(path)).getAsJsonObject() : new JsonObject();
            JsonElement element = new GsonBuilder().create().toJsonTree(value);
            json.add(key, element);
            Files.createDirectories(path.getParent());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(json));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The lines a player was told, without the "[to NAME] " prefix. */
    static List<String> told(List<String> output, String player) {
        String prefix = "[to " + player + "] ";
        return output.stream().filter(line -> line.startsWith(prefix)).map(line -> line.substring(prefix.length())).toList();
    }

    /** Fails with the whole output unless some line contains the text. */
    static void assertPrinted(List<String> output, String text) {
        if (output.stream().noneMatch(line -> line.contains(text))) {
            throw new AssertionError("Expected a line containing \"" + text + "\" in:\n" + String.join("\n", output));
        }
    }

    /** Fails with the whole output if some line contains the text. */
    static void assertNotPrinted(List<String> output, String text) {
        if (output.stream().anyMatch(line -> line.contains(text))) {
            throw new AssertionError("Expected no line containing \"" + text + "\" in:\n" + String.join("\n", output));
        }
    }
}
