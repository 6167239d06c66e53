package plugin.siren.Utils.Update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * One GET that returns a JSON object, shared by everything in this package that asks a remote
 * server a question.
 * <p>
 * A {@code null} result means "we could not find out"; an unreachable endpoint must never be read
 * as a verdict.
 */
final class RemoteJson {

    private static final int TIMEOUT_MILLIS = 10_000;

    /** Upper bound on the body read; anything past it is cut off. */
    private static final int MAX_BODY_BYTES = 256 * 1024;

    /** Redirects followed before giving up. */
    private static final int MAX_REDIRECTS = 3;

    private RemoteJson() {
    }

    /**
     * GETs {@code urlString} and parses the response as a JSON object.
     *
     * @return the object, or {@code null} for anything that is not a 2xx answer carrying a JSON object
     */
    @Nullable
    static JsonObject getObject(@Nonnull String urlString) {
        String body = getBody(urlString);
        if (body == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The raw GET for {@link #getObject}, subject to the same {@code null} = unknown contract. */
    @Nullable
    private static String getBody(@Nonnull String urlString) {
        String current = urlString;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            HttpURLConnection connection = null;
            try {
                URL url = URI.create(current).toURL();
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false); // followed by hand, HTTPS checked each hop
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent",
                        "Cultivation/" + Cultivation.getVersion() + " (+https://plugin-home.example)");

                int status = connection.getResponseCode();

                // Redirects are followed by hand so that every redirect target has to be HTTPS.
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isBlank()) {
                        return null;
                    }
                    URI target = URI.create(current).resolve(location.trim());
                    if (!"https".equalsIgnoreCase(target.getScheme())) {
                        return null; // a downgrade is never followed, whatever it points at
                    }
                    current = target.toString();
                    continue;
                }

                if (status < 200 || status >= 300) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readNBytes(MAX_BODY_BYTES), StandardCharsets.UTF_8);
                }
            } catch (Exception ignored) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return null;
    }
}
