package plugin.siren.Utils.Update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.UpdateCheck;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.UpdateConfig;
import plugin.siren.Utils.Text;

/**
 * Asks the update manifest ({@link UpdateConfig#getUpdateManifestUrl()}) whether a newer Cultivation
 * has been released, keeps the answer as Cultivation's {@link UpdateCheck} in the shared registry
 * (the info page reads it there), and tells joining admins about any registered mod with an update.
 * <p>
 * The manifest is {@code {"latest": "1.2.0", "download": "https://..."}}. An unreachable or unusable
 * manifest leaves the previous answer in place: "could not find out" is never read as "up to date".
 */
public final class UpdateChecker {

    /** The mod id Cultivation's own update check is registered under. */
    public static final String MOD_ID = "Cultivation";

    private static final String GOLD = "#F6D77B";

    private static volatile boolean started;

    @Nullable
    private static volatile Check cultivation;

    /** The latest version already logged, so a release is logged once, not every sweep. */
    @Nullable
    private static volatile String loggedLatest;

    private UpdateChecker() {
    }

    /**
     * Registers Cultivation's update check and starts asking: once now, then every
     * {@link UpdateConfig#getCheckIntervalHours()}. Idempotent.
     */
    public static void start() {
        if (started) {
            return;
        }
        started = true;
        Check check = new Check(MOD_ID, Cultivation.getVersion());
        cultivation = check;
        CultivationAPI.registerUpdateCheck(check);
        long intervalSeconds = TimeUnit.HOURS.toSeconds(Cultivation.getUpdateConfig().get().getCheckIntervalHours());
        RemoteScheduler.execute(UpdateChecker::check);
        RemoteScheduler.scheduleAtFixedRate(UpdateChecker::check, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    /** One fetch of the manifest. Blocking network I/O: runs on {@link RemoteScheduler}. */
    private static void check() {
        Check check = cultivation;
        UpdateConfig config = Cultivation.getUpdateConfig().get();
        if (check == null || !config.isUpdateCheckEnabled()) {
            return;
        }
        JsonObject manifest = RemoteJson.getObject(config.getUpdateManifestUrl());
        String latest = manifest == null ? null : string(manifest, "latest");
        if (latest == null) {
            Cultivation.LOGGER.atFine().log("Update check came to nothing - the manifest was unreachable or unusable.");
            return;
        }
        check.report(latest, string(manifest, "download"));
        if (check.isUpdateAvailable() && !latest.equals(loggedLatest)) {
            loggedLatest = latest;
            Cultivation.LOGGER.atInfo().log("Cultivation %s is available (this server runs %s)%s", latest,
                    check.getCurrentVersion(), check.getDownloadUrl() == null ? "." : ": " + check.getDownloadUrl());
        }
    }

    /**
     * Tells a joining player who holds {@code cultivation.admin} about every registered mod with an
     * update available, with its download link when known. Nothing when checks or join notices are off.
     */
    public static void announceTo(@Nonnull PlayerRef playerRef) {
        UpdateConfig config = Cultivation.getUpdateConfig().get();
        if (!config.isUpdateCheckEnabled() || !config.isNotifyAdminsOnJoin()
                || !playerRef.hasPermission("cultivation.admin")) {
            return;
        }
        for (UpdateCheck check : CultivationAPI.getUpdateChecks()) {
            if (!check.isUpdateAvailable()) {
                continue;
            }
            Message line = Text.of("server.cultivation.update.playerMsg.available")
                    .param("mod", check.getModId())
                    .param("current", check.getCurrentVersion())
                    .param("latest", String.valueOf(check.getLatestVersion()))
                    .color(GOLD);
            String url = check.getDownloadUrl();
            playerRef.sendMessage(url == null ? line : Message.join(line,
                    Text.of("server.cultivation.update.playerMsg.downloadSuffix").color(GOLD).link(url)));
        }
    }

    @Nullable
    private static String string(@Nonnull JsonObject object, @Nonnull String field) {
        JsonElement element = object.get(field);
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        String value = element.getAsString().trim();
        return value.isEmpty() ? null : value;
    }

    /** Cultivation's live update state, as the shared registry shows it. */
    private static final class Check implements UpdateCheck {

        private final String modId;
        private final String currentVersion;
        private volatile String latestVersion;
        private volatile String downloadUrl;

        private Check(@Nonnull String modId, @Nonnull String currentVersion) {
            this.modId = modId;
            this.currentVersion = currentVersion;
        }

        private void report(@Nonnull String latest, @Nullable String download) {
            this.downloadUrl = download;
            this.latestVersion = latest;
        }

        @Override
        @Nonnull
        public String getModId() {
            return modId;
        }

        @Override
        @Nonnull
        public String getCurrentVersion() {
            return currentVersion;
        }

        @Override
        @Nullable
        public String getLatestVersion() {
            return latestVersion;
        }

        @Override
        public boolean isUpdateAvailable() {
            String latest = latestVersion;
            return latest != null && Versions.compare(latest, currentVersion) > 0;
        }

        @Override
        @Nullable
        public String getDownloadUrl() {
            return downloadUrl;
        }
    }

    /** Version strings such as {@code 1.2.0}, {@code v1.10} or {@code 2.0.0-beta.1}, compared as releases are ordered. */
    public static final class Versions {

        private Versions() {
        }

        /**
         * Negative, zero or positive as {@code a} is older than, the same as, or newer than {@code b}.
         * Dot-separated parts compare numerically (missing parts count as 0, {@code 1.2 == 1.2.0});
         * with equal parts, a pre-release ({@code -beta}) is older than the release. Case and a
         * leading {@code v} are ignored; build metadata after {@code +} is ignored.
         */
        public static int compare(@Nonnull String a, @Nonnull String b) {
            String[] left = split(a);
            String[] right = split(b);
            String[] leftParts = left[0].split("\\.");
            String[] rightParts = right[0].split("\\.");
            for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
                String l = i < leftParts.length ? leftParts[i] : "0";
                String r = i < rightParts.length ? rightParts[i] : "0";
                int order = comparePart(l, r);
                if (order != 0) {
                    return order;
                }
            }
            if (left[1].isEmpty() || right[1].isEmpty()) {
                return Boolean.compare(left[1].isEmpty(), right[1].isEmpty());
            }
            return left[1].compareTo(right[1]);
        }

        /** {release part, pre-release part ("" for none)}. */
        @Nonnull
        private static String[] split(@Nonnull String version) {
            String v = version.trim().toLowerCase(Locale.ROOT);
            if (v.startsWith("v")) {
                v = v.substring(1);
            }
            int plus = v.indexOf('+');
            if (plus >= 0) {
                v = v.substring(0, plus);
            }
            int dash = v.indexOf('-');
            return dash >= 0 ? new String[]{v.substring(0, dash), v.substring(dash + 1)} : new String[]{v, ""};
        }

        private static int comparePart(@Nonnull String l, @Nonnull String r) {
            boolean lNumber = !l.isEmpty() && l.chars().allMatch(Character::isDigit);
            boolean rNumber = !r.isEmpty() && r.chars().allMatch(Character::isDigit);
            if (lNumber && rNumber) {
                String lt = l.replaceFirst("^0+(?=.)", "");
                String rt = r.replaceFirst("^0+(?=.)", "");
                return lt.length() != rt.length() ? Integer.compare(lt.length(), rt.length()) : lt.compareTo(rt);
            }
            return l.compareTo(r);
        }
    }
}
