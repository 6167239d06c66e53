package plugin.siren.Utils.Quest;

/** The kinds of {@link QuestStep} a {@link QuestChain} is built from. */
public enum QuestTaskType {
    /** Hand items over at the giver. */
    TURN_IN_ITEMS,
    /** Slay entities whose role id starts with a given prefix. */
    SLAY_ROLE_PREFIX,
    /** Reach a site within a distance band. */
    REACH_SITE,
    /** Stay near an anchor for a length of time. */
    VIGIL,
    /** Speak with someone. */
    SPEAK,
    /** Pick an option in a dialog. */
    DIALOG_CHOICE
}
