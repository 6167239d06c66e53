/*
 * Registers the codex entry "cultivation:bounties" in the world category, built from one builder
 * chain whose body callback fills the page. The callback reads the bounty config each time it
 * runs, so the page shows the values held at that moment rather than those at registration. When
 * bounties are switched off, the page carries only a note.
 */
package plugin.siren.Utils.Codex;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.BountyConfig;

/** Codex entry describing the bounty board and its rewards. */
public final class CodexBountyEntries {

    /**
     * Every text key on this page is this prefix plus a suffix, so changing it moves all of them
     * at once.
     */
    private static final String KEY = "server.customUI.cultivation.codex.bounty.";

    /**
     * Only static registration lives here, so the constructor is private and the class cannot be
     * instantiated.
     */
    private CodexBountyEntries() {
    }

    public static void register() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:bounties")
                .category("world").sortOrder(1100)
                .title(KEY + "title")
                .summary(KEY + "summary")
                .body(page -> {
                    // The config is fetched inside the callback rather than captured outside it,
                    // so later config changes reach the page without registering again.
                    BountyConfig config = Cultivation.getBountyConfig().get();
                    // The early return keeps the board and reward stats off the page whenever
                    // bounties are disabled.
                    if (!config.isBountyEnabled()) {
                        page.note(KEY + "disabled");
                        return;
                    }
                    // The qi-per-unit stat joins the formatted minimum and maximum with " - " into
                    // one range string. The two chances go through formatPercent.
                    page.paragraph(KEY + "body1")
                            .paragraph(KEY + "body2")
                            .heading(KEY + "board")
                            .stat(KEY + "boardSize", config.getBountyBoardSize())
                            .stat(KEY + "rotationHours", config.getBountyRotationHours())
                            .stat(KEY + "maxAccepted", config.getBountyMaxAccepted())
                            .heading(KEY + "kinds")
                            .paragraph(KEY + "kindsBody")
                            .heading(KEY + "rewards")
                            .paragraph(KEY + "rewardsBody")
                            .stat(KEY + "qiPerUnit",
                                    CodexPage.formatNumber(config.getBountyRewardQiPerUnitMin()) + " - "
                                            + CodexPage.formatNumber(config.getBountyRewardQiPerUnitMax()))
                            .stat(KEY + "pillChance", CodexPage.formatPercent(config.getBountyRewardPillChance()))
                            .stat(KEY + "manualChance", CodexPage.formatPercent(config.getBountyRewardManualChance()))
                            .note(KEY + "historyNote");
                })
                .build());
    }
}
