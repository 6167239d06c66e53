/*
 * Uses BeastTest.run so that lines can name spawned entities by role, then checks chat lines and
 * the health values printed by :entities. Each test starts from a taming folder, weakens a beast,
 * and raises the owner's level before binding it.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertPrinted;
import static plugin.siren.StandInServer.told;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Spirit beasts in action: a flying mount that carries its owner aloft, and the arts a beast casts in its owner's defence. */
class BeastCombatTest {

    @Test
    void aFlyingMountTakesWingOnlyUnderItsOwnerAndLandsWhenLeft() throws Exception {
        Path folder = BeastTest.tamingFolder("beast-flight");
        // A huge XP yield per point of fed Qi item lets one spirit stone lift the Vulture to its
        // mount realm.
        StandInServer.set(folder, "BeastConfig", "Beast-Xp-Per-Qi-Item-Point", 100000);
        List<String> out = BeastTest.run(folder, ":join Alice op", ":spawn Vulture", ":spawn Fox", ":hit {Vulture} 80",
                "/cultivation admin setlevel 20", ":give Cultivation_BeastTamingTalisman", ":use Cultivation_TameBeast {Vulture}",
                ":give Cultivation_SpiritStone", "/cultivation beast feed", "/cultivation beast mount", ":entities",
                ":mount {Fox}", ":wait 1.2", ":mount {Cultivation_Mount_Vulture}", ":wait 1.2", ":dismount", ":wait 1.2");
        // Riding the wild fox gives no wings; the bound Vulture, once at its mount realm, does.
        assertEquals(List.of("Vulture takes to the sky.", "Vulture lands."),
                told(out, "Alice").stream().filter(line -> line.startsWith("Vulture takes") || line.startsWith("Vulture lands")).toList());
        int ownMount = 0;
        // The loop overwrites ownMount at each match, so it ends holding the last ":mount " echo,
        // which is the one that targets the bound Vulture.
        for (int i = 0; i < out.size(); i++) if (out.get(i).startsWith("> :mount ")) ownMount = i;
        // The takeoff message must follow that mount, not the earlier ride on the wild fox.
        assertTrue(out.indexOf("[to Alice] Vulture takes to the sky.") > ownMount, String.join("\n", out));
    }

    @Test
    void aSummonedWardenRendsTheAttackerOnceACooldownAndHalvesBlowsUntilDismissed() throws Exception {
        Path folder = BeastTest.tamingFolder("beast-arts");
        // Base 100 and max 50; the blows below are expected to be halved while the bear is out.
        StandInServer.set(folder, "BeastConfig", "Warden-Reduction-Percent-Base", 100);
        StandInServer.set(folder, "BeastConfig", "Warden-Reduction-Percent-Max", 50);
        List<String> out = BeastTest.run(folder, ":join Alice op", ":join Bob op", ":as Alice",
                ":spawn Bear_Grizzly", ":hit {Bear_Grizzly} 80", "/cultivation admin setlevel 10",
                ":give Cultivation_BeastTamingTalisman", ":use Cultivation_TameBeast {Bear_Grizzly}", "/cultivation beast summon",
                ":as Bob", ":hit Alice 20", ":hit Alice 20", ":entities",
                ":as Alice", "/cultivation beast dismiss", ":as Bob", ":hit Alice 20", ":entities");
        // Two blows land while the bear is out, yet the claw rends only once, so its cooldown
        // outlasts the gap between them.
        assertEquals(1, told(out, "Alice").stream().filter(line -> line.contains("rends 1 foes")).count(), String.join("\n", out));
        List<Float> alice = health(out, "Alice");
        // The claw's 4 damage on Bob; Alice (140 health) took half of two blows of 20 while the bear stood by, all of the third.
        assertEquals(96f, health(out, "Bob").get(0), String.join("\n", out));
        // The first listing allows at most two halved blows of 20, with a 2-point margin under 22.
        // The second listing needs at least the full 20 of the blow after the dismissal.
        assertTrue(140f - alice.get(0) < 22f && alice.get(0) - alice.get(1) >= 20f, String.join("\n", out));
    }

    @Test
    void anOwnerCommandsTheSummonedBeastsArtByNameOnlyWhenItKnowsItAndItIsReady() throws Exception {
        Path folder = BeastTest.tamingFolder("beast-art-command");
        List<String> out = BeastTest.run(folder, ":join Alice op", ":spawn Bear_Grizzly", ":hit {Bear_Grizzly} 80",
                "/cultivation admin setlevel 10", ":give Cultivation_BeastTamingTalisman", ":use Cultivation_TameBeast {Bear_Grizzly}",
                "/cultivation beast art rending_claw", "/cultivation beast summon", "/cultivation beast art ember_maw",
                "/cultivation beast art rending_claw", "/cultivation beast art rending_claw");
        List<String> alice = told(out, "Alice");
        // Before the summon the command is refused. After it, an unknown art name is refused, the
        // first Rending Claw hits nothing, and the second finds it not ready.
        assertPrinted(alice, "Your beast is not summoned.");
        assertPrinted(alice, "Your beast knows no art called ember_maw.");
        assertPrinted(alice, "Grizzly Bear's claws rend only air.");
        assertPrinted(alice, "Rending Claw is not ready yet.");
    }

    /** A player's health at each ":entities". */
    private static List<Float> health(List<String> out, String name) {
        // Matches ":entities" lines for the named player and pulls the number before the slash in
        // "Health=X/...". Lines for other names are skipped.
        return out.stream().filter(line -> line.matches("\\[entity] #\\d+ " + name + " .*"))
                .map(line -> Float.parseFloat(line.replaceAll(".*Health=([\\d.]+)/.*", "$1"))).toList();
    }
}
