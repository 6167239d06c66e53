package plugin.siren.ECS.Beast;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Config.BeastArtRule;

/**
 * A registered beast art: id, display name, default rule (its compiled-in tuning; the beast
 * config's Beast-Arts may override it, see BeastArtManager.getRule) and the action it performs.
 * The arts of {@link BuiltInBeastArts} are registered here.
 */
public final class BeastArt {

    private static final Map<String, BeastArt> BY_ID = new LinkedHashMap<>();

    static {
        register("Rending Claw", BuiltInBeastArts.rendingClawRule(), BuiltInBeastArts::rendingClaw);
        register("Ember Maw", BuiltInBeastArts.emberMawRule(), BuiltInBeastArts::emberMaw);
        register("Stone Hide", BuiltInBeastArts.stoneHideRule(), BuiltInBeastArts::stoneHide);
        register("Spirit Siphon", BuiltInBeastArts.spiritSiphonRule(), BuiltInBeastArts::spiritSiphon);
        register("Beast Soul Howl", BuiltInBeastArts.beastSoulHowlRule(), BuiltInBeastArts::beastSoulHowl);
    }

    private final String id;
    private final String displayName;
    private final BeastArtRule defaultRule;
    private final Consumer<BeastArtContext> action;

    private BeastArt(String id, String displayName, BeastArtRule defaultRule, Consumer<BeastArtContext> action) {
        this.id = id;
        this.displayName = displayName;
        this.defaultRule = defaultRule;
        this.action = action;
    }

    /** Registers an art; a later registration under the same id (case-insensitive) replaces the earlier one. */
    private static void register(@Nonnull String displayName, @Nonnull BeastArtRule defaultRule,
                                 @Nonnull Consumer<BeastArtContext> action) {
        BY_ID.put(defaultRule.getId().toLowerCase(Locale.ROOT),
                new BeastArt(defaultRule.getId(), displayName, defaultRule, action));
    }

    /** The art with this id (case-insensitive), or null for null, blank or unknown ids. */
    @Nullable
    public static synchronized BeastArt fromId(@Nullable String id) {
        if (id == null || id.isBlank()) return null;
        return BY_ID.get(id.trim().toLowerCase(Locale.ROOT));
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getDisplayName() {
        return displayName;
    }

    @Nonnull
    public BeastArtRule getDefaultRule() {
        return defaultRule;
    }

    /** Performs the art for one cast. */
    public void perform(@Nonnull BeastArtContext context) {
        action.accept(context);
    }

    @Override
    public String toString() {
        return id;
    }
}
