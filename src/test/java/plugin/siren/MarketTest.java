package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;
import static plugin.siren.StandInServer.told;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class MarketTest {

    /**
     * Every auction test starts from this folder, because the auction is switched off unless
     * Market-Auction-Enabled is set; the merchant test further down relies on that to see "The
     * market is closed."
     */
    private static Path marketFolder(String name) {
        Path folder = StandInServer.folder(name);
        StandInServer.set(folder, "MarketConfig", "Market-Auction-Enabled", true);
        return folder;
    }

    private static String auctionData(Path folder) throws Exception {
        // Reads the saved auction state under the folder, where the listings and the parcels
        // waiting to be claimed are stored.
        return Files.readString(folder.resolve("mods/Siren_Cultivation/AuctionData.json"));
    }

    @Test
    void aHeldStackIsSoldBoughtAndItsProceedsClaimed() throws Exception {
        Path folder = marketFolder("market-trade");
        // Alice first sells with an empty hand, then with 10 stones offers prices of 0 and
        // 1000001, which are refused, before 25 is accepted. Bob cannot afford the listing until
        // he is given 30 stones, and his second buy finds the listing already gone.
        List<String> out = StandInServer.run(folder, ":join Alice", ":join Bob",
                ":as Alice", "/market sell 5", ":give Rock_Stone 10", "/market sell 0", "/market sell 1000001",
                "/market sell 25", "/market list", "/market buy 1",
                ":as Bob", "/market buy 1", ":give Cultivation_SpiritStone 30", "/market buy 1", "/market buy 1",
                ":as Alice", "/market list", "/market claim", "/market claim", "/market");
        // Alice's first six messages come from her own commands before Bob acts; the rest, from
        // index 6, follow the sale.
        assertEquals(List.of("Hold the item you want to sell.", "That price is not valid.", "That price is too high.",
                "Listed 10 Rock_Stone for 25 spirit stones (listing 1).",
                "[1] 10 Rock_Stone for 25 spirit stones, sold by Alice", "You cannot buy your own listing."),
                told(out, "Alice").subList(0, 6));
        // Bob is told only three things, so his first buy with no stones gives exactly one
        // refusal.
        assertEquals(List.of("You cannot afford it.", "Bought 10 Rock_Stone for 25 spirit stones.", "No such listing."),
                told(out, "Bob"));
        // The list shows the empty market plus the one parcel of proceeds; the first claim takes
        // it and the second finds nothing.
        assertEquals(List.of("Nothing is for sale.", "1 items wait for you. Use /market claim.",
                "Claimed 1 items; 0 still wait.", "Nothing waits for you at the market."), told(out, "Alice").subList(6, 10));
        // The house keeps 5% (rounded down) of the 25: Alice is paid 24.
        assertPrinted(out, "#PurseLabel.TextSpans = Spirit stones: 24");
        // The run has ended by the time this is read, so the saved file must show both the sold
        // listing and the claimed parcel gone, in its pretty-printed form with a space after each
        // colon.
        String data = auctionData(folder);
        assertTrue(data.contains("\"Listings\": []") && data.contains("\"Parcels\": []"), data);
    }

    @Test
    void onlyTheSellerWithdrawsAListingAndListingsAreCapped() {
        Path folder = marketFolder("market-cancel");
        // A cap of two listings lets the rock and the herb be listed and refuses the third sell.
        StandInServer.set(folder, "MarketConfig", "Market-Auction-Max-Listings-Per-Player", 2);
        // Listing 2 is the herb; Bob tries to withdraw it before Alice does, and Alice's second
        // withdrawal finds nothing left.
        List<String> out = StandInServer.run(folder, ":join Alice", ":join Bob",
                ":as Alice", ":give Rock_Stone 10", "/market sell 25", ":give Cultivation_SpiritHerb 3", "/market sell 7",
                ":give Rock_Stone 1", "/market sell 9",
                ":as Bob", "/market cancel 2",
                ":as Alice", "/market cancel 2", "/market cancel 2", "/market claim", "/market list");
        // Index 2 is the third message to Alice: the two listing confirmations come first, then
        // the refusal of the single stone.
        assertEquals(List.of("You have too many listings."), told(out, "Alice").subList(2, 3));
        assertEquals(List.of("That listing is not yours."), told(out, "Bob"));
        // The withdrawn herb comes back as a parcel that must be claimed, and the list afterwards
        // holds only the rock listing.
        assertEquals(List.of("Listing withdrawn. Claim your item with /market claim.", "No such listing.",
                "Claimed 1 items; 0 still wait.", "[1] 10 Rock_Stone for 25 spirit stones, sold by Alice"),
                told(out, "Alice").subList(3, 7));
    }

    @Test
    void listingsSurviveARestartAndExpiredOnesGoBackToTheSeller() throws Exception {
        Path folder = marketFolder("market-restart");
        // The first run only creates two listings, which are saved when the run ends.
        StandInServer.run(folder, ":join Alice", ":give Rock_Stone 10", "/market sell 25",
                ":give Cultivation_SpiritHerb 3", "/market sell 7");
        // Listing 2's time runs out while the server is down; the sweep pulls it on the next start.
        Files.writeString(folder.resolve("mods/Siren_Cultivation/AuctionData.json"),
                auctionData(folder).replaceFirst("(\"ListingId\": \"2\"[^}]*}[^}]*\"ExpiresAtEpochSeconds\": )\\d+", "$11"));
        // A half-second tick lets the scheduled checks run within Bob's one-second wait, before he
        // lists the market.
        StandInServer.set(folder, "MarketConfig", "Market-Merchant-Schedule-Tick-Interval-Seconds", 0.5);
        // Bob joins while Alice is offline, so his list shows what survived the restart; Alice
        // joins afterwards and finds her expired herb waiting.
        List<String> out = StandInServer.run(folder, ":join Bob", ":wait 1", "/market list",
                ":join Alice", "/market list", "/market claim");
        // Exactly one line for Bob means listing 2 was swept before he listed the market.
        assertEquals(1, told(out, "Bob").size(), String.join("\n", out));
        // Only the prefix of the seller's name is checked while Alice is offline.
        assertTrue(told(out, "Bob").get(0).startsWith("[1] 10 Rock_Stone for 25 spirit stones, sold by "), String.join("\n", out));
        assertEquals(List.of("[1] 10 Rock_Stone for 25 spirit stones, sold by Alice",
                "1 items wait for you. Use /market claim.", "Claimed 1 items; 0 still wait."), told(out, "Alice"));
    }

    @Test
    void theMarketPageSellsAndBuys() {
        Path folder = marketFolder("market-page");
        // Alice sells through the page by typing a price of 12 and pressing sell. Bob, holding 20
        // stones, presses the buy button on the first row of the listing list.
        List<String> out = StandInServer.run(folder, ":join Alice", ":join Bob",
                ":as Alice", ":give Rock_Stone 10", "/market", ":click #PriceInput 12", ":click #SellButton", ":close",
                ":as Bob", ":give Cultivation_SpiritStone 20", "/market", ":click #ListingList[0] #BuyButton");
        // The page's messages use the item's display name and the "10 x" form, unlike the
        // command's "10 Rock_Stone".
        assertPrinted(out, "[to Alice] Listed 10 x Stone for 12 spirit stones.");
        assertPrinted(out, "#ListingList[0] #Seller.TextSpans = Sold by Alice");
        // The row's button sends a buy action whose target is the listing id, 1 here.
        assertPrinted(out, "[page Bob] event #ListingList[0] #BuyButton {\"Action\":\"buy\",\"Target\":\"1\"}");
        assertPrinted(out, "[to Bob] Bought 10 x Stone for 12 spirit stones.");
        // Bob paid 12 of his 20 stones, which leaves 8.
        assertPrinted(out, "#PurseLabel.TextSpans = Spirit stones: 8");
        assertNotPrinted(out, "error");
    }

    /** A merchant who comes within half a second of a player joining, one chunk away, and stays the minutes given. */
    private static Path merchantFolder(String name, double visitMinutes) {
        // The auction flag is not set here, so market commands in these runs answer that the
        // market is closed.
        Path folder = StandInServer.folder(name);
        StandInServer.set(folder, "MarketConfig", "Market-Merchant-Enabled", true);
        StandInServer.set(folder, "MarketConfig", "Market-Merchant-Schedule-Tick-Interval-Seconds", 0.5);
        StandInServer.set(folder, "MarketConfig", "Market-Merchant-Visit-Interval-Hours", 0.0);
        StandInServer.set(folder, "MarketConfig", "Market-Merchant-Visit-Duration-Minutes", visitMinutes);
        StandInServer.set(folder, "MarketConfig", "Market-Merchant-Anchor-Min-Radius-Chunks", 1);
        StandInServer.set(folder, "MarketConfig", "Market-Merchant-Anchor-Max-Radius-Chunks", 1);
        return folder;
    }

    @Test
    void theTravellingMerchantComesAndLeavesWhileTheAuctionIsClosed() {
        // 0.03 minutes gives a visit of 1.8 seconds.
        Path folder = merchantFolder("market-merchant", 0.03);
        List<String> out = StandInServer.run(folder, ":join Alice", ":wait 1.5", ":entities", ":wait 1", ":entities",
                ":wait 1", ":entities", ":wait 1", ":entities", ":wait 1", ":entities", "/market list", "/market sell 5");
        // The first "> :wait 1" echo comes after the first entity listing. A ":wait 1.5" line does
        // not match, because indexOf compares whole lines.
        int second = out.indexOf("> :wait 1");
        List<String> first = merchants(out.subList(0, second));
        // A visit of 1.8 s: looking each second after, the first merchant goes and the next one comes.
        assertEquals(1, first.size(), String.join("\n", out));
        // Later listings come every second, so among them a different merchant should appear.
        List<String> later = merchants(out.subList(second, out.size()));
        assertTrue(later.stream().anyMatch(merchant -> !merchant.equals(first.get(0))), String.join("\n", out));
        // The output from the last entity listing onward must no longer show the first merchant.
        assertTrue(!merchants(out.subList(out.lastIndexOf("> :entities"), out.size())).contains(first.get(0)), String.join("\n", out));
        // Both the list and the sell commands are refused because only the merchant is enabled in
        // this folder.
        assertEquals(List.of("The market is closed.", "The market is closed."), told(out, "Alice"));
    }

    @Test
    void theMerchantsBarterShopSellsForSpiritStonesAndRefusesAnEmptyPurse() {
        // A one-minute visit keeps the merchant present through every trade in the script.
        Path folder = merchantFolder("market-barter", 1.0);
        // Alice is entity #1 and the merchant who comes to her #2.
        List<String> out = StandInServer.run(folder, ":join Alice", ":wait 1.5", ":give Cultivation_SpiritStone 25",
                ":talk #2", ":trade 4", ":trade 4", ":join Bob", ":talk #2", ":trade 1");
        // Talking to the merchant opens a shop whose trades are printed with their numbers.
        assertPrinted(out, "[shop Alice] Cultivation_TravelingMerchant");
        // Trade 4 costs 20 stones, so Alice's 25 stones pay for it once and leave her 5 for the
        // second try, which is refused.
        assertPrinted(out, "  [4] 20 x Spirit Stone -> 1 x Qi Gathering Pill");
        assertPrinted(out, "[shop Alice] traded 20 x Spirit Stone for 1 x Qi Gathering Pill");
        assertPrinted(out, "[shop Alice] refused: trade 4 needs 20 x Spirit Stone");
        // Bob holds no stones, so trade 1, at 3 stones, is refused.
        assertPrinted(out, "[shop Bob] refused: trade 1 needs 3 x Spirit Stone");
        // The saved hotbar holds the 5 stones left (25 - 20) in slot 0 and the bought pill in slot
        // 1.
        assertEquals("{\"0\":{\"Id\":\"Cultivation_SpiritStone\",\"Quantity\":5},\"1\":{\"Id\":\"Cultivation_QiGatheringPill\",\"Quantity\":1}}",
                JsonParser.parseString(PlayerFiles.read(folder, "Alice")).getAsJsonObject()
                        .getAsJsonObject("InventoryHotbar").getAsJsonObject("Items").getAsJsonObject("Items").toString());
    }

    /** The merchants (unsaved NPCs) an :entities listing shows, as their "#N" ids. */
    private static List<String> merchants(List<String> lines) {
        // An entity line's second space-separated token is its "#N" id, so that token is what is
        // kept.
        return lines.stream().filter(line -> line.startsWith("[entity] #") && line.contains("NonSerialized")
                && line.contains("NPCEntity")).map(line -> line.split(" ")[1]).toList();
    }
}
