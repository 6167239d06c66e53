package plugin.siren;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in server (stubs/run-server) in a folder with console lines, as a person would. */
final class StandInServer {
    private StandInServer() {}

    /** Runs one server session (the lines, then :quit) and returns everything it printed. */
    static List<String> run(Path folder, String... lines) {
        try {
            Process process = new ProcessBuilder("stubs/run-server", folder.toString())
                    .redirectErrorStream(true)
                    .start();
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

    /** A fresh server folder under target/. */
    static Path folder(String name) {
        try {
            Path folder = Path.of("target", "servers", name).toAbsolutePath();
            if (Files.exists(folder)) {
                try (var paths = Files.walk(folder)) {
                    for (Path path : paths.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(path);
                }
            }
            return Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
