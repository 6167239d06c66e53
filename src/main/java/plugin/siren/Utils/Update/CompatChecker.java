package plugin.siren.Utils.Update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CompatCheck;
import plugin.siren.API.CompatStatus;
import plugin.siren.Cultivation;

/**
 * Declared compatibility - an addon says what Cultivation range it works with, and we check.
 * <p>
 * This never disables anything. A mismatch is a warning in the log and a callback handed to the
 * addon, and that is all - what to do about it is left to the addon.
 */
public final class CompatChecker {

    private static final long FIRST_CHECK_DELAY_SECONDS = 30L;
    private static final long RETRY_INTERVAL_HOURS = 6L;

    private static final Map<String, Registration> CHECKS = Collections.synchronizedMap(new LinkedHashMap<>());

    private static volatile boolean started;

    private CompatChecker() {
    }

    /**
     * Registers an addon's compatibility check, replacing any existing registration for {@code modId}.
     * <p>
     * The verdict is fetched from {@code manifestUrl} and matched against the running Cultivation's
     * version. An unreachable or unparseable endpoint leaves the check at {@link CompatStatus#UNKNOWN}
     * rather than producing a verdict.
     *
     * @param onVerdict optional callback fired <b>once</b> when the fetch resolves to a real verdict.
     *                  It never fires for {@link CompatStatus#UNKNOWN}.
     */
    @Nonnull
    public static CompatCheck register(@Nonnull String modId, @Nonnull String displayName,
            @Nonnull String version, @Nonnull String manifestUrl, @Nullable Consumer<CompatCheck> onVerdict) {
        Registration registration =
                new Registration(modId, displayName, version, manifestUrl, onVerdict);
        CHECKS.put(modId, registration);
        // Registered after start(): check it now rather than waiting for the next sweep.
        if (started && RemoteScheduler.isRunning() && isEnabled()) {
            RemoteScheduler.execute(() -> verify(registration));
        }
        return registration;
    }

    /** Removes an addon's compatibility check. */
    public static void unregister(@Nonnull String modId) {
        CHECKS.remove(modId);
    }

    /** Every registered compatibility check, in registration order. */
    @Nonnull
    public static List<CompatCheck> getChecks() {
        synchronized (CHECKS) {
            return new ArrayList<>(CHECKS.values());
        }
    }

    /** The compatibility check for {@code modId}, or {@code null} if it wasn't registered. */
    @Nullable
    public static CompatCheck getCheck(@Nonnull String modId) {
        return CHECKS.get(modId);
    }

    /**
     * Starts the sweep. Idempotent; delayed so an addon registering during its own
     * {@code start()} is picked up without the timing mattering.
     */
    public static void start() {
        if (started) {
            return;
        }
        started = true;
        RemoteScheduler.schedule(CompatChecker::sweep, FIRST_CHECK_DELAY_SECONDS, TimeUnit.SECONDS);
        RemoteScheduler.scheduleAtFixedRate(CompatChecker::sweep,
                TimeUnit.HOURS.toSeconds(RETRY_INTERVAL_HOURS) + FIRST_CHECK_DELAY_SECONDS,
                TimeUnit.HOURS.toSeconds(RETRY_INTERVAL_HOURS), TimeUnit.SECONDS);
    }

    /** Follows the operator's update-check setting. */
    private static boolean isEnabled() {
        return Cultivation.getUpdateConfig().get().isUpdateCheckEnabled();
    }

    private static void sweep() {
        if (!isEnabled()) {
            return;
        }
        for (CompatCheck check : getChecks()) {
            Registration registration = (Registration) check;
            if (registration.status == CompatStatus.UNKNOWN) {
                verify(registration);
            }
        }
    }

    private static void verify(@Nonnull Registration registration) {
        // An unreachable manifest is not evidence against the addon - "nobody could check" is not a verdict.
        JsonObject matrix = RemoteJson.getObject(registration.manifestUrl);
        registration.lastCheckedMillis = System.currentTimeMillis();
        if (matrix == null) {
            return;
        }
        try {
            JsonObject entry = entryFor(matrix, registration.version);
            // Not listed is not a mismatch: the addon simply has not been declared against.
            if (entry == null) {
                return;
            }

            String cultivation = registration.cultivationVersion;
            String min = optionalString(entry, "min");
            String below = optionalString(entry, "below");
            boolean blocked = isBlocked(entry, cultivation);
            boolean belowMin = min != null && UpdateChecker.Versions.compare(cultivation, min) < 0;
            boolean atOrAboveBelow = below != null && UpdateChecker.Versions.compare(cultivation, below) >= 0;

            registration.requiredRange = describeRange(min, below);
            registration.status = belowMin || atOrAboveBelow || blocked
                    ? CompatStatus.INCOMPATIBLE : CompatStatus.COMPATIBLE;

            if (registration.status == CompatStatus.INCOMPATIBLE) {
                // Informational only: nothing is refused here, the addon decides what a mismatch means.
                Cultivation.LOGGER.atWarning().log(registration.displayName + " declares that its version "
                        + registration.version + " does not work with Cultivation " + cultivation
                        + (blocked
                                ? " (this exact Cultivation version is listed as blocked for it)."
                                : " (it needs " + registration.requiredRange + ")."
                        ) + " The addon has been told; what it does about it is its own business.");
            }
            registration.fireVerdict();
        } catch (Exception e) {
            // A malformed or missing field is a malformed matrix; not worth a warning.
            Cultivation.LOGGER.atFine().log("Compatibility matrix for " + registration.displayName
                    + " could not be read: " + e);
        }
    }

