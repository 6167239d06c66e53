/*
 * Parses the race name argument, resolves it to a PlayerRace and hands the choice to
 * RaceManager.selectRace. Each of the four outcomes handled below becomes a player message. The
 * player's RaceComponent and CultivationComponent must both exist. For an ineligible race, the
 * message names the realm at which the race config unlocks it.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.RaceManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation race <race>}: the player chooses a race that has opened to them, spending one
 * race change ({@link RaceManager#selectRace}).
 */
public class RaceCmd extends AbstractPlayerCommand {

    /**
     * Read as a free string and matched by PlayerRace.fromName below, so an unrecognised name
     * yields null rather than an argument error.
     */
    private final RequiredArg<String> raceArg =
            withRequiredArg("race", "server.commands.cultivation.race.arg.race.desc", ArgTypes.STRING);

    public RaceCmd() {
        super("race", "server.commands.cultivation.race.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        RaceComponent race = store.getComponent(ref, RaceComponent.getComponentType());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // No message is sent here, so an entity lacking either component gets no response at all.
        if (race == null || cultivation == null) return;
        PlayerRace target = PlayerRace.fromName(raceArg.get(commandContext));
        // Reuses the invalidRace message key from the admin command.
        if (target == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.invalidRace"));
            return;
        }
        // selectRace does the eligibility and spending checks. The changes count in the SUCCESS
        // message is read after it returns, so it shows the count as it stands after the call.
        switch (RaceManager.selectRace(store, ref, race, cultivation, target)) {
            case SUCCESS -> playerRef.sendMessage(Text.of("server.cultivation.race.playerMsg.chosen")
                    .param("race", target.toMessage()).param("changes", race.getRaceChangesAvailable()));
            // Resolves the race config's unlock realm name to a CultivationRealm so the message
            // can show that realm's translated name.
            case NOT_ELIGIBLE -> playerRef.sendMessage(Text.of("server.cultivation.race.playerMsg.notEligible")
                    .param("race", target.toMessage())
                    .param("realm", Text.of(CultivationRealm.fromName(Cultivation.getRaceConfig(target).getUnlockRealm()).getTranslationKey())));
            case NO_CHANGES_LEFT -> playerRef.sendMessage(Text.of("server.cultivation.race.playerMsg.noChangesLeft"));
            case SAME_RACE -> playerRef.sendMessage(Text.of("server.cultivation.race.playerMsg.same")
                    .param("race", target.toMessage()));
        }
    }
}
