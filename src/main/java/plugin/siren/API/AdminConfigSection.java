package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Text;

/**
 * A group of {@link AdminConfigField}s on the admin page's config tab, made with
 * {@link CultivationAPI#newAdminConfigSection} and registered with
 * {@link CultivationAPI#registerAdminConfigSection}. Sections are listed by sort order (lower first);
 * {@link #save()} persists the section's config after its fields were edited.
 */
public final class AdminConfigSection {

    private final String key;
    private final String labelKey;
    private final String hintKey;
    private final int sortOrder;
    private final Runnable onSave;
    private final List<AdminConfigField> fields;

    AdminConfigSection(@Nonnull String key, @Nonnull String labelKey, @Nonnull String hintKey, int sortOrder,
                       @Nonnull Runnable onSave, @Nonnull List<AdminConfigField> fields) {
        this.key = key;
        this.labelKey = labelKey;
        this.hintKey = hintKey;
        this.sortOrder = sortOrder;
        this.onSave = onSave;
        this.fields = List.copyOf(fields);
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    @Nonnull
    public Message getLabel() {
        return Text.of(labelKey);
    }

    @Nonnull
    public Message getHint() {
        return Text.of(hintKey);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    @Nonnull
    public List<AdminConfigField> getFields() {
        return fields;
    }

    /** Persists the config the fields edit. */
    public void save() {
        onSave.run();
    }
}
