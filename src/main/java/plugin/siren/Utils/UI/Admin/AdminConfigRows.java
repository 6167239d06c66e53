package plugin.siren.Utils.UI.Admin;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.AdminConfigField;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;

/**
 * Lays out one row of the admin page's config list per {@link AdminConfigField}: a label and an
 * input of the field's kind (number box, check box or text box) showing the unsaved edit if there is
 * one, otherwise the live value. A change in the input sends {@code Field} (the field key) with the
 * new value under {@code @FieldValue}, {@code @FieldBool} or {@code @FieldText}, which the page
 * records into its {@link AdminConfigEdits}.
 */
public final class AdminConfigRows {

    private static final String NUMBER_ROW = "Pages/Cultivation/AdminConfigNumberRow.ui";
    private static final String BOOLEAN_ROW = "Pages/Cultivation/AdminConfigBooleanRow.ui";
    private static final String TEXT_ROW = "Pages/Cultivation/AdminConfigTextRow.ui";

    private AdminConfigRows() {
    }

    /**
     * Appends the row for {@code field} into {@code list} and fills it; {@code rowSelector} is the
     * appended row ({@code list + "[index]"}).
     */
    public static void append(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                              @Nonnull String list, @Nonnull String rowSelector, @Nonnull AdminConfigField field,
                              @Nonnull AdminConfigEdits edits, @Nullable CultivationPalette palette) {
        commandBuilder.append(list, CultivationAPI.document(palette, documentFor(field.getKind())));
        commandBuilder.set(rowSelector + " #Label.TextSpans", field.getLabel());

        String input = rowSelector + " #Input";
        String key = field.getKey();
        String valueKey;
        switch (field.getKind()) {
            case NUMBER, INTEGER -> {
                Double pending = edits.getNumber(key);
                setNumber(commandBuilder, input + ".Value", field, pending != null ? pending : field.getNumber());
                valueKey = "@FieldValue";
            }
            case BOOLEAN -> {
                Boolean pending = edits.getBoolean(key);
                commandBuilder.set(input + ".Value", pending != null ? pending : field.getBoolean());
                valueKey = "@FieldBool";
            }
            default -> {
                String pending = edits.getText(key);
                commandBuilder.set(input + ".Value", pending != null ? pending : field.getText());
                valueKey = "@FieldText";
            }
        }
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, input,
                new EventData().append("Field", key).append(valueKey, input + ".Value"), false);
    }

    /** Shows the field's live (saved) value in the input {@code inputSelector}, dropping what was typed. */
    public static void setSavedValue(@Nonnull UICommandBuilder commandBuilder, @Nonnull String inputSelector,
                                     @Nonnull AdminConfigField field) {
        String selector = inputSelector + ".Value";
        switch (field.getKind()) {
            case NUMBER, INTEGER -> setNumber(commandBuilder, selector, field, field.getNumber());
            case BOOLEAN -> commandBuilder.set(selector, field.getBoolean());
            default -> commandBuilder.set(selector, field.getText());
        }
    }

    private static void setNumber(@Nonnull UICommandBuilder commandBuilder, @Nonnull String selector,
                                  @Nonnull AdminConfigField field, double value) {
        if (field.getKind() == AdminConfigField.Kind.INTEGER) {
            commandBuilder.set(selector, (int) Math.rint(value));
        } else {
            commandBuilder.set(selector, value);
        }
    }

    @Nonnull
    private static String documentFor(@Nonnull AdminConfigField.Kind kind) {
        return switch (kind) {
            case NUMBER, INTEGER -> NUMBER_ROW;
            case BOOLEAN -> BOOLEAN_ROW;
            case TEXT -> TEXT_ROW;
        };
    }
}
