package plugin.siren.Utils.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastArt;
import plugin.siren.ECS.Beast.BeastArtContext;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.BeastArtRule;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Expedition.ExpeditionManager;

/**
 * Beast arts: which arts a species offers, which a beast knows (it has grown into the art's
 * Unlock-Realm), and performing one - gated by the summon, the expedition and the art's cooldown,
 * which is stamped on the beast when the art goes off.
 */
public final class BeastArtManager {

    private BeastArtManager() {
    }

    /** Whether beasts and their arts are on. */
    public static boolean isEnabled() {
        return BeastManager.isEnabled() && Cultivation.getBeastConfig().get().isBeastArtsEnabled();
    }

    /** The rule in force for an art: the beast config's Beast-Arts entry of that id, else its default. */
    @Nonnull
    public static BeastArtRule getRule(@Nonnull BeastArt art) {
        BeastArtRule[] rules = Cultivation.getBeastConfig().get().getBeastArts();
        if (rules != null) {
            for (BeastArtRule rule : rules) {
                if (rule != null && art.getId().equalsIgnoreCase(rule.getId())) return rule;
            }
        }
        return art.getDefaultRule();
    }

    /** The registered, enabled arts the species lists, in its order. */
    @Nonnull
    public static List<BeastArt> getSpeciesArts(@Nonnull BeastSpecies species) {
        List<BeastArt> arts = new ArrayList<>();
        for (String id : species.getArtIds()) {
            BeastArt art = BeastArt.fromId(id);
            if (art != null && !arts.contains(art) && getRule(art).isEnabled()) arts.add(art);
        }
        return arts;
    }

    /** The realm a beast must reach for the art; Body Refinement when the rule names no known realm. */
    @Nonnull
    public static CultivationRealm getUnlockRealm(@Nonnull BeastArt art) {
        CultivationRealm realm = CultivationRealm.fromName(getRule(art).getUnlockRealm());
        return realm == null ? CultivationRealm.BODY_REFINEMENT : realm;
    }

    /** The species' arts the beast has grown into. */
    @Nonnull
    public static List<BeastArt> getKnownArts(@Nonnull SpiritBeastComponent beast, @Nonnull BeastSpecies species) {
        List<BeastArt> known = new ArrayList<>();
        for (BeastArt art : getSpeciesArts(species)) {
            if (beast.getRealm().ordinal() >= getUnlockRealm(art).ordinal()) known.add(art);
        }
        return known;
    }

    /** Whether the art's cooldown on this beast has run out. */
    public static boolean isReady(@Nonnull SpiritBeastComponent beast, @Nonnull BeastArt art) {
        return System.currentTimeMillis() >= beast.getArtReadyAtMillis(art.getId());
    }

    /** The first known art off cooldown, or null when none is ready. */
    @Nullable
    public static BeastArt chooseAutonomousArt(@Nonnull SpiritBeastComponent beast, @Nonnull BeastSpecies species) {
        for (BeastArt art : getKnownArts(beast, species)) {
            if (isReady(beast, art)) return art;
        }
        return null;
    }

    /**
     * Has the owner's summoned beast perform the art: refused (false) when arts are off, the beast is
     * not summoned or is away on an expedition, does not know the art, or the art is cooling down.
     * Otherwise the cooldown is stamped and the art goes off.
     *
     * @param commanded true when the owner ordered it, false when the beast acts on its own
     */
    public static boolean perform(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ownerRef,
                                  @Nonnull SpiritBeastComponent beast, @Nonnull BeastArt art,
                                  @Nullable PlayerRef ownerPlayer, boolean commanded) {
        if (!isEnabled() || !beast.hasBeast() || !beast.isSummoned()) return false;
        Ref<EntityStore> beastRef = beast.getBeastRef();
        if (beastRef == null || !beastRef.isValid()) return false;
        if (ownerPlayer != null && ExpeditionManager.isAway(ownerPlayer.getUuid())) return false;
        BeastSpecies species = BeastManager.getSpecies(beast);
        if (species == null || !getKnownArts(beast, species).contains(art)) return false;
        if (!isReady(beast, art)) return false;

        BeastArtRule rule = getRule(art);
        beast.setArtReadyAtMillis(art.getId(), System.currentTimeMillis() + (long) (rule.getCooldownSeconds() * 1000f));
        art.perform(new BeastArtContext(accessor, ownerRef, ownerPlayer, beast, beastRef, rule, commanded));
        return true;
    }
}
