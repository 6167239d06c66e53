package plugin.siren.Utils.Bounty;

/** String tags for {@link Bounty#getTypeId()}. Persisted, so keep them stable. */
public final class BountyType {
    /** Bring N of a random item from the retrieve pool — target key is the item id. */
    public static final String RETRIEVE = "RETRIEVE";
    /** Slay N beasts of a random species — target key is the species role id. */
    public static final String HUNT = "HUNT";
    /** Endure N breakthrough-ritual tribulation strikes — target key empty. */
    public static final String TEMPER = "TEMPER";

    private BountyType() {
    }
}
