package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * A banner a sect may fly over its hall (registered with {@link CultivationAPI#registerSectBanner}):
 * its name, the swatch colour tinting the hall's map marker and the page, and the beacon particle
 * the hall emits. A banner with a permission is offered only to sect managers holding it.
 */
public final class SectBanner {

    private final String key;
    @Nullable
    private final String nameKey;
    private final int swatch;
    private final String particleId;
    @Nullable
    private final String permission;

    /**
     * @param nameKey    lang key of the banner's name, or {@code null} to show the key
     * @param swatch     the banner colour as RGB ({@code 0xRRGGBB})
     * @param particleId the beacon particle the hall emits
     * @param permission needed to choose the banner, or {@code null} for everyone
     */
    public SectBanner(@Nonnull String key, @Nullable String nameKey, int swatch, @Nonnull String particleId,
                      @Nullable String permission) {
        this.key = key;
        this.nameKey = nameKey;
        this.swatch = swatch;
        this.particleId = particleId;
        this.permission = permission;
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    @Nullable
    public String getNameKey() {
        return nameKey;
    }

    @Nonnull
    public Message getName() {
        return nameKey == null ? Message.raw(key) : Text.of(nameKey);
    }

    public int getSwatch() {
        return swatch;
    }

    @Nonnull
    public String getParticleId() {
        return particleId;
    }

    public boolean isAvailableTo(@Nonnull PlayerRef playerRef) {
        return permission == null || playerRef.hasPermission(permission);
    }
}
