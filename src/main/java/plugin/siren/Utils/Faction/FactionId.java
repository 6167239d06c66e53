package plugin.siren.Utils.Faction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.CultivationPath;

/**
 * Identity and display data for a faction. Standing is tracked as a separate score per faction,
 * so a player can hold standing with several factions at once.
 */
public enum FactionId {

	/** The righteous faction — leans Righteous. */
	AZURE_DAWN("server.cultivation.faction.azureDawn.name", CultivationPath.RIGHTEOUS),
	/** The demonic faction — leans Devil. */
	CRIMSON_ABYSS("server.cultivation.faction.crimsonAbyss.name", CultivationPath.DEVIL),
	/** A neutral faction that does not lean to either side. */
	CLOUDMERE_CONCORD("server.cultivation.faction.cloudmereConcord.name", CultivationPath.UNALIGNED);

	/** Translation key for the faction's display name (no params). */
	private final @Nonnull String translationKey;
	/** Which moral side this faction leans towards. */
	private final @Nonnull CultivationPath alignmentLean;

	FactionId(@Nonnull String translationKey, @Nonnull CultivationPath alignmentLean) {
		this.translationKey = translationKey;
		this.alignmentLean = alignmentLean;
	}

	/** @return the translation key for the faction's localized display name. */
	public @Nonnull String getTranslationKey() {
		return this.translationKey;
	}

	/**
	 * The moral side ({@link CultivationPath#RIGHTEOUS}/{@link CultivationPath#DEVIL}) this faction
	 * leans towards; players on the opposing side gain standing with it more slowly.
	 * {@link CultivationPath#UNALIGNED} means the faction is neutral.
	 */
	public @Nonnull CultivationPath getAlignmentLean() {
		return this.alignmentLean;
	}

	/** @return the faction with the given constant name (case-insensitive), or null if none. */
	public static @Nullable FactionId fromName(@Nullable String name) {
		if (name != null) {
			for (FactionId factionId : values()) {
				if (factionId.name().equalsIgnoreCase(name.trim())) {
					return factionId;
				}
			}
		}
		return null;
	}
}
