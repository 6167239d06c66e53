package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Qi gathered by meditation, the breakthrough rituals of CultivationManager and how they fail, the secluded retreat, the realm aura. */
class ProgressionTest {

    /** A server whose rituals take one second on any vein, without lightning, and a cheap first realm. */
    private static Path quickRituals(String name) {
        Path folder = StandInServer.folder(name);
        StandInServer.set(folder, "BreakthroughConfig", "Breakthrough-Base-Seconds", 1.0);
        StandInServer.set(folder, "BreakthroughConfig", "Breakthrough-Min-Chunk-Qi", 0.0);
        StandInServer.set(folder, "BreakthroughConfig", "Tribulation-Enabled", false);
        StandInServer.set(folder, "CultivationConfig", "Base-Qi-Requirement", 1.0);
        StandInServer.set(folder, "SpiritVeinConfig", "Spirit-Vein-Drain-Per-Second", 20.0);
        return folder;
    }

    /**
     * Builds the name-based UUID from "OfflinePlayer:" plus the name in UTF-8, the same for every
     * run, and uses it as the name of the player's save file.
     */
    static Path playerFile(Path folder, String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return folder.resolve("universe/players/" + uuid + ".json");
    }

    @Test
    void meditationGathersQiUntilABreakthroughIntoTheNextRealm() throws Exception {
        Path folder = quickRituals("progression");
        // Bob joins first so that he is nearby and gets the onlooker's title. Alice, as an
        // operator, is set to level 3 and meditates; 6 seconds is enough for the one-second ritual
        // to finish.
        List<String> out = StandInServer.run(folder, ":join Bob", ":join Alice op", "/cultivation admin setlevel 3",
                "/cultivation meditate", ":wait 6", ":papi %cultivation_rank% %cultivation_level%");
        assertTrue(StandInServer.told(out, "Alice").contains("Breakthrough! You enter Qi Condensation."), String.join("\n", out));
        // The notice titles: the cultivator's own, and a smaller one for Bob standing nearby; the ritual's notification.
        assertPrinted(out, "[title Alice] Breakthrough - Qi Condensation");
        assertPrinted(out, "[title Bob] Alice broke through - Qi Condensation");
        assertPrinted(out, "[notify Alice] Your ritual begins.");
        // The placeholders expand to rank then level: level 3 has become 4, the start of Qi
        // Condensation.
        assertPrinted(out, "[papi] Qi Condensation Early 4");
        // The breakthrough event reached the journal's listener; the leaderboard file is written on shutdown.
        assertTrue(Files.readString(playerFile(folder, "Alice")).contains("cultivation:breakthrough"));
        assertTrue(Files.readString(folder.resolve("mods/Siren_Cultivation/LeaderboardData.json")).contains("\"RealmOrdinal\": 1"));
    }

    @Test
    void meditationOnElementalGroundLeansTheDaoTowardItsElementWithTheAuraOff() throws Exception {
        Path folder = StandInServer.folder("terrain-dao");
        // "Grass:WOOD" links terrain whose key contains Grass to the wood element, read every 2
        // seconds, so the 5-second wait holds at least two readings.
        StandInServer.set(folder, "DaoConfig", "Terrain-Element-Keywords", "Grass:WOOD");
        StandInServer.set(folder, "DaoConfig", "Terrain-Affinity-Interval-Seconds", 2.0);
        StandInServer.set(folder, "CultivationConfig", "Aura-Enabled", false);
        // The second meditate stands Alice up again before the run ends and her file is written.
        StandInServer.run(folder, ":join Alice", "/cultivation meditate", ":wait 5", "/cultivation meditate");
        // The saved affinity string must lead with WOOD.
        assertTrue(Files.readString(playerFile(folder, "Alice")).contains("\"Affinities\": \"WOOD:"));
    }

