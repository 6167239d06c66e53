/*
 * Holds one sect's tournament state and converts it to and from a flat record for the codec: the
 * name, the round number, the start time, the alive and advanced player lists and the current
 * round's pending match-ups. Players are kept internally as UUID strings. Package-level methods
 * accept and return UUIDs, parsing on the way out and skipping entries that do not parse. Lists
 * are persisted as comma-joined strings and pairs as "a:b" entries joined by commas. Each string
 * setter clears its list and rebuilds it from the stored text.
 */
package plugin.siren.Utils.Tournament;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * One sect's tournament: who's still alive, who advanced, and which
 * match-ups are pending for the current round. UUID lists persist as
 * comma-separated strings.
 */
public class SectTournament {

    /**
     * Each key maps to a getter for encoding and a setter for decoding; the three list keys go
     * through the string helpers below, so a saved record holds only strings, numbers and a
     * timestamp.
     */
    public static final BuilderCodec<SectTournament> CODEC = BuilderCodec.builder(SectTournament.class, SectTournament::new)
            .append(new KeyedCodec<>("SectName", Codec.STRING),
                    (t, v) -> t.sectName = v, t -> t.sectName).add()
            .append(new KeyedCodec<>("Round", Codec.INTEGER),
                    (t, v) -> t.round = v, t -> t.round).add()
            .append(new KeyedCodec<>("Alive", Codec.STRING),
                    (t, v) -> t.setAliveString(v), t -> t.getAliveString()).add()
            .append(new KeyedCodec<>("Advanced", Codec.STRING),
                    (t, v) -> t.setAdvancedString(v), t -> t.getAdvancedString()).add()
            .append(new KeyedCodec<>("PendingPairs", Codec.STRING),
                    (t, v) -> t.setPendingPairsString(v), t -> t.getPendingPairsString()).add()
            .append(new KeyedCodec<>("StartedMillis", Codec.LONG),
                    (t, v) -> t.startedMillis = v, t -> t.startedMillis).add()
            .build();

    private String sectName = "";
    /**
     * Starts at 1 for both new and codec-built instances unless a decoded value overwrites it.
     */
    private int round = 1;

    // Stored as strings; exposed as UUIDs outside.
    private final List<String> alive = new ArrayList<>();
    private final List<String> advanced = new ArrayList<>();
    // Current round's match-ups as [uuidA, uuidB] pairs.
    private final List<String[]> pendingPairs = new ArrayList<>();
    /**
     * Wall-clock milliseconds; stays 0 on a codec-built instance until the stored value is
     * decoded.
     */
    private long startedMillis;

    /** Codec-only constructor. */
    public SectTournament() {
    }

    /**
     * Package-private, so only code in this package can start a tournament; the start time is
     * taken from the system clock.
     */
    SectTournament(@Nonnull String sectName) {
        this.sectName = sectName;
        this.startedMillis = System.currentTimeMillis();
    }

    @Nonnull
    public String getSectName() { return sectName; }

    public int getRound() { return round; }

    void setRound(int round) { this.round = round; }

    public long getStartedMillis() { return startedMillis; }

    /**
     * Counts raw stored strings, so it can exceed aliveUuids().size() when a stored entry fails to
     * parse.
     */
    public int getAliveCount() { return alive.size(); }

    @Nonnull
    List<UUID> aliveUuids() { return parse(alive); }

    @Nonnull
    List<UUID> advancedUuids() { return parse(advanced); }

    void addAdvanced(@Nonnull UUID uuid) { advanced.add(uuid.toString()); }

    /**
     * Replaces the list rather than appending to it; the UUIDs are copied in as strings, so later
     * changes to the caller's list do not affect this object.
     */
    void setAlive(@Nonnull List<UUID> uuids) {
        alive.clear();
        for (UUID uuid : uuids) alive.add(uuid.toString());
    }

