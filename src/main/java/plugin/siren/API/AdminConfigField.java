package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * One editable config value on the admin page's config tab: a number, whole number, switch or
 * text, read and written through the getter and setter it was made with
 * ({@code CultivationAPI.newAdmin…Field}). Writing only changes the live config; the section's
 * save hook persists it.
 */
public final class AdminConfigField {

    /** What kind of value the field edits. */
    public enum Kind { NUMBER, INTEGER, BOOLEAN, TEXT }

    private final String key;
    private final Message label;
    private final Kind kind;
    private final DoubleSupplier numberGetter;
    private final DoubleConsumer numberSetter;
    private final BooleanSupplier booleanGetter;
    private final Consumer<Boolean> booleanSetter;
    private final Supplier<String> textGetter;
    private final Consumer<String> textSetter;

    private AdminConfigField(String key, Message label, Kind kind, DoubleSupplier numberGetter,
                             DoubleConsumer numberSetter, BooleanSupplier booleanGetter,
                             Consumer<Boolean> booleanSetter, Supplier<String> textGetter,
                             Consumer<String> textSetter) {
        this.key = key;
        this.label = label;
        this.kind = kind;
        this.numberGetter = numberGetter;
        this.numberSetter = numberSetter;
        this.booleanGetter = booleanGetter;
        this.booleanSetter = booleanSetter;
        this.textGetter = textGetter;
        this.textSetter = textSetter;
    }

    static AdminConfigField number(String key, Message label, DoubleSupplier getter, DoubleConsumer setter) {
        return new AdminConfigField(key, label, Kind.NUMBER, getter, setter, null, null, null, null);
    }

    static AdminConfigField integer(String key, Message label, DoubleSupplier getter, DoubleConsumer setter) {
        return new AdminConfigField(key, label, Kind.INTEGER, getter, setter, null, null, null, null);
    }

    static AdminConfigField bool(String key, Message label, BooleanSupplier getter, Consumer<Boolean> setter) {
        return new AdminConfigField(key, label, Kind.BOOLEAN, null, null, getter, setter, null, null);
    }

    static AdminConfigField text(String key, Message label, Supplier<String> getter, Consumer<String> setter) {
        return new AdminConfigField(key, label, Kind.TEXT, null, null, null, null, getter, setter);
    }

    /** The stable id the admin page keys its edits by. */
    @Nonnull
    public String getKey() {
        return key;
    }

    @Nonnull
    public Message getLabel() {
        return label;
    }

    @Nonnull
    public Kind getKind() {
        return kind;
    }

    /** The current value of a NUMBER or INTEGER field. */
    public double getNumber() {
        requireKind(Kind.NUMBER, Kind.INTEGER);
        return numberGetter.getAsDouble();
    }

    /** Sets a NUMBER field, or an INTEGER field to the nearest whole number. */
    public void setNumber(double value) {
        requireKind(Kind.NUMBER, Kind.INTEGER);
        numberSetter.accept(kind == Kind.INTEGER ? Math.rint(value) : value);
    }

    public boolean getBoolean() {
        requireKind(Kind.BOOLEAN, Kind.BOOLEAN);
        return booleanGetter.getAsBoolean();
    }

    public void setBoolean(boolean value) {
        requireKind(Kind.BOOLEAN, Kind.BOOLEAN);
        booleanSetter.accept(value);
    }

    @Nonnull
    public String getText() {
        requireKind(Kind.TEXT, Kind.TEXT);
        String text = textGetter.get();
        return text == null ? "" : text;
    }

    public void setText(@Nonnull String value) {
        requireKind(Kind.TEXT, Kind.TEXT);
        textSetter.accept(value);
    }

    private void requireKind(Kind first, Kind second) {
        if (kind != first && kind != second) {
            throw new IllegalStateException("Admin field " + key + " is a " + kind + " field");
        }
    }
}
