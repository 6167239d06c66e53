/*
 * Item metadata recording a talisman's grade, remaining charges and element. CODEC serialises them
 * under the keys Grade, Charges and Element, and KEYED_CODEC stores the whole record under
 * TalismanInscription. Grade and element are kept as enum names in strings and turned back into
 * enums on read.
 */
package plugin.siren.Utils.Talisman;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;

public class TalismanMetadata {

    public static final String KEY = "TalismanInscription";

    /**
     * Decoding writes the fields directly, bypassing the clamping setters, so stored values are
     * checked again when read.
     */
    public static final BuilderCodec<TalismanMetadata> CODEC = BuilderCodec.builder(TalismanMetadata.class, TalismanMetadata::new)
            .append(new KeyedCodec<>("Grade", Codec.STRING),
                    (meta, v) -> meta.grade = v,
                    meta -> meta.grade)
            .add()
            .append(new KeyedCodec<>("Charges", Codec.INTEGER),
                    (meta, v) -> meta.charges = v,
                    meta -> meta.charges)
            .add()
            .append(new KeyedCodec<>("Element", Codec.STRING),
                    (meta, v) -> meta.element = v,
                    meta -> meta.element)
            .add()
            .build();

    public static final KeyedCodec<TalismanMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    private String grade = TalismanGrade.LOW.name();
    private int charges = 1;
    /**
     * The empty string is written when there is no element.
     */
    private String element = "";

    public TalismanMetadata() {
    }

    public TalismanMetadata(@Nonnull TalismanGrade grade, int charges, @Nullable DaoElement element) {
        this.grade = grade.name();
        // A negative charge count is stored as 0.
        this.charges = Math.max(0, charges);
        this.element = element == null ? "" : element.name();
    }

    @Nonnull
    public TalismanGrade getGrade() {
        // An unrecognised grade name falls back to LOW.
        TalismanGrade resolved = TalismanGrade.fromName(grade);
        return resolved == null ? TalismanGrade.LOW : resolved;
    }

    public void setGrade(@Nonnull TalismanGrade grade) {
        this.grade = grade.name();
    }

    /**
     * Also clamps here because a decoded negative value may reach the field.
     */
    public int getRemainingCharges() {
        return Math.max(0, charges);
    }

    public void setRemainingCharges(int charges) {
        this.charges = Math.max(0, charges);
    }

    @Nullable
    public DaoElement getElement() {
        return DaoElement.fromName(element);
    }

    public void setElement(@Nullable DaoElement element) {
        this.element = element == null ? "" : element.name();
    }
}