    void setAdvanced(@Nonnull List<UUID> uuids) {
        advanced.clear();
        for (UUID uuid : uuids) advanced.add(uuid.toString());
    }

    /**
     * Reads elements 0 and 1 of each array and stores them as a fresh string pair, replacing all
     * current pairs.
     */
    void setPendingPairs(@Nonnull List<UUID[]> pairs) {
        pendingPairs.clear();
        for (UUID[] pair : pairs) {
            pendingPairs.add(new String[] { pair[0].toString(), pair[1].toString() });
        }
    }

    @Nonnull
    List<UUID[]> pendingPairsList() {
        // Builds a new list on each call, so callers editing it do not change the stored pairs; a
        // pair is dropped whole if either side is malformed.
        List<UUID[]> out = new ArrayList<>();
        for (String[] pair : pendingPairs) {
            try {
                out.add(new UUID[] { UUID.fromString(pair[0]), UUID.fromString(pair[1]) });
            } catch (IllegalArgumentException ignored) {
                // Skip malformed entries.
            }
        }
        return out;
    }

    boolean hasNoPendingPairs() { return pendingPairs.isEmpty(); }

    /** The UUID this player is currently paired against, if any. */
    Optional<UUID> pendingOpponent(@Nonnull UUID uuid) {
        // Scans pairs in stored order and returns the other side of the first pair containing the
        // player, in either position.
        String key = uuid.toString();
        for (String[] pair : pendingPairs) {
            if (pair[0].equals(key)) return Optional.of(UUID.fromString(pair[1]));
            if (pair[1].equals(key)) return Optional.of(UUID.fromString(pair[0]));
        }
        return Optional.empty();
    }

    boolean removePendingPair(@Nonnull UUID a, @Nonnull UUID b) {
        String sa = a.toString();
        String sb = b.toString();
        // Order-insensitive, so removing (A,B) also removes a stored (B,A); every matching pair is
        // removed, and the result is true if at least one was.
        return pendingPairs.removeIf(pair ->
                (pair[0].equals(sa) && pair[1].equals(sb))
                        || (pair[0].equals(sb) && pair[1].equals(sa)));
    }

    @Nonnull
    private static List<UUID> parse(@Nonnull List<String> raw) {
        List<UUID> out = new ArrayList<>();
        for (String entry : raw) {
            try {
                out.add(UUID.fromString(entry));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    private String getAliveString() { return String.join(",", alive); }

    private void setAliveString(String value) { setDelimited(alive, value); }

    private String getAdvancedString() { return String.join(",", advanced); }

    private void setAdvancedString(String value) { setDelimited(advanced, value); }

    /**
     * Example: " a, ,b " becomes [a, b]; null or blank input leaves the target empty.
     */
    private static void setDelimited(List<String> target, String value) {
        target.clear();
        if (value == null || value.isBlank()) return;
        for (String entry : value.split(",")) {
            String trimmed = entry.trim();
            if (!trimmed.isEmpty()) target.add(trimmed);
        }
    }

    /**
     * Example: pairs (a,b) and (c,d) become "a:b,c:d"; with no pairs the result is "".
     */
    private String getPendingPairsString() {
        StringBuilder out = new StringBuilder();
        for (String[] pair : pendingPairs) {
            if (out.length() > 0) out.append(',');
            out.append(pair[0]).append(':').append(pair[1]);
        }
        return out.toString();
    }

    /**
     * Entries without exactly one colon or with a blank side are dropped, so "a:b,c,d:e:f" yields
     * only (a,b); both sides are trimmed.
     */
    private void setPendingPairsString(String value) {
        pendingPairs.clear();
        if (value == null || value.isBlank()) return;
        for (String entry : value.split(",")) {
            String[] parts = entry.split(":");
            if (parts.length == 2 && !parts[0].isBlank() && !parts[1].isBlank()) {
                pendingPairs.add(new String[] { parts[0].trim(), parts[1].trim() });
            }
        }
    }
}
