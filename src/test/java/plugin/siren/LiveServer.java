package plugin.siren;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in server (stubs/run-server) fed line by line, for runs whose next line depends on what
 * came back: the network id of an entity the plugin spawned, which is not the same from run to run.
 */
final class LiveServer {
    /**
     * The echo of this no-op wait marks where a batch's output ends. A batch must not itself
     * contain this line, or reading would stop early.
     */
    private static final String MARK = ":wait 0";

    private final Process process;
    private final Writer in;
    private final BufferedReader out;
    private final List<String> output = new ArrayList<>();

    LiveServer(Path folder) {
        try {
            // Error output is merged into the one stream, so it shows up among the lines read and
            // no second pipe has to be drained.
            process = new ProcessBuilder("stubs/run-server", folder.toString()).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /** Runs the console lines and returns what they printed. */
    List<String> send(String... lines) {
        try {
            for (String line : lines) in.write(line + "\n");
            in.write(MARK + "\n");
            in.flush();
            List<String> printed = new ArrayList<>();
            // A null line means the process ended before echoing the mark.
            for (String line = out.readLine(); !("> " + MARK).equals(line); line = out.readLine()) {
                if (line == null) throw new AssertionError("The server stopped:\n" + String.join("\n", output));
                printed.add(line);
                // Everything is also kept for failure messages and for quit().
                output.add(line);
            }
            return printed;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The "#N" of the last entity that :entities lists with the text (e.g. a component name), waiting up to the seconds for one. */
    String idOf(String text, int seconds) {
        for (int waited = 0; ; waited++) {
            String id = send(":entities").stream()
                    .filter(line -> line.startsWith("[entity] #") && line.contains(" " + text))
                    .reduce((first, last) -> last).map(line -> line.split(" ")[1]).orElse(null);
            if (id != null) return id;
            // After the given number of one-second waits there have been seconds + 1 looks.
            if (waited >= seconds) throw new AssertionError("No entity with " + text + " in:\n" + String.join("\n", output));
            send(":wait 1");
        }
    }

    /** Stops the server (:quit) and returns everything it printed. */
    List<String> quit() {
        try {
            in.write(":quit\n");
            // Closing the input ends the server's console. Output is read to its end before
            // waiting, so a full pipe cannot stall the exit.
            in.close();
            for (String line = out.readLine(); line != null; line = out.readLine()) output.add(line);
            // exitValue() is only asked once waitFor has reported that the process ended.
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new AssertionError("The server did not stop cleanly:\n" + String.join("\n", output));
            }
            return output;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A plugin data file (e.g. "BountiesData") as the run left it. */
    static JsonObject data(Path folder, String file) {
        return read(folder.resolve("mods/Siren_Cultivation/" + file + ".json"));
    }

    /** The saved components of a player who left (universe/players/UUID.json). */
    static JsonObject player(Path folder, String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return read(folder.resolve("universe/players/" + uuid + ".json"));
    }

    /** How many of the item a saved player carries in hotbar and storage. */
    static int carried(JsonObject player, String itemId) {
        int count = 0;
        for (String inventory : List.of("InventoryHotbar", "InventoryStorage")) {
            JsonObject items = player.getAsJsonObject(inventory).getAsJsonObject("Items").getAsJsonObject("Items");
            for (JsonElement stack : items.asMap().values()) {
                // Stacks are keyed by slot, and stacks of other ids are ignored.
                if (stack.getAsJsonObject().get("Id").getAsString().equals(itemId)) count += stack.getAsJsonObject().get("Quantity").getAsInt();
            }
        }
        return count;
    }

    private static JsonObject read(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
