package plugin.siren;

import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;
import static plugin.siren.StandInServer.told;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /celestial: its page with the admin's start and stop buttons, and the start, stop and list sub-commands. */
class CelestialTest {

    @Test
    void adminStartsAndStopsAnEventFromThePage() {
        // Each wait gives the started event, and then the stopped one, time to show up before the
        // next step.
        List<String> out = StandInServer.run(StandInServer.folder("celestial-page"), ":join Alice op",
                "/celestial", ":click #EventList[2] #StartButton", ":wait 1.5", ":click #StopButton", ":wait 1.5");
        // Index 2 of the event list is Blood Moon, which is why the click on #EventList[2] starts
        // it.
        assertPrinted(out, "#EventList[2] #Name.TextSpans = Blood Moon");
        assertPrinted(out, "#AdminCard.Visible = true");
        assertPrinted(out, "#StatusLabel.TextSpans = Blood Moon is summoned.");
        assertPrinted(out, "#EventList[2] #State.TextSpans = Under way");
        assertPrinted(out, "[to Alice] Blood Moon has ended.");
        assertPrinted(out, "#StatusLabel.TextSpans = The event is dispersed.");
        // The sky follows the event, and the land's own weather comes back after it.
        assertPrinted(out, "[weather Alice] Cultivation_Celestial_BloodMoon");
        assertPrinted(out, "[weather Alice] Zone1_Sunny");
    }

    @Test
    void subCommandsCheckTheIdAndThePermission() {
        // Lines before ":as Alice" run as Bob, so the list output, the page with #AdminCard
        // hidden, and the refused start all land in Bob's lines.
        List<String> out = StandInServer.run(StandInServer.folder("celestial-commands"), ":join Alice op", ":join Bob",
                "/celestial list", "/celestial", "/celestial start blood_moon", ":as Alice",
                "/celestial start nosuch", "/celestial start", "/celestial stop", "/celestial start meteor_shower",
                "/celestial stop");
        List<String> bob = told(out, "Bob");
        assertPrinted(bob, "blood_moon: Blood Moon (enabled)");
        assertPrinted(bob, "beast_tide: Beast Tide (disabled)");
        assertPrinted(bob, "You do not have permission to use /celestial start.");
        assertPrinted(out, "#AdminCard.Visible = false");
        List<String> alice = told(out, "Alice");
        assertPrinted(alice, "No celestial event has the id nosuch.");
        assertPrinted(alice, "Missing argument <id>");
        // The stop before meteor_shower starts has nothing to end, which gives this reply; the
        // final stop then ends the meteor shower.
        assertPrinted(alice, "No celestial event is under way.");
        assertPrinted(alice, "A celestial event begins: Meteor Shower!");
        assertPrinted(alice, "The celestial event has ended.");
        // Bob's refused start must not have begun Blood Moon for anyone who would tell him.
        assertNotPrinted(bob, "Blood Moon has begun");
    }
}
