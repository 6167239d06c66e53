package plugin.siren;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/** A player's saved components (universe/players/UUID.json), as the stand-in server writes and reads them. */
final class PlayerFiles {
    private PlayerFiles() {}

    static Path of(Path folder, String name) {
        // Must match the name-based UUID used by LiveServer.player, or the file is not the one the
        // server reads.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return folder.resolve("universe/players/" + uuid + ".json");
    }

    /** Writes the components a player has saved before they join, e.g. {"Ascension": {"AscensionCount": 1}}. */
    static void save(Path folder, String name, String json) {
        try {
            // A fresh folder has no universe/players yet before the server's first run.
            Files.createDirectories(of(folder, name).getParent());
            // Any file the player already has is replaced.
            Files.writeString(of(folder, name), json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String read(Path folder, String name) {
        try {
            return Files.readString(of(folder, name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
