package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static plugin.siren.StandInServer.assertPrinted;
import static plugin.siren.StandInServer.told;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /cultivation technique: the list, use with its cooldown, and fusions. */
class TechniqueTest {

    @Test
    void techniquesAreListedUsedAndCooledDown() {
        List<String> alice = told(StandInServer.run(StandInServer.folder("technique"), ":join Alice op",
                "/cultivation technique", "/cultivation technique use cloud_step", "/cultivation technique use nosuch",
                "/cultivation admin setlevel 5", "/cultivation admin setqi 500",
                "/cultivation admin granttechnique cloud_step", "/cultivation technique use cloud_step",
                "/cultivation technique use cloud_step"), "Alice");
        assertPrinted(alice, "Cloud Step (Qi Condensation) - not learned: beyond your path for now");
        assertPrinted(alice, "Known: 0 of 35.");
        assertPrinted(alice, "You have not learned Cloud Step.");
        assertPrinted(alice, "No technique by that name.");
        assertPrinted(alice, "You walk on clouds for");
        assertPrinted(alice, "Cloud Step is ready in");
    }

    @Test
    void fusionNeedsAKnownIdAndBothParents() {
        List<String> alice = told(StandInServer.run(StandInServer.folder("technique-fusion"), ":join Alice",
                "/cultivation technique fusions", "/cultivation technique fuse nosuch",
                "/cultivation technique fuse thunderous_blade_requiem"), "Alice");
        assertEquals("Technique fusions:", alice.get(0));
        assertPrinted(alice, "[thunderous_blade_requiem] Sword Qi Slash + Nine Heavens Thunder Palm = Thunderous Blade Requiem");
        assertPrinted(alice, "No fusion by that id.");
        assertEquals("You must know both Sword Qi Slash and Nine Heavens Thunder Palm.", alice.get(alice.size() - 1));
    }
}
