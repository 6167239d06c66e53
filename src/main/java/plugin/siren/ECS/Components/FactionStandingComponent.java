/*
 * Keeps one float score per faction in an EnumMap and saves the whole map as a single text value,
 * built and parsed by the two private string helpers. Reads fall back to 0 for factions never
 * written. addStanding and spendStanding both go through getStanding and setStanding.
 * spendStanding refuses overdrafts, but addStanding has no floor, so a negative amount can push a
 * score below zero. The static component type stays null until init is called.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Faction.FactionId;

/** A player's standing with each faction, one score per faction (0 when untouched; rivalry drains may push it below 0). */
public class FactionStandingComponent implements Component<EntityStore> {

    /**
     * All standings share one "Standings" string key. Loading calls setStandingsString, which
     * clears the map first, so a load replaces the current scores instead of merging with them.
     */
    public static final BuilderCodec<FactionStandingComponent> CODEC = BuilderCodec.builder(FactionStandingComponent.class, FactionStandingComponent::new)
            .append(new KeyedCodec<>("Standings", Codec.STRING),
                    FactionStandingComponent::setStandingsString,
                    FactionStandingComponent::getStandingsString)
            .add()
            .build();

    /**
     * EnumMap iterates in enum declaration order, so the saved string always lists factions in
     * that order, whatever order they were set in.
     */
    private final Map<FactionId, Float> standings = new EnumMap<>(FactionId.class);

    @Nullable
    private static volatile ComponentType<EntityStore, FactionStandingComponent> TYPE;

    /** Called once by Cultivation with the type it registered for this component. */
    public static void init(@Nullable ComponentType<EntityStore, FactionStandingComponent> type) {
        TYPE = type;
    }

    public static ComponentType<EntityStore, FactionStandingComponent> getComponentType() {
        return TYPE;
    }

    public FactionStandingComponent() {
    }

    public FactionStandingComponent(FactionStandingComponent other) {
        this.standings.putAll(other.standings);
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new FactionStandingComponent(this);
    }

    public float getStanding(@Nonnull FactionId factionId) {
        // An untouched faction reads 0 without being inserted, so it is not written out on save.
        return standings.getOrDefault(factionId, 0f);
    }

    public void setStanding(@Nonnull FactionId factionId, float value) {
        standings.put(factionId, value);
    }

    public void addStanding(@Nonnull FactionId factionId, float amount) {
        // There is no lower bound here: a standing of 2 plus an amount of -5 stores -3.
        setStanding(factionId, getStanding(factionId) + amount);
    }

    /** Takes {@code amount} from the faction's standing if the player holds that much; false (and no change) otherwise. */
    public boolean spendStanding(@Nonnull FactionId factionId, float amount) {
        // Example: with a standing of 10, spending 4 leaves 6 and returns true, while spending 12
        // returns false and leaves 10. A negative amount is refused, so a spend can never raise
        // the score.
        if (amount < 0f || getStanding(factionId) < amount) return false;
        setStanding(factionId, getStanding(factionId) - amount);
        return true;
    }

    // "FACTION_ID:value,..."
    private String getStandingsString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<FactionId, Float> entry : standings.entrySet()) {
            if (builder.length() > 0) builder.append(',');
            builder.append(entry.getKey().name()).append(':').append(entry.getValue());
        }
        return builder.toString();
    }

    private void setStandingsString(@Nullable String value) {
        standings.clear();
        if (value == null || value.isBlank()) return;
        for (String entry : value.split(",")) {
            // lastIndexOf takes the text after the final colon as the value. A separator index of
            // 0 or -1 means the name is empty or there is no colon, so the entry is skipped.
            int separator = entry.lastIndexOf(':');
            if (separator <= 0) continue;
            FactionId factionId = FactionId.fromName(entry.substring(0, separator));
            // An unrecognised faction name is skipped without stopping the rest of the load.
            if (factionId == null) continue;
            try {
                standings.put(factionId, Float.parseFloat(entry.substring(separator + 1)));
            } catch (NumberFormatException ignored) {
                // A corrupted entry is dropped rather than failing the whole load.
            }
        }
    }
}