    @Test
    void anEnlightenmentStrikesAMeditatorOnceThenRestsThroughItsCooldown() {
        Path folder = StandInServer.folder("dao-enlightenment");
        // The unlock is set at Body Refinement, so a fresh player qualifies for enlightenment at
        // once.
        StandInServer.set(folder, "DaoComprehensionConfig", "Dao-Enlightenment-Unlock-Realm", "BODY_REFINEMENT");
        StandInServer.set(folder, "DaoComprehensionConfig", "Dao-Enlightenment-Chance-Per-Comprehension", 1000.0);
        // A chance this high makes an enlightenment on the first comprehension. The single line
        // seen over 3 seconds then shows the cooldown holding back the next ones.
        List<String> told = StandInServer.told(StandInServer.run(folder, ":join Alice", "/cultivation meditate", ":wait 3"), "Alice");
        assertEquals(List.of("Enlightenment! +200 comprehension of the Heavenly Dao and 105 Qi."),
                told.stream().filter(line -> line.startsWith("Enlightenment!")).toList());
    }

    @Test
    void aWeakVeinHoldsTheRitualAndStandingUpMidRitualFallsBackAStage() {
        Path folder = quickRituals("ritual-fails");
        // Requiring 100000 chunk Qi makes any vein too weak, so the ritual is held back.
        StandInServer.set(folder, "BreakthroughConfig", "Breakthrough-Min-Chunk-Qi", 100000.0);
        // Level 3 with 1000 Qi would otherwise be ready to break through.
        List<String> held = StandInServer.run(folder, ":join Alice op", "/cultivation admin setlevel 3",
                "/cultivation admin setqi 1000", "/cultivation meditate", ":wait 3", ":papi %cultivation_rank%");
        assertPrinted(held, "a breakthrough needs 100000");
        assertNotPrinted(held, "You begin your breakthrough");
        // Alice stays at the Peak of Body Refinement because no ritual began.
        assertPrinted(held, "[papi] Body Refinement Peak");

        // The second run reuses the saved player at Peak with Qi; the 60-second ritual is still
        // running when she stands up after 2 seconds.
        StandInServer.set(folder, "BreakthroughConfig", "Breakthrough-Min-Chunk-Qi", 0.0);
        StandInServer.set(folder, "BreakthroughConfig", "Breakthrough-Base-Seconds", 60.0);
        List<String> abandoned = StandInServer.run(folder, ":join Alice op", "/cultivation meditate", ":wait 2",
                "/cultivation meditate", ":papi %cultivation_rank% %cultivation_qi%");
        assertPrinted(abandoned, "You begin your breakthrough");
        assertPrinted(abandoned, "Body Refinement, Late Stage");
        // Abandoning costs a stage, from Peak to Late, and empties her Qi to 0.
        assertPrinted(abandoned, "[papi] Body Refinement Late 0");
    }

    @Test
    void aHeldItemListedInTheVeinConfigMultipliesTheQiDrawn() {
        Path folder = StandInServer.folder("held-item");
        // Holding Rock_Stone triples the Qi drawn; only Alice is given one, so Bob meditates on
        // the same ground without it.
        StandInServer.set(folder, "SpiritVeinConfig", "Qi-Absorption-Item-Modifiers", List.of(Map.of("Item-Id", "Rock_Stone", "Multiplier", 3.0)));
        List<String> out = StandInServer.run(folder, ":join Alice", ":give Rock_Stone", "/cultivation meditate",
                ":join Bob", "/cultivation meditate", ":wait 3", ":papi bob=%cultivation_qi_flow%", ":as Alice", ":papi alice=%cultivation_qi_flow%");
        float bob = flow(out, "bob="), alice = flow(out, "alice=");
        // Bob's flow must be positive so that the ratio means something, and Alice's must be
        // within 0.1 of three times his.
        assertTrue(bob > 0f && Math.abs(alice / bob - 3f) < 0.1f, String.join("\n", out));
    }

    private static float flow(List<String> out, String label) {
        // Reads the number printed after the label on the first matching placeholder line;
        // orElseThrow fails the test if no such line was printed.
        return Float.parseFloat(out.stream().filter(line -> line.startsWith("[papi] " + label)).findFirst().orElseThrow()
                .substring(("[papi] " + label).length()));
    }

