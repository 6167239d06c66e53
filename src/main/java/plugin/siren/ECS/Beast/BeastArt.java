package plugin.siren.ECS.Beast;

import java.util.Collection;
import java.util.Collections;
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
        builtIn("Rending Claw", BuiltInBeastArts.rendingClawRule(), BuiltInBeastArts::rendingClaw);
        builtIn("Ember Maw", BuiltInBeastArts.emberMawRule(), BuiltInBeastArts::emberMaw);
        builtIn("Stone Hide", BuiltInBeastArts.stoneHideRule(), BuiltInBeastArts::stoneHide);
        builtIn("Spirit Siphon", BuiltInBeastArts.spiritSiphonRule(), BuiltInBeastArts::spiritSiphon);
        builtIn("Beast Soul Howl", BuiltInBeastArts.beastSoulHowlRule(), BuiltInBeastArts::beastSoulHowl);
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
    @Nonnull
    public static synchronized BeastArt register(@Nonnull String displayName, @Nonnull BeastArtRule defaultRule,
                                                 @Nonnull Consumer<BeastArtContext> action) {
        BeastArt art = new BeastArt(defaultRule.getId(), displayName, defaultRule, action);
        BY_ID.put(defaultRule.getId().toLowerCase(Locale.ROOT), art);
        return art;
    }

    private static void builtIn(String displayName, BeastArtRule rule, Consumer<BeastArtContext> action) {
        register(displayName, rule, action);
    }

    /** The art with this id (case-insensitive), or null for null, blank or unknown ids. */
    @Nullable
    public static synchronized BeastArt fromId(@Nullable String id) {
        if (id == null || id.isBlank()) return null;
        return BY_ID.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /** Every registered art, in registration order. */
    @Nonnull
    public static synchronized Collection<BeastArt> all() {
        return Collections.unmodifiableCollection(BY_ID.values());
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
