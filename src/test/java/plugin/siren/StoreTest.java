/*
 * Checks the update check, the info page and the web store commands against a local HTTP endpoint.
 * Each test points UpdateConfig or WebStoreConfig at the endpoint through StandInServer.set, fills
 * in the bodies to serve, and runs a session. Afterwards it asserts on the output and on how many
 * requests the endpoint saw. Closing the endpoint before a later run leaves its address with no
 * server behind it. A test plugin registered through a manifest supplies the one store benefit.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The update check, the info page and the web store, against a small HTTP server of the test's own
 * on this machine: it answers only the bodies the test gives it, so nobody is entitled to anything
 * unless a test says so.
 */
class StoreTest {

    /** A local HTTP server answering each path with the body set for it (404 for others); counts requests. */
    private static final class Endpoint implements AutoCloseable {
        /**
         * Keys are request paths such as "/latest.json", not full URLs. The map is concurrent
         * because the HTTP server's handler thread reads it while the test thread fills it.
         */
        final Map<String, String> bodies = new ConcurrentHashMap<>();
        /**
         * Every request is counted, including those answered with 404, so a count of zero means
         * nothing was fetched at all.
         */
        final AtomicInteger requests = new AtomicInteger();
        final HttpServer server;

        Endpoint() throws Exception {
            // Port 0 lets the system pick a free port, and the endpoint listens only on the
            // loopback address. A backlog of 0 uses the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                String body = bodies.get(exchange.getRequestURI().getPath());
                byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
                // For a 404, a length of -1 sends no body. For a 200, the exact byte length is
                // declared before the body is written.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
                if (body != null) exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        /**
         * The actual port is only known after binding, so URLs must be built through this method.
         */
        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // A delay of 0 stops the server at once, which the unreachable-manifest test relies on
            // once its try block ends.
            server.stop(0);
        }
    }

    @Test
    void aNewerReleaseIsShownOnTheInfoPageAndToldToAdminsOnly() throws Exception {
        Path folder = StandInServer.folder("store-update");
        List<String> out;
        try (Endpoint endpoint = new Endpoint()) {
            // The manifest offers 1.2.0 with a download link on the same endpoint.
            endpoint.bodies.put("/latest.json", "{\"latest\": \"1.2.0\", \"download\": \"" + endpoint.url("/dl") + "\"}");
            StandInServer.set(folder, "UpdateConfig", "Update-Manifest-Url", endpoint.url("/latest.json"));
            // The one-second wait gives the startup check time to fetch before anyone joins. Bob
            // joins first, without op, then Alice opens the seventh rail page and clicks the first
            // card's action.
            out = StandInServer.run(folder, ":wait 1", ":join Bob", ":join Alice op", "/cultivation",
                    ":click #NavRail[6] #NavButton", ":click #ModList[0] #Card #ActionButton");
            // Only one request arrived, so the manifest was fetched once and clicking Update did
            // not fetch /dl, since even a 404 would have been counted.
            assertEquals(1, endpoint.requests.get());
        }
        assertPrinted(StandInServer.told(out, "Alice"), "An update for Cultivation is available: 1.0.0 -> 1.2.0.");
        // Bob, who is not an operator, must be told nothing at all, not even the update notice.
        assertEquals(List.of(), StandInServer.told(out, "Bob"));
        assertPrinted(out, "#ModList[0] #Card #StatusLabel.TextSpans = Update available: 1.2.0");
        assertPrinted(out, "#ModList[0] #Card #ActionButton.Text = Update");
        assertPrinted(StandInServer.told(out, "Alice"), "Cultivation 1.0.0 -> 1.2.0");
    }

    @Test
    void anUnreachableManifestIsNoVerdictAndAPreReleaseIsNotNewer() throws Exception {
        Path down = StandInServer.folder("store-update-down");
        Path beta = StandInServer.folder("store-update-beta");
        List<String> downOut;
        List<String> betaOut;
        try (Endpoint endpoint = new Endpoint()) {
            // "v1.0.0-beta.2" is a pre-release of the running 1.0.0, so the card must report Up to
            // date rather than offer it.
            endpoint.bodies.put("/latest.json", "{\"latest\": \"v1.0.0-beta.2\"}");
            StandInServer.set(beta, "UpdateConfig", "Update-Manifest-Url", endpoint.url("/latest.json"));
            // Both folders use the same URL, but the down folder runs only after the endpoint is
            // closed, so its fetch finds no server and the card stays Not checked.
            StandInServer.set(down, "UpdateConfig", "Update-Manifest-Url", endpoint.url("/latest.json"));
            betaOut = StandInServer.run(beta, ":wait 1", ":join Alice op", "/cultivation", ":click #NavRail[6] #NavButton");
        }
        // The endpoint is closed now: nothing answers at its address.
        downOut = StandInServer.run(down, ":wait 1", ":join Alice op", "/cultivation", ":click #NavRail[6] #NavButton");
        assertPrinted(betaOut, "#ModList[0] #Card #StatusLabel.TextSpans = Up to date");
        assertPrinted(downOut, "#ModList[0] #Card #StatusLabel.TextSpans = Not checked");
        // Neither case may tell Alice about an update or show the card's action button.
        for (List<String> out : List.of(betaOut, downOut)) {
            assertNotPrinted(StandInServer.told(out, "Alice"), "An update for");
            assertNotPrinted(out, "#ModList[0] #Card #ActionButton.Visible = true");
        }
    }