    @Test
    void aHeartDevilBreaksADeeplyYinCultivatorsBreakthrough() throws Exception {
        Path folder = quickRituals("heart-devil");
        // A 4-second ritual with a 1-second pulse, where each pulse drains 200 composure, gives
        // the heart devil room to break it.
        StandInServer.set(folder, "BreakthroughConfig", "Breakthrough-Base-Seconds", 4.0);
        StandInServer.set(folder, "BreakthroughConfig", "Tribulation-Strike-Interval-Seconds", 1.0);
        StandInServer.set(folder, "BreakthroughConfig", "HeartDevil-Composure-Drain-Per-Pulse", 200.0);
        // The player file is written before Alice ever joins, so the folders must be created
        // first.
        Files.createDirectories(playerFile(folder, "Alice").getParent());
        // Yin 100 with Yang 0 is the deeply Yin balance the heart devil preys on.
        Files.writeString(playerFile(folder, "Alice"), "{\"Dao\": {\"Yin\": 100.0, \"Yang\": 0.0}}");
        List<String> out = StandInServer.run(folder, ":join Alice op", "/cultivation admin setlevel 3",
                "/cultivation admin setqi 1000", "/cultivation meditate", ":wait 4", ":papi %cultivation_rank%");
        assertPrinted(out, "A heart devil rises to test you!");
        assertPrinted(out, "Qi deviation!");
        assertNotPrinted(out, "Breakthrough! You enter");
        // The failed ritual leaves her at Late, one stage below the Peak she was set to.
        assertPrinted(out, "[papi] Body Refinement Late");
    }

    @Test
    void aRetreatIsBrokenByARealBlowAndPaysOutWhenItRunsItsCourse() {
        Path folder = StandInServer.folder("retreat");
        // 0.05 minutes is 3 seconds, so the 4-second wait outlasts the retreat; it is announced as
        // "0 min".
        StandInServer.set(folder, "RetreatConfig", "Retreat-Duration-Minutes", 0.05);
        StandInServer.set(folder, "RetreatConfig", "Retreat-Trial-Enabled", false);
        // Bob's blow of 0 damage leaves the retreat standing, while his blow of 1 breaks it. Alice
        // then re-enters and waits it out, and her final retreat command meets the cooldown.
        List<String> out = StandInServer.run(folder, ":join Alice", ":join Bob", ":as Alice",
                "/cultivation retreat", "/cultivation retreat", ":as Bob", ":hit Alice 0", ":hit Alice 1",
                ":as Alice", "/cultivation retreat", ":wait 4", "/cultivation retreat");
        // Only lines that mention a retreat are kept, which includes the payout line.
        List<String> retreat = StandInServer.told(out, "Alice").stream().filter(line -> line.contains("retreat")).toList();
        // A blow of no damage leaves the retreat be; the cooldown after success refuses the next one.
        assertEquals(List.of("You enter secluded retreat for 0 min. Do not move or be struck.", "You are already in retreat.",
                "You were struck; your retreat is broken.", "You enter secluded retreat for 0 min. Do not move or be struck.",
                "Your retreat ends. You gain 400 Qi."), retreat.subList(0, 5));
        // After the five expected lines, the sixth is the cooldown refusal, and only its opening
        // is fixed.
        assertTrue(retreat.get(5).startsWith("You must wait 17"), String.join("\n", out));
    }

    @Test
    void theRealmAuraIsDrawnOnlyWhileSomeoneInRangeMaySeeIt() {
        Path folder = StandInServer.folder("aura");
        // A one-second pulse means each 2.2-second wait spans about two pulses.
        StandInServer.set(folder, "CultivationConfig", "Aura-Pulse-Interval-Seconds", 1.0);
        // Setting level 5 puts Alice in Qi Condensation. On the cultivation page she opens the
        // fifth tab of the nav rail and unchecks the box for her own aura.
        List<String> out = StandInServer.run(folder, ":join Alice op", "/cultivation admin setlevel 5", "/cultivation",
                ":click #NavRail[4] #NavButton", ":click #AuraSelfToggle #CheckBox false", ":close", ":wait 2.2",
                ":join Bob", ":tp 5 64 5", ":wait 2.2");
        // Slices of the output are taken by the echoed lines, so that checks apply to before and
        // after Bob joins.
        int closed = out.indexOf("> :close"), bobJoins = out.indexOf("> :join Bob");
        // Alone with her own aura hidden, nobody sees Alice's: it is not drawn. Bob, in range, sees it.
        assertNotPrinted(out.subList(closed, bobJoins), "RealmAura");
        assertPrinted(out.subList(bobJoins, out.size()), "[particle] Cultivation_RealmAura_QiCondensation at 0.0 64.6 0.0");
        // Bob's Body Refinement aura is drawn at his spot because Alice stands in range to see it.
        assertPrinted(out, "[particle] Cultivation_RealmAura_BodyRefinement at 5.0 64.6 5.0");
    }

