package plugin.siren.API;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A perk sold on the web store: the store product it belongs to ({@code productSlug}), its name
 * (a lang key) and, when it comes with a title, the title's name key. Registered with
 * {@code WebStoreBenefits.register}, which grants it to the players the store lists as entitled.
 */
public final class StoreBenefit {

    private final String key;
    private final String productSlug;
    private final String nameKey;
    @Nullable
    private final String titleNameKey;

    public StoreBenefit(@Nonnull String key, @Nonnull String productSlug, @Nonnull String nameKey,
                        @Nullable String titleNameKey) {
        this.key = key;
        this.productSlug = productSlug;
        this.nameKey = nameKey;
        this.titleNameKey = titleNameKey;
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    @Nonnull
    public String getProductSlug() {
        return productSlug;
    }

    @Nonnull
    public String getNameKey() {
        return nameKey;
    }

    /** The name key of the title the benefit unlocks, or {@code null} when it has none. */
    @Nullable
    public String getTitleNameKey() {
        return titleNameKey;
    }
}