    @Test
    void storeStatusAndRecheckWithNoBenefitRegisteredFetchAndGrantNothing() throws Exception {
        Path folder = StandInServer.folder("store-recheck");
        List<String> out;
        try (Endpoint endpoint = new Endpoint()) {
            StandInServer.set(folder, "WebStoreConfig", "Base-Url", endpoint.url("/store/"));
            // With the update check off, any request the endpoint counts could only come from the
            // store.
            StandInServer.set(folder, "UpdateConfig", "Update-Check-Enabled", false);
            // Alice asks for the store status, rechecks, and rechecks again after half a second,
            // which is too soon. Bob, who is not an operator, then asks for the status.
            out = StandInServer.run(folder, ":join Alice op", "/cultivation store", "/cultivation store recheck",
                    ":wait 0.5", "/cultivation store recheck", ":join Bob", "/cultivation store status");
            // With no benefit registered there is nothing to fetch, so even the recheck makes no
            // request.
            assertEquals(0, endpoint.requests.get());
        }
        List<String> told = StandInServer.told(out, "Alice");
        assertEquals(List.of("Store benefits (checked every 6h):", "No store benefits are registered.",
                "Checking the store...", "Store check done for 0 products."), told.subList(0, 4));
        // The second recheck falls inside the wait between checks and reports how many seconds
        // remain.
        assertTrue(told.get(4).startsWith("Wait ") && told.get(4).endsWith("s before checking again."), told.get(4));
        assertPrinted(StandInServer.told(out, "Bob"), "You do not have permission");
    }

    @Test
    void aRecheckGrantsOnlyWhatTheStoreListsAndKeepsTheListWhileTheStoreIsDown() throws Exception {
        Path folder = StandInServer.folder("store-benefit");
        // The manifest makes the server load StoreAddonPlugin from the test classes, which
        // registers the test-perk benefit.
        Files.createDirectories(folder.resolve("mods/StoreAddon"));
        Files.writeString(folder.resolve("mods/StoreAddon/manifest.json"),
                "{\"Group\": \"Test\", \"Name\": \"StoreAddon\", \"Version\": \"1.0.0\", \"Main\": \"plugin.siren.StoreAddonPlugin\"}");
        StandInServer.set(folder, "UpdateConfig", "Update-Check-Enabled", false);
        // This is the same name-based offline UUID that a joining Alice gets.
        String alice = java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString();
        List<String> up;
        try (Endpoint endpoint = new Endpoint()) {
            StandInServer.set(folder, "WebStoreConfig", "Base-Url", endpoint.url("/store/"));
            // The entitlement list is served at Base-Url plus the benefit key test-perk and
            // ".json", and names only Alice.
            endpoint.bodies.put("/store/test-perk.json", "{\"uuids\": [\"" + alice + "\"]}");
            up = StandInServer.run(folder, ":join Alice op", "/cultivation store recheck", ":wait 0.5", "/cultivation store status");
        }
        // After the recheck, one player is entitled and the fetch is reported as fresh.
        assertPrinted(StandInServer.told(up, "Alice"), "1 entitled, fetched 0 min ago");
        // The store is down on the next start: the saved list stands, nothing new is granted.
        List<String> down = StandInServer.run(folder, ":join Alice op", "/cultivation store recheck", ":wait 0.5", "/cultivation store status");
        // On the second start the endpoint is gone: the status shows no fetch in this session, yet
        // still counts the one saved entitlement.
        assertPrinted(StandInServer.told(down, "Alice"), "never fetched (1 entitled");
        JsonObject data = JsonParser.parseString(Files.readString(
                folder.resolve("mods/Siren_Cultivation/WebStoreData.json"))).getAsJsonObject();
        // The saved data keeps Alice's UUID as the first entry's list, so a failed fetch did not
        // clear it.
        assertEquals("[\"" + alice + "\"]", data.getAsJsonArray("Entries").get(0).getAsJsonObject().get("Uuids").toString());
    }

    @Test
    void aSwitchedOffStoreOrRecheckCommandRefuses() {
        Path folder = StandInServer.folder("store-off");
        // With both switches off, each store command answers with a refusal and nothing else.
        StandInServer.set(folder, "WebStoreConfig", "Web-Store-Enabled", false);
        StandInServer.set(folder, "WebStoreConfig", "Allow-Recheck-Command", false);
        List<String> out = StandInServer.run(folder, ":join Alice op", "/cultivation store status", "/cultivation store recheck");
        // Exactly two told lines, in this order: the status refused as a disabled store, then the
        // recheck refused as a disabled command.
        assertEquals(List.of("The store is disabled.", "This command is disabled."), StandInServer.told(out, "Alice"));
    }
}
