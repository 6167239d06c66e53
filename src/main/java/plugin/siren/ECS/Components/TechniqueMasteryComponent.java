/*
 * Keeps each player's mastery of every technique in a map keyed by technique id, and saves it
 * through CODEC as a single string field. getProgressString writes each entry as
 * "id:stage:xp:manuals", joined by commas. setProgressString clears the map and rebuilds it from
 * that string, reading the numbers from the right so that an id containing ':' comes back whole.
 * The constructor used by clone builds a new Progress per entry, so a clone and the original never
 * share mutable mastery objects.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A player's mastery of each technique: stage index, mastery XP and manuals studied. */
public class TechniqueMasteryComponent implements Component<EntityStore> {

    /**
     * The whole map is stored as one string under the key "Progress": loading calls
     * setProgressString and saving calls getProgressString.
     */
    public static final BuilderCodec<TechniqueMasteryComponent> CODEC = BuilderCodec.builder(TechniqueMasteryComponent.class, TechniqueMasteryComponent::new)
            .append(new KeyedCodec<>("Progress", Codec.STRING),
                    TechniqueMasteryComponent::setProgressString,
                    TechniqueMasteryComponent::getProgressString)
            .add()
            .build();

    /** Mastery of one technique. */
    public static final class Progress {
        private int stage;
        private float xp;
        private int manuals;

        public Progress() {
        }

        /**
         * Field-by-field copy used by the component's copy constructor, so changing a cloned entry
         * leaves the original untouched.
         */
        Progress(@Nonnull Progress other) {
            this.stage = other.stage;
            this.xp = other.xp;
            this.manuals = other.manuals;
        }

        public int getStage() {
            return stage;
        }

        public void setStage(int stage) {
            // A negative stage is stored as 0, so a stage index never drops below the first stage.
            this.stage = Math.max(0, stage);
        }

        public float getXp() {
            return xp;
        }

        public void addXp(float amount) {
            // A zero or negative amount is ignored, so this method can never lower the XP.
            if (amount > 0f) xp += amount;
        }

        public int getManuals() {
            return manuals;
        }

        public void addManual() {
            manuals++;
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so the saved string lists techniques in the order they
     * were first added, or in the order they were loaded.
     */
    private final Map<String, Progress> progress = new LinkedHashMap<>();

    @Nullable
    private static volatile ComponentType<EntityStore, TechniqueMasteryComponent> TYPE;

    /** Called once by Cultivation with the type it registered for this component. */
    public static void init(@Nullable ComponentType<EntityStore, TechniqueMasteryComponent> type) {
        TYPE = type;
    }

    public static ComponentType<EntityStore, TechniqueMasteryComponent> getComponentType() {
        return TYPE;
    }

    public TechniqueMasteryComponent() {
    }

    /**
     * Copies every entry through Progress's copy constructor rather than reusing the same Progress
     * objects.
     */
    public TechniqueMasteryComponent(TechniqueMasteryComponent other) {
        for (Map.Entry<String, Progress> entry : other.progress.entrySet()) {
            this.progress.put(entry.getKey(), new Progress(entry.getValue()));
        }
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new TechniqueMasteryComponent(this);
    }

    /** The mastery of a technique, or null if the player has none yet. */
    @Nullable
    public Progress get(@Nonnull String techniqueId) {
        return progress.get(techniqueId);
    }

    @Nonnull
    public Progress getOrCreate(@Nonnull String techniqueId) {
        // The first call for an unknown id inserts a zeroed Progress, which is then saved with the
        // rest even if it never changes.
        return progress.computeIfAbsent(techniqueId, id -> new Progress());
    }

    /** The stage index reached with a technique (0 when untouched). */
    public int getStage(@Nonnull String techniqueId) {
        Progress p = progress.get(techniqueId);
        return p == null ? 0 : p.stage;
    }

    // "techniqueId:stage:xp:manuals,..."
    private String getProgressString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Progress> entry : progress.entrySet()) {
            if (builder.length() > 0) builder.append(',');
            Progress p = entry.getValue();
            // For example, id "sword" at stage 2 with 12.5 XP and 1 manual becomes
            // "sword:2:12.5:1", and a second entry follows after a comma.
            builder.append(entry.getKey()).append(':').append(p.stage).append(':').append(p.xp).append(':').append(p.manuals);
        }
        return builder.toString();
    }

    private void setProgressString(@Nullable String value) {
        progress.clear();
        if (value == null || value.isBlank()) return;
        for (String entry : value.split(",")) {
            // The last three fields are numbers; everything before them is the id (which may hold ':').
            String[] parts = entry.split(":");
            int n = parts.length;
            // An entry needs at least an id part plus the three number parts; anything shorter is
            // skipped.
            if (n < 4) continue;
            // For example, "a:b:2:12.5:1" splits into five parts, and the first two are joined
            // back into the id "a:b".
            String id = String.join(":", java.util.Arrays.copyOf(parts, n - 3)).trim();
            if (id.isEmpty()) continue;
            try {
                Progress p = new Progress();
                // Negative numbers in the stored text are raised to 0, which keeps the same bounds
                // that setStage and addXp enforce.
                p.stage = Math.max(0, Integer.parseInt(parts[n - 3].trim()));
                p.xp = Math.max(0f, Float.parseFloat(parts[n - 2].trim()));
                p.manuals = Math.max(0, Integer.parseInt(parts[n - 1].trim()));
                progress.put(id, p);
            } catch (NumberFormatException ignored) {
                // A corrupted entry is dropped rather than failing the whole load.
            }
        }
    }
}
