package plugin.siren.Utils.Faction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single faction-vendor stock line.
 *
 * <p>Each offer sells either a plain item ({@link Kind#ITEM}) or a granted Right ({@link Kind#RIGHT}),
 * for a standing {@link #cost}, to players at or above {@link #minTier} with the seller faction while
 * the offer is enabled. This class only stores the configuration and encodes/decodes it as a single
 * {@code :}-delimited line.
 */
public final class FactionVendorOffer {

	/** What a line sells: an item or a granted Right. */
	public enum Kind { ITEM, RIGHT }

	/** Stable key identifying the offer. */
	private final String id;
	private Kind kind;
	/** The sold entity's id: an item id or a Right id, depending on {@link #kind}. */
	private String itemId;
	private int quantity;
	/** Seller-faction standing spent on one purchase. */
	private int cost;
	private FactionTier minTier;
	private boolean enabled;

	public FactionVendorOffer(@Nonnull String id, @Nonnull Kind kind, @Nonnull String itemId, int quantity,
							  int cost, @Nonnull FactionTier minTier, boolean enabled) {
		this.id = id;
		this.kind = kind;
		this.itemId = itemId;
		this.quantity = Math.max(1, quantity);
		this.cost = Math.max(0, cost);
		this.minTier = minTier;
		this.enabled = enabled;
	}

	/** @return the stable offer id. */
	public @Nonnull String getId() {
		return this.id;
	}

	/** @return whether this line sells an item or a Right. */
	public @Nonnull Kind getKind() {
		return this.kind;
	}

	/** @return the sold entity id (item id or Right id). */
	public @Nonnull String getItemId() {
		return this.itemId;
	}

	/** @return the per-purchase quantity granted (at least 1). */
	public int getQuantity() {
		return this.quantity;
	}

	/** @return the seller-standing cost per purchase. */
	public int getCost() {
		return this.cost;
	}

	/** @return the minimum seller-faction tier required for this line. */
	public @Nonnull FactionTier getMinTier() {
		return this.minTier;
	}

	/** @return whether the line is switched on. */
	public boolean isEnabled() {
		return this.enabled;
	}

	/** Switch this line on or off. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** @return whether a player at {@code sellerTier} can access this line (enabled AND tier met). */
	public boolean isAvailableTo(@Nonnull FactionTier sellerTier) {
		return this.enabled && sellerTier.ordinal() >= this.minTier.ordinal();
	}

	/** Compact persistence encoding: {@code id:kind:item:qty:cost:minTier:enabled}. */
	public @Nonnull String encode() {
		return this.id + ':' + this.kind.name() + ':' + this.itemId + ':' + this.quantity + ':'
				+ this.cost + ':' + this.minTier.name() + ':' + (this.enabled ? '1' : '0');
	}

	/** Parse a persisted line, or null if it is malformed. */
	public static @Nullable FactionVendorOffer decode(@Nullable String row) {
		if (row == null || row.isBlank()) {
			return null;
		}
		String[] parts = row.split(":", -1);
		if (parts.length != 7 || parts[0].isBlank()) {
			return null;
		}
		try {
			Kind kind = Kind.valueOf(parts[1].trim());
			int qty = Integer.parseInt(parts[3].trim());
			int cost = Integer.parseInt(parts[4].trim());
			FactionTier minTier = FactionTier.fromName(parts[5].trim());
			boolean enabled = !"0".equals(parts[6].trim());
			return new FactionVendorOffer(parts[0].trim(), kind, parts[2].trim(), qty, cost, minTier, enabled);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}
}
