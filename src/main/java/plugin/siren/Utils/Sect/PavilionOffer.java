package plugin.siren.Utils.Sect;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One thing a sect's pavilion sells: what it gives, what it costs and the lowest rank allowed to buy it.
 */
public final class PavilionOffer {

    /** What an offer actually <i>does</i> when bought. */
    public enum Kind {

        /** Hands out {@link #getItemId()}. */
        ITEM,

        /** Grants the buyer the right to inscribe. */
        RIGHT_INSCRIBE
    }

    private final String id;
    private Kind kind;
    private String itemId;
    private int quantity;
    private int cost;
    private Sect.Rank minRank;
    private boolean enabled;

    /**
     * @param id stable key of the offer; quantity is raised to at least 1 and cost to at least 0.
     */
    public PavilionOffer(
            @Nonnull String id,
            @Nonnull Kind kind,
            @Nonnull String itemId,
            int quantity,
            int cost,
            @Nonnull Sect.Rank minRank,
            boolean enabled
    ) {
        this.id = id;
        this.kind = kind;
        this.itemId = itemId;
        this.quantity = Math.max(1, quantity);
        this.cost = Math.max(0, cost);
        this.minRank = minRank;
        this.enabled = enabled;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public Kind getKind() {
        return kind;
    }

    @Nonnull
    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getCost() {
        return cost;
    }

    @Nonnull
    public Sect.Rank getMinRank() {
        return minRank;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Whether a member of {@code rank} can buy this at all. */
    public boolean isAvailableTo(@Nonnull Sect.Rank rank) {
        return enabled && rank.ordinal() >= minRank.ordinal();
    }

    /**
     * {@code id:KIND:itemId:quantity:cost:MIN_RANK:enabled}.
     *
     * Seven fields; parsing is strict and every field must be present, so a line missing one is rejected
     * by {@link #decode} rather than read partially.
     */
    @Nonnull
    public String encode() {
        return id + ':' + kind.name() + ':' + itemId + ':' + quantity + ':' + cost + ':' + minRank.name()
                + ':' + (enabled ? '1' : '0');
    }

    /** The decoded offer, or {@code null} for anything {@link #encode()} could not have produced. */
    @Nullable
    public static PavilionOffer decode(@Nullable String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return null;
        }

        String[] parts = encoded.split(":", -1);

        if (parts.length != 7 || parts[0].isBlank()) {
            return null;
        }

        try {
            Kind kind = Kind.valueOf(parts[1].trim());
            int quantity = Integer.parseInt(parts[3].trim());
            int cost = Integer.parseInt(parts[4].trim());
            Sect.Rank minRank = Sect.Rank.fromName(parts[5].trim());
            boolean enabled = !"0".equals(parts[6].trim());

            return new PavilionOffer(parts[0].trim(), kind, parts[2].trim(), quantity, cost, minRank, enabled);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

}
