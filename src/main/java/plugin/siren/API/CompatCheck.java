package plugin.siren.API;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The live result of an addon's declared compatibility with Cultivation, registered with
 * {@code CompatChecker.register}: the addon's version, where its compatibility matrix lives, and
 * whether that matrix accepts the running Cultivation version.
 */
public interface CompatCheck {

    @Nonnull
    String getModId();

    @Nonnull
    String getDisplayName();

    /** The addon's installed version, looked up in its matrix. */
    @Nonnull
    String getVersion();

    /** Where the addon's compatibility matrix is fetched from. */
    @Nonnull
    String getManifestUrl();

    /** The Cultivation version the check is made against. */
    @Nonnull
    String getCultivationVersion();

    /** The Cultivation versions the matrix accepts (e.g. {@code ">=1.2 <2.0"}), or {@code null} before a verdict. */
    @Nullable
    String getRequiredRange();

    /** {@link CompatStatus#UNKNOWN} until the matrix has been read and lists the addon's version. */
    @Nonnull
    CompatStatus getStatus();

    /** When the matrix was last asked for, epoch-millis; {@code 0} = never. */
    long getLastCheckedMillis();
}
