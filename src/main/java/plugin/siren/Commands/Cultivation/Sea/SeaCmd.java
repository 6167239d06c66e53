/*
 * Builds a status report on the player's Sea of Consciousness and sends it as a series of
 * translated chat lines, and registers the enter, leave and menu subcommands under "sea". The
 * report first checks whether the player's realm meets the configured unlock realm, then whether
 * the Sea was ever entered, then whether the player is standing in a Sea world. It then names the
 * lowest uncarved stage at or above the unlock realm, and the chosen Dao element. Each part reads
 * its own component from the store, so a missing component only skips or changes its own lines.
 */
package plugin.siren.Commands.Cultivation.Sea;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.SeaComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Systems.SeaBoundarySystem;
import plugin.siren.Utils.Config.SeaOfConsciousnessConfig;
import plugin.siren.Utils.Sea.SeaNotices;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Text;

/**
 * Reports the player's Sea of Consciousness status.
 * Answers three questions independently:
 * <ol>
 *   <li><b>Gate</b> — has the player hit the configured unlock realm?</li>
 *   <li><b>Exists</b> — has this player's Sea ever been generated? (reads
 *       {@link SeaComponent#getLastEnteredMillis()}; any non-zero value
 *       means yes)</li>
 *   <li><b>Standing in</b> — are they in a Sea world right now?</li>
 * </ol>
 * Also shows the next uncarved stage and the chosen Dao.
 */
public class SeaCmd extends AbstractPlayerCommand {

    public SeaCmd() {
        super("sea", "server.commands.cultivation.sea.desc");
        addSubCommand(new SeaEnterCmd());
        addSubCommand(new SeaLeaveCmd());
        addSubCommand(new SeaMenuCmd());
        requirePermission("cultivation.sea");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
        // The config is fetched on every run, so changes to the enabled flag or the unlock realm
        // apply on the next invocation.
        SeaOfConsciousnessConfig cfg = Cultivation.getSeaOfConsciousnessConfig().get();

        // When the feature is disabled, only the disabled notice is sent and not even the header.
        if (!cfg.isEnabled()) {
            SeaNotices.disabled(player);
            return;
        }

        player.sendMessage(Text.of("server.cultivation.sea.playerMsg.statusHeader"));

        CultivationRealm required = CultivationRealm.fromName(cfg.getSeaUnlockRealm());
        CultivationRealm current = CultivationAPI.getRealm(store, ref);
        // A null current realm always fails the gate. A null required realm lets any known realm
        // pass. Example: required ordinal 2 and current ordinal 3 gives 3 >= 2, so the gate is
        // met.
        boolean gateMet = current != null
                && (required == null || current.ordinal() >= required.ordinal());

        if (gateMet) {
            player.sendMessage(Text.of("server.cultivation.sea.playerMsg.statusGateMet"));
        } else {
            player.sendMessage(Text.of("server.cultivation.sea.playerMsg.statusGateNotMet")
                    .param("required", required != null ? required.getDisplayName() : "?")
                    .param("current",  current  != null ? current.getDisplayName()  : "?"));
        }

        SeaComponent sea = store.getComponent(ref, SeaComponent.getComponentType());
        // A component whose timestamp is still zero counts the same as a missing component.
        boolean exists = sea != null && sea.getLastEnteredMillis() > 0L;
        player.sendMessage(Text.of(exists
                ? "server.cultivation.sea.playerMsg.statusExistsYes"
                : "server.cultivation.sea.playerMsg.statusExistsNo"));

        boolean inSea = SeaOfConsciousnessManager.isSeaWorld(world.getName());
        if (inSea) {
            player.sendMessage(Text.of("server.cultivation.sea.playerMsg.statusStandingInYes"));
            // The radius is rounded to a whole number for display, so 47.6 blocks shows as 48.
            double radius = SeaBoundarySystem.explorableRadiusBlocks(store, ref, cfg);
            player.sendMessage(Text.of("server.cultivation.sea.playerMsg.statusRadius")
                    .param("radius", String.valueOf(Math.round(radius))));
        } else if (gateMet) {
            player.sendMessage(Text.of("server.cultivation.sea.playerMsg.statusHint"));
        }

        // Players without a SeaComponent get neither the next-stage line nor the fully-carved
        // line.
        if (sea != null) {
            CultivationRealm next = nextUncarvedStage(sea, required);
            if (next != null) {
                player.sendMessage(Text.of("server.cultivation.sea.playerMsg.statusNextStage")
                        .param("realm", next.getDisplayName()));
            } else {
                player.sendMessage(Text.of("server.cultivation.sea.playerMsg.statusFullyCarved"));
            }
        }

        // Chosen Dao (if any); otherwise a nudge to choose one.
        DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
        // A missing DaoComponent is treated the same as no chosen element.
        DaoElement element = dao != null ? dao.getChosenElement() : null;
        if (element != null) {
            player.sendMessage(Text.of("server.cultivation.sea.playerMsg.statusElement")
                    .param("element", Text.of(element.getTranslationKey())));
        } else {
            SeaNotices.noDaoChosenYet(player);
        }
    }

    @Nullable
    private static CultivationRealm nextUncarvedStage(@Nonnull SeaComponent sea, @Nullable CultivationRealm unlockRealm) {
        // The scan starts at the unlock realm's ordinal, or at QI_CONDENSATION when no unlock
        // realm resolved. It returns the first realm in declaration order at or after that point
        // whose stage is not carved, and null when all are carved. Example: with a start ordinal
        // of 2 and stages 2 and 3 carved, the realm with ordinal 4 is returned.
        int startOrdinal = unlockRealm != null ? unlockRealm.ordinal() : CultivationRealm.QI_CONDENSATION.ordinal();
        for (CultivationRealm realm : CultivationRealm.values()) {
            if (realm.ordinal() >= startOrdinal && !sea.isStageCarved(realm.ordinal())) {
                return realm;
            }
        }
        return null;
    }
}
