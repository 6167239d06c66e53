package plugin.siren.Utils.Journal;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * A single recorded event in the cultivator journal.
 *
 * <p>Holds a wall-clock timestamp, a {@link JournalKind} id, and up to two
 * string parameters whose meaning depends on the kind (e.g. for {@code beastBind}
 * {@code paramA} is the species role id; for {@code oathSworn}
 * {@code paramA} is the oath type and {@code paramB} is the counterparty's
 * display name).
 */
public final class JournalEntry {

    public static final BuilderCodec<JournalEntry> CODEC = BuilderCodec.builder(JournalEntry.class, JournalEntry::new)
            .append(new KeyedCodec<>("Millis", Codec.LONG),
                    (entry, value) -> entry.millis = value == null ? 0L : value,
                    entry -> entry.millis).add()
            .append(new KeyedCodec<>("Kind", Codec.STRING),
                    (entry, value) -> entry.kind = value == null ? "" : value,
                    entry -> entry.kind).add()
            .append(new KeyedCodec<>("A", Codec.STRING),
                    (entry, value) -> entry.paramA = value == null ? "" : value,
                    entry -> entry.paramA).add()
            .append(new KeyedCodec<>("B", Codec.STRING),
                    (entry, value) -> entry.paramB = value == null ? "" : value,
                    entry -> entry.paramB).add()
            .build();

    private long millis;
    private String kind = "";
    private String paramA = "";
    private String paramB = "";

    public JournalEntry() {
    }

    public JournalEntry(@Nonnull String kind, @Nonnull String paramA, @Nonnull String paramB) {
        this.millis = System.currentTimeMillis();
        this.kind = kind;
        this.paramA = paramA;
        this.paramB = paramB;
    }

    public long getMillis() {
        return millis;
    }

    @Nonnull
    public String getKind() {
        return kind;
    }

    @Nonnull
    public String getParamA() {
        return paramA;
    }

    @Nonnull
    public String getParamB() {
        return paramB;
    }
}