    /** The matrix entry for {@code version}, falling back to a {@code "default"} entry if present. */
    @Nullable
    private static JsonObject entryFor(@Nonnull JsonObject matrix, @Nonnull String version) {
        JsonElement compatible = matrix.get("compatible");
        if (compatible == null || !compatible.isJsonObject()) {
            return null;
        }
        JsonObject byVersion = compatible.getAsJsonObject();
        JsonElement exact = byVersion.get(version);
        if (exact != null && exact.isJsonObject()) {
            return exact.getAsJsonObject();
        }
        JsonElement fallback = byVersion.get("default");
        return fallback != null && fallback.isJsonObject() ? fallback.getAsJsonObject() : null;
    }

    @Nullable
    private static String optionalString(@Nonnull JsonObject entry, @Nonnull String field) {
        JsonElement element = entry.get(field);
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        String value = element.getAsString().trim();
        return value.isEmpty() ? null : value;
    }

    private static boolean isBlocked(@Nonnull JsonObject entry, @Nonnull String cultivationVersion) {
        JsonElement blocked = entry.get("blocked");
        if (blocked == null || !blocked.isJsonArray()) {
            return false;
        }
        for (JsonElement element : blocked.getAsJsonArray()) {
            if (element != null && element.isJsonPrimitive()
                    && element.getAsString().trim().equalsIgnoreCase(cultivationVersion)) {
                return true;
            }
        }
        return false;
    }

    /** Builds the human-readable version range an addon needs, from whichever bounds it declared. */
    @Nonnull
    private static String describeRange(@Nullable String min, @Nullable String below) {
        if (min == null && below == null) {
            return "any version";
        }
        if (below == null) {
            return ">=" + min;
        }
        if (min == null) {
            return "<" + below;
        }
        return ">=" + min + " <" + below;
    }

    /** The mutable, live state behind {@link CompatCheck}. */
    private static final class Registration implements CompatCheck {

        private final String modId;
        private final String displayName;
        private final String version;
        private final String manifestUrl;
        private final String cultivationVersion;
        private final Consumer<CompatCheck> onVerdict;

        private volatile String requiredRange;
        private volatile CompatStatus status = CompatStatus.UNKNOWN;
        private volatile long lastCheckedMillis;
        private volatile boolean verdictFired;

        private Registration(@Nonnull String modId, @Nonnull String displayName, @Nonnull String version,
                @Nonnull String manifestUrl, @Nullable Consumer<CompatCheck> onVerdict) {
            this.modId = modId;
            this.displayName = displayName;
            this.version = version;
            this.manifestUrl = manifestUrl;
            this.cultivationVersion = Cultivation.getVersion();
            this.onVerdict = onVerdict;
        }

        /**
         * Calls the addon's callback once, on the calling thread, when a real verdict exists.
         * A throwing callback is logged and otherwise ignored.
         */
        private void fireVerdict() {
            if (onVerdict == null || verdictFired || status == CompatStatus.UNKNOWN) {
                return;
            }
            verdictFired = true;
            try {
                onVerdict.accept(this);
            } catch (Throwable t) {
                Cultivation.LOGGER.atWarning().withCause(t)
                        .log("An addon's compatibility handler threw: " + displayName);
            }
        }

        @Override
        @Nonnull
        public String getModId() {
            return modId;
        }

        @Override
        @Nonnull
        public String getDisplayName() {
            return displayName;
        }

        @Override
        @Nonnull
        public String getVersion() {
            return version;
        }

        @Override
        @Nonnull
        public String getManifestUrl() {
            return manifestUrl;
        }

        @Override
        @Nonnull
        public String getCultivationVersion() {
            return cultivationVersion;
        }

        @Override
        @Nullable
        public String getRequiredRange() {
            return requiredRange;
        }

        @Override
        @Nonnull
        public CompatStatus getStatus() {
            return status;
        }

        @Override
        public long getLastCheckedMillis() {
            return lastCheckedMillis;
        }
    }
}
