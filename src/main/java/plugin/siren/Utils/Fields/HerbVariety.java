package plugin.siren.Utils.Fields;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;

/**
 * The herbs a Spirit Field can grow. The base Spirit Herb has no element and favors no pill;
 * each elemental variety grows faster under weather of its element and weighs more in a refine
 * of the pill effect it favors.
 */
public enum HerbVariety {
    BASE("spirit", "Cultivation_SpiritHerb", null, null,
        "server.cultivation.fields.variety.spirit.name", "server.cultivation.fields.variety.spirit.effect"),
    SUNPETAL("sunpetal", "Cultivation_SunpetalHerb", DaoElement.FIRE, "qigain",
        "server.cultivation.fields.variety.sunpetal.name", "server.cultivation.fields.variety.sunpetal.effect"),
    MISTCAP("mistcap", "Cultivation_MistcapHerb", DaoElement.WATER, "clearmind",
        "server.cultivation.fields.variety.mistcap.name", "server.cultivation.fields.variety.mistcap.effect"),
    BRAMBLEWORT("bramblewort", "Cultivation_BramblewortHerb", DaoElement.WOOD, "mending",
        "server.cultivation.fields.variety.bramblewort.name", "server.cultivation.fields.variety.bramblewort.effect");

    private static final List<HerbVariety> ALL = List.of(values());

    private final String id;
    private final String itemId;
    @Nullable
    private final DaoElement element;
    @Nullable
    private final String favoredEffect;
    private final String nameKey;
    private final String effectTranslationKey;

    HerbVariety(String id, String itemId, @Nullable DaoElement element, @Nullable String favoredEffect,
                String nameKey, String effectTranslationKey) {
        this.id = id;
        this.itemId = itemId;
        this.element = element;
        this.favoredEffect = favoredEffect;
        this.nameKey = nameKey;
        this.effectTranslationKey = effectTranslationKey;
    }

    /** The id stored on a plot and typed after {@code /cultivation abode field plant}. */
    @Nonnull
    public String getId() { return id; }

    /** The herb item a harvest of this variety yields. */
    @Nonnull
    public String getItemId() { return itemId; }

    /** The element whose weather this variety resonates with; null for the base herb. */
    @Nullable
    public DaoElement getElement() { return element; }

    @Nonnull
    public String getNameKey() { return nameKey; }

    @Nonnull
    public String getEffectTranslationKey() { return effectTranslationKey; }

    /** Whether this variety favors a refine of {@code pillEffect} (case-insensitive). */
    public boolean favors(@Nullable String pillEffect) {
        return favoredEffect != null && favoredEffect.equalsIgnoreCase(pillEffect);
    }

    @Nonnull
    public static List<HerbVariety> all() { return ALL; }

    /** The variety named by its id, enum name or item id (case-insensitive), or null. */
    @Nullable
    public static HerbVariety fromId(@Nullable String name) {
        if (name == null || name.isBlank()) return null;
        String key = name.trim().toLowerCase(Locale.ROOT);
        for (HerbVariety v : ALL) {
            if (v.id.equals(key) || v.name().toLowerCase(Locale.ROOT).equals(key)
                    || v.itemId.toLowerCase(Locale.ROOT).equals(key)) return v;
        }
        return null;
    }

    /** The variety a plot grows; an empty or unknown stored id reads as the base herb. */
    @Nonnull
    public static HerbVariety forPlot(@Nullable String storedId) {
        HerbVariety v = fromId(storedId);
        return v == null ? BASE : v;
    }

    /** The variety whose herb item this is, or null when the item is no field herb. */
    @Nullable
    public static HerbVariety forItemId(@Nullable String itemId) {
        if (itemId == null) return null;
        for (HerbVariety v : ALL) if (v.itemId.equals(itemId)) return v;
        return null;
    }
}
