package plugin.siren.API;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The live result of a Cultivation-family mod's update check, registered with
 * {@link CultivationAPI#registerUpdateCheck} and shown on the info page.
 */
public interface UpdateCheck {

    @Nonnull
    String getModId();

    /** The installed version. */
    @Nonnull
    String getCurrentVersion();

    /** The newest released version, or {@code null} while the check has not reported yet. */
    @Nullable
    String getLatestVersion();

    boolean isUpdateAvailable();

    /** Where to download the newest version, or {@code null} when unknown. */
    @Nullable
    String getDownloadUrl();
}
