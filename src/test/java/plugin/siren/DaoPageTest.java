/*
 * Checks that a newcomer who is not an operator can open the Dao page from the rail, with its
 * button disabled, an unaligned path, the empty-state text and no heavenly card.
 */
package plugin.siren;

import static plugin.siren.StandInServer.assertPrinted;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The Dao comprehension page ("The Way"), reached from the /cultivation menu. */
class DaoPageTest {

    @Test
    void theWayOpensFromTheMenuAndShowsAnUnalignedNewcomer() {
        List<String> out = StandInServer.run(StandInServer.folder("dao-page"), ":join Alice", "/cultivation",
                ":click #NavRail[2] #NavButton");
        assertPrinted(out, "[page Alice] Pages/Cultivation/DaoComprehensionPage.ui, Pages/Cultivation/CultivationNav.ui");
        assertPrinted(out, "#NavRail[2] #NavButton.Disabled = true");
        assertPrinted(out, "#PathLabel.TextSpans = Path: Unaligned");
        assertPrinted(out, "#EmptyStateLabel.Text = You have not yet comprehended any Dao.");
        assertPrinted(out, "#HeavenlyCard.Visible = false");
    }
}
