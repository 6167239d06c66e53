/*
 * Holds one campaign's id, name key and ordered chapters, and returns a chapter by index, or null
 * for any index outside the list.
 */
package plugin.siren.Utils.Campaign;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A narrative campaign: an id, a name and its {@link Chapter chapters} in order. */
public final class Campaign {

    private final String id;
    private final String nameKey;
    private final List<Chapter> chapters;

    public Campaign(@Nonnull String id, @Nonnull String nameKey, @Nonnull List<Chapter> chapters) {
        this.id = id;
        this.nameKey = nameKey;
        // List.copyOf makes a fixed snapshot, so later changes to the caller's list never reach
        // the campaign.
        this.chapters = List.copyOf(chapters);
    }

    @Nonnull
    public String getId() { return id; }

    @Nonnull
    public String getNameKey() { return nameKey; }

    @Nonnull
    public List<Chapter> getChapters() { return chapters; }

    @Nullable
    public Chapter getChapter(int index) {
        // A negative index or one past the end yields null, not an exception: index 3 of a
        // three-chapter campaign gives null.
        return index >= 0 && index < chapters.size() ? chapters.get(index) : null;
    }
}
