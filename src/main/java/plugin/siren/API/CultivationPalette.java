package plugin.siren.API;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.SkillTree.SkillTreeBranch;

/**
 * A colour theme a player can wear on the cultivation pages and HUDs. A palette maps each
 * {@link Semantic} text role to a hex colour and may swap in its own variants of {@code .ui}
 * documents, aura particles and skill-tree halo tints. Palettes are registered through
 * {@link CultivationAPI#registerPalette}; the one a player wears is read with
 * {@code CultivationAPI.getPalette(store, ref)}.
 */
public final class CultivationPalette {

    /** The role a piece of text plays on a page, which a palette colours. */
    public enum Semantic {
        HEADING, BODY, SECONDARY, MUTED, ACCENT, NEUTRAL, POSITIVE, NEGATIVE
    }

    private final String key;
    @Nullable
    private final String nameKey;
    @Nullable
    private final String permission;
    private final Map<Semantic, String> colors;
    private final Map<String, String> documents;
    private final Map<String, String> auras;
    private final Map<SkillTreeBranch, Integer> halos;

    private CultivationPalette(@Nonnull Builder builder) {
        this.key = builder.key;
        this.nameKey = builder.nameKey;
        this.permission = builder.permission;
        this.colors = new EnumMap<>(builder.colors);
        this.documents = Map.copyOf(builder.documents);
        this.auras = Map.copyOf(builder.auras);
        this.halos = new EnumMap<>(builder.halos);
    }

    @Nonnull
    public static Builder builder(@Nonnull String key) {
        return new Builder(key);
    }

    /**
     * The colour {@code palette} gives {@code semantic}, or {@code fallback} when there is no
     * palette or it leaves that role alone.
     */
    @Nonnull
    public static String hex(@Nullable CultivationPalette palette, @Nonnull Semantic semantic,
                             @Nonnull String fallback) {
        if (palette == null) return fallback;
        String color = palette.colors.get(semantic);
        return color == null ? fallback : color;
    }

    /** The stable id stored as the player's choice. */
    @Nonnull
    public String getKey() {
        return key;
    }

    /** The lang key of the palette's display name, or {@code null} to show the key. */
    @Nullable
    public String getNameKey() {
        return nameKey;
    }

    /** Whether the player may wear it: palettes with a permission need that permission. */
    public boolean isAvailableTo(@Nonnull PlayerRef playerRef) {
        return permission == null || playerRef.hasPermission(permission);
    }

    /** The palette's variant of the {@code .ui} document at {@code path}, or {@code path} itself. */
    @Nonnull
    public String document(@Nonnull String path) {
        return documents.getOrDefault(path, path);
    }

    /** The particle this palette shows instead of {@code particleId}, or {@code particleId} itself. */
    @Nonnull
    public String resolveAura(@Nonnull String particleId) {
        return auras.getOrDefault(particleId, particleId);
    }

    /** Whether the palette tints any skill-tree branch. */
    public boolean hasHalos() {
        return !halos.isEmpty();
    }

    /** The RGB halo tint of {@code branch}, or {@code fallback} when the palette leaves it alone. */
    public int getHalo(@Nonnull SkillTreeBranch branch, int fallback) {
        return halos.getOrDefault(branch, fallback);
    }

    /** Builds a palette; every part is optional. */
    public static final class Builder {
        private final String key;
        private String nameKey;
        private String permission;
        private final Map<Semantic, String> colors = new EnumMap<>(Semantic.class);
        private final Map<String, String> documents = new HashMap<>();
        private final Map<String, String> auras = new HashMap<>();
        private final Map<SkillTreeBranch, Integer> halos = new EnumMap<>(SkillTreeBranch.class);

        private Builder(@Nonnull String key) {
            this.key = key;
        }

        public Builder name(@Nullable String nameKey) {
            this.nameKey = nameKey;
            return this;
        }

        /** Only players holding {@code permission} may wear the palette. */
        public Builder permission(@Nullable String permission) {
            this.permission = permission;
            return this;
        }

        /** The hex colour ({@code #RRGGBB}) of a text role. */
        public Builder color(@Nonnull Semantic semantic, @Nonnull String hex) {
            colors.put(semantic, hex);
            return this;
        }

        /** Shows {@code variantPath} wherever a page appends the document at {@code path}. */
        public Builder document(@Nonnull String path, @Nonnull String variantPath) {
            documents.put(path, variantPath);
            return this;
        }

        /** Shows {@code replacement} instead of the aura particle {@code particleId}. */
        public Builder aura(@Nonnull String particleId, @Nonnull String replacement) {
            auras.put(particleId, replacement);
            return this;
        }

        /** The RGB tint of a skill-tree branch's halo. */
        public Builder halo(@Nonnull SkillTreeBranch branch, int rgb) {
            halos.put(branch, rgb);
            return this;
        }

        @Nonnull
        public CultivationPalette build() {
            return new CultivationPalette(this);
        }
    }
}
