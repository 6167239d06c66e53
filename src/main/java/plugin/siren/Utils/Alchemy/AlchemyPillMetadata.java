/*
 * Stores a pill's grade as the PillGrade constant's name string, which CODEC saves as "Grade"
 * under the "AlchemyGrade" key. Writes go through name(), and reads map the string back to the
 * enum.
 */
package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Per-item metadata stamped on cultivation pills, the rolled grade. Stored as the enum name,
 * with {@link #getGrade()} resolving back to the enum.
 */
public class AlchemyPillMetadata {

    public static final String KEY = "AlchemyGrade";
    public static final BuilderCodec<AlchemyPillMetadata> CODEC = BuilderCodec.builder(AlchemyPillMetadata.class, AlchemyPillMetadata::new)
        .append(new KeyedCodec<>("Grade", Codec.STRING),
            (meta, value) -> meta.grade = value,
            meta -> meta.grade)
        .add()
        .build();
    public static final KeyedCodec<AlchemyPillMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    /**
     * Defaults to LOW's name, so an instance built by CODEC's no-argument factory is LOW until a
     * decoded value replaces it.
     */
    private String grade = PillGrade.LOW.name();

    public AlchemyPillMetadata() {
    }

    /**
     * The grade must be non-null, since name() is called on it.
     */
    public AlchemyPillMetadata(PillGrade grade) {
        this.grade = grade.name();
    }

    public PillGrade getGrade() {
        // CODEC can store any string, so a name that matches no constant makes fromName return
        // null, and this falls back to LOW.
        PillGrade resolved = PillGrade.fromName(this.grade);
        return resolved == null ? PillGrade.LOW : resolved;
    }

    public void setGrade(PillGrade grade) {
        this.grade = grade.name();
    }
}
