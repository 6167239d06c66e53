/*
 * Turns quest data into display text for the quest UI. stepSummary picks a localization key by
 * matching the step's concrete type and fills in count or seconds parameters; for item turn-ins it
 * adds one line per requirement, with the item name resolved by itemName. formatDuration renders a
 * millisecond span on its own. Every method is static and the class holds no state.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Quest.QuestStep;
import plugin.siren.Utils.Text;

/** Shared quest-UI line builders. */
public final class QuestUiText {

    /**
     * The private constructor keeps this helper class from being instantiated.
     */
    private QuestUiText() {
    }

    /** Builds the localized one-line summary of a quest step. */
    @Nonnull
    public static Message stepSummary(@Nonnull QuestStep step) {
        // Type checks run top to bottom and the first match wins; a step matching none of them
        // gets the unknown key.
        if (step instanceof QuestStep.TurnInItems turnIn) {
            Message summary = Text.of("server.customUI.cultivation.quest.step.turnIn");
            for (QuestStep.ItemRequirement requirement : turnIn.requirements()) {
                Message line = Text.of("server.customUI.cultivation.quest.step.turnIn.item")
                        .param("count", requirement.amount())
                        .param("item", itemName(requirement.itemId()));
                // The inserted result is reassigned, so a turn-in with no requirements yields only
                // the header message.
                summary = summary.insert(line);
            }
            return summary;
        }
        if (step instanceof QuestStep.SlayRolePrefix slay) {
            return Text.of("server.customUI.cultivation.quest.step.slay")
                    .param("count", slay.target());
        }
        if (step instanceof QuestStep.ReachSite) {
            return Text.of("server.customUI.cultivation.quest.step.reachSite");
        }
        if (step instanceof QuestStep.Vigil vigil) {
            return Text.of("server.customUI.cultivation.quest.step.vigil")
                    .param("seconds", vigil.target());
        }
        if (step instanceof QuestStep.Speak) {
            return Text.of("server.customUI.cultivation.quest.step.speak");
        }
        if (step instanceof QuestStep.DialogChoiceStep) {
            return Text.of("server.customUI.cultivation.quest.step.choice");
        }
        return Text.of("server.customUI.cultivation.quest.step.unknown");
    }

    @Nonnull
    public static Message itemName(@Nonnull String itemId) {
        // When no asset has this id, the raw id is shown rather than failing.
        Item item = Item.getAssetMap().getAsset(itemId);
        return item != null ? item.getTranslationMessage() : Message.raw(itemId);
    }

    /**
     * Renders a duration as the two most significant units: "2h 15m", "40m 9s", "45s".
     */
    @Nonnull
    public static String formatDuration(long millis) {
        // Integer division drops leftover milliseconds and negative input clamps to zero; for
        // example 8,109,000 ms is 8109 s, which is 2 h, 15 m and 9 s, so this returns "2h 15m".
        long seconds = Math.max(0L, millis / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + secs + "s";
        }
        return secs + "s";
    }
}
