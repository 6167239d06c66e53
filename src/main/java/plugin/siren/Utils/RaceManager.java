package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.RaceConfig;

/**
 * Centralises every mutation of {@link RaceComponent#getRace()} so the pre/post
 * events fire uniformly and the choice-budget bookkeeping stays consistent.
 *
 * <p>The admin flag passed on to {@link CultivationEvents.RaceChangeEvent} is
 * {@code false} for {@link #selectRace} and {@code true} for {@link #adminSetRace}.
 */
public class RaceManager {

    public enum SelectResult {
        SUCCESS,
        NOT_ELIGIBLE,
        NO_CHANGES_LEFT,
        SAME_RACE
    }

    /** True iff the player's current realm is at or above this race's {@code unlockRealm}. */
    public static boolean isEligibleForRaceSelection(CultivationComponent cultivation, PlayerRace race) {
        RaceConfig cfg = Cultivation.getRaceConfig(race);
        CultivationRealm unlockRealm = CultivationRealm.fromName(cfg.getUnlockRealm());
        if (unlockRealm == null) return true;
        return cultivation.getRealm().ordinal() >= unlockRealm.ordinal();
    }

    /**
     * Selects a race for the player and consumes one available race change on success.
     * An active admin bypass skips the realm-eligibility and choice-budget gates.
     */
    public static SelectResult selectRace(ComponentAccessor<EntityStore> componentAccessor,
                                          Ref<EntityStore> ref,
                                          RaceComponent race,
                                          CultivationComponent cultivation,
                                          PlayerRace target) {
        boolean bypassEligibility = AdminBypass.isActive(componentAccessor, ref);
        if (!bypassEligibility && !isEligibleForRaceSelection(cultivation, target))
            return SelectResult.NOT_ELIGIBLE;
        if (!bypassEligibility && race.getRaceChangesAvailable() <= 0)
            return SelectResult.NO_CHANGES_LEFT;
        if (race.getRace() == target) return SelectResult.SAME_RACE;

        PlayerRace previous = race.getRace();
        PlayerRef player = componentAccessor.getComponent(ref, PlayerRef.getComponentType());

        CultivationEvents.PreRaceChangeEvent preEvent =
                new CultivationEvents.PreRaceChangeEvent(ref, player, previous, target, false);
        if (!CultivationEvents.firePreRaceChange(preEvent)) return SelectResult.SAME_RACE;

        race.setRace(target);
        race.consumeRaceChange();

        // Stats follow the race immediately on selection.
        CultivationManager.applyRealmStats(componentAccessor, ref, cultivation);

        CultivationEvents.fireRaceChange(new CultivationEvents.RaceChangeEvent(
                ref, player, previous, target, false));
        return SelectResult.SUCCESS;
    }

    /**
     * Admin-only override applying {@code target} without touching the
     * choice-budget. Fires {@code RaceChangeEvent} with {@code admin=true} so
     * subscribers can tell admin changes apart from player-initiated ones.
     */
    public static void adminSetRace(ComponentAccessor<EntityStore> componentAccessor,
                                    Ref<EntityStore> ref,
                                    RaceComponent race,
                                    CultivationComponent cultivation,
                                    PlayerRace target) {
        PlayerRace previous = race.getRace();
        PlayerRef player = componentAccessor.getComponent(ref, PlayerRef.getComponentType());
        if (previous == target) {
            race.setRace(target);
            CultivationManager.applyRealmStats(componentAccessor, ref, cultivation);
            return;
        }
        CultivationEvents.PreRaceChangeEvent preEvent =
                new CultivationEvents.PreRaceChangeEvent(ref, player, previous, target, true);
        if (!CultivationEvents.firePreRaceChange(preEvent)) return;

        race.setRace(target);
        CultivationManager.applyRealmStats(componentAccessor, ref, cultivation);
        CultivationEvents.fireRaceChange(new CultivationEvents.RaceChangeEvent(
                ref, player, previous, target, true));
    }

    /** Grants {@code count} free race-change charges. */
    public static void grantRaceChoice(RaceComponent race, int count) {
        race.addRaceChangesAvailable(count);
    }
}
