package plugin.siren.Utils.UI.Admin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.AdminConfigField;
import plugin.siren.API.AdminConfigSection;
import plugin.siren.Cultivation;

/**
 * The admin page's unsaved config edits, keyed by {@link AdminConfigField#getKey()}: what the admin
 * typed or toggled since the last save, kept across section and tab switches. Nothing reaches a
 * config until {@link #applyTo} writes the edits into the fields and saves each section they touched.
 */
public final class AdminConfigEdits {

    private final Map<String, Double> numbers = new HashMap<>();
    private final Map<String, Boolean> booleans = new HashMap<>();
    private final Map<String, String> texts = new HashMap<>();

    public void putNumber(@Nonnull String fieldKey, double value) {
        numbers.put(fieldKey, value);
    }

    public void putBoolean(@Nonnull String fieldKey, boolean value) {
        booleans.put(fieldKey, value);
    }

    public void putText(@Nonnull String fieldKey, @Nonnull String value) {
        texts.put(fieldKey, value);
    }

    /** The unsaved number for the field, or {@code null} when it has none. */
    @Nullable
    public Double getNumber(@Nonnull String fieldKey) {
        return numbers.get(fieldKey);
    }

    @Nullable
    public Boolean getBoolean(@Nonnull String fieldKey) {
        return booleans.get(fieldKey);
    }

    @Nullable
    public String getText(@Nonnull String fieldKey) {
        return texts.get(fieldKey);
    }

    /**
     * Writes every edit into its field and saves each section that had an edit. An edit of the wrong
     * kind for its field, or a non-finite number, is skipped; a field or save that throws is logged
     * and the rest still apply.
     */
    public void applyTo(@Nonnull List<AdminConfigSection> sections) {
        for (AdminConfigSection section : sections) {
            boolean changed = false;
            for (AdminConfigField field : section.getFields()) {
                try {
                    changed |= apply(field);
                } catch (RuntimeException e) {
                    Cultivation.LOGGER.atWarning().withCause(e).log("Admin config field " + field.getKey()
                            + " rejected its new value.");
                }
            }
            if (changed) {
                try {
                    section.save();
                } catch (RuntimeException e) {
                    Cultivation.LOGGER.atWarning().withCause(e).log("Admin config section " + section.getKey()
                            + " could not be saved.");
                }
            }
        }
    }

    private boolean apply(@Nonnull AdminConfigField field) {
        String key = field.getKey();
        switch (field.getKind()) {
            case NUMBER, INTEGER -> {
                Double value = numbers.get(key);
                if (value == null || !Double.isFinite(value)) {
                    return false;
                }
                field.setNumber(value);
                return true;
            }
            case BOOLEAN -> {
                Boolean value = booleans.get(key);
                if (value == null) {
                    return false;
                }
                field.setBoolean(value);
                return true;
            }
            case TEXT -> {
                String value = texts.get(key);
                if (value == null) {
                    return false;
                }
                field.setText(value);
                return true;
            }
        }
        return false;
    }

    public void clear() {
        numbers.clear();
        booleans.clear();
        texts.clear();
    }
}