    @Test
    void aBreakthroughsTribulationDarkensOnlyTheSkiesNearIt() {
        Path folder = quickRituals("tribulation-storm");
        // The quick setup turns tribulation off, so it is turned back on here with a 5-second
        // ritual and a strike every second.
        StandInServer.set(folder, "BreakthroughConfig", "Tribulation-Enabled", true);
        StandInServer.set(folder, "BreakthroughConfig", "Tribulation-Strike-Interval-Seconds", 1.0);
        StandInServer.set(folder, "BreakthroughConfig", "Breakthrough-Base-Seconds", 5.0);
        // Carol is sent far off at 500, 500 and Bob near Alice at 5, 5 before Alice begins; the
        // 8-second wait covers the ritual.
        List<String> out = StandInServer.run(folder, ":join Carol", ":tp 500 64 500", ":join Bob", ":tp 5 64 5",
                ":join Alice op", "/cultivation admin setlevel 3", "/cultivation meditate", ":wait 8");
        assertPrinted(out, "[weather Alice] Cultivation_Tribulation_White");
        assertPrinted(out, "[weather Bob] Cultivation_Tribulation_White");
        // Carol, far away, never gets the storm weather.
        assertNotPrinted(out, "[weather Carol]");
    }

    @Test
    void aBlowOnAMeditatorPlaysTheHurtAnimationAndSitsThemBackDown() {
        // Bob joins first, so Alice is entity #2. Her second meditate stands her up before Bob's
        // second blow.
        List<String> out = StandInServer.run(StandInServer.folder("meditation-hurt"), ":join Bob", ":join Alice op",
                "/cultivation meditate", ":as Bob", ":hit Alice 1", ":as Alice", "/cultivation meditate", ":as Bob", ":hit Alice 1");
        int firstHit = out.indexOf("> :hit Alice 1");
        int secondHit = out.lastIndexOf("> :hit Alice 1");
        // Only the lines between the first blow and Alice's turn are examined here.
        List<String> meditating = out.subList(firstHit, out.indexOf("> :as Alice"));
        // While she meditates, a blow plays the Hurt action and then a Status animation that seats
        // her again.
        assertTrue(meditating.contains("[animation] #2 Action Hurt") && meditating.stream().anyMatch(line -> line.startsWith("[animation] #2 Status")),
                String.join("\n", meditating));
        // Once she has stood up, a blow brings no Status animation.
        assertTrue(out.subList(secondHit, out.size()).stream().noneMatch(line -> line.startsWith("[animation] #2 Status")), String.join("\n", out));
    }

    @Test
    void aPlayerChoosesAnOpenedRaceOnceWithTheFreeChoice() {
        Path folder = StandInServer.folder("race-choice");
        // Demon is locked until Qi Condensation, so a fresh player cannot take it.
        StandInServer.set(folder, "Races/Demon", "Unlock-Realm", "QI_CONDENSATION");
        // Alice asks for the locked Demon, a non-race, her own Human race, then Deity, and then
        // Human again once her one change is spent.
        List<String> out = StandInServer.run(folder, ":join Alice", "/cultivation race demon", "/cultivation race elf",
                "/cultivation race human", "/cultivation race deity", "/cultivation race human");
        assertPrinted(out, "[to Alice] The Demon race opens to you at Qi Condensation.");
        assertPrinted(out, "[to Alice] That is not a race.");
        assertPrinted(out, "[to Alice] You already are of the Human race.");
        assertPrinted(out, "[to Alice] You are now of the Deity race. Race changes left: 0.");
        assertPrinted(out, "[to Alice] You have no race changes left.");
    }
}
