/*
 * Admin command that forces a player's global cultivation level and then reapplies the stats of
 * the realm and stage that level produces. The root command and its player subcommand each parse
 * an integer level and go through AdminTarget.onSelf or AdminTarget.onPlayer to the shared static
 * apply. apply reads the CultivationComponent from the store, sets the level through
 * CultivationManager and reapplies realm stats. It then reports the stored level, realm and stage
 * to the target and, when another player was targeted, to the sender.
 */
package plugin.siren.Commands.Cultivation.Admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

// setlevel <level> [player] — force the global cultivation level, then apply the stats of the
// resulting realm/stage. Self-only or targeted; both require cultivation.admin and are gated by
// their respective leaf requirePermission()s.
//
//   setlevel <level>                  — set self.
//   setlevel <level> player <player>  — set for another.

public class SetLevelCmd extends AbstractCommand {

    /**
     * Parsed as an Integer and unboxed when passed to apply's int parameter.
     */
    private final RequiredArg<Integer> levelArg = withRequiredArg("level", "server.commands.cultivation.admin.setlevel.arg.level.desc", ArgTypes.INTEGER);

    public SetLevelCmd() {
        super("setlevel", "server.commands.cultivation.admin.setlevel.desc");
        addSubCommand(new PlayerVariant());
        requirePermission("cultivation.admin");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        return AdminTarget.onSelf(context,
                (ctx, store, ref, target, self) -> apply(ctx, store, ref, target, self, levelArg.get(ctx)));
    }

    // ── Handlers ──────────────────────────────────────────────────────────────

    private static final class PlayerVariant extends AbstractCommand {

        /**
         * The player subcommand's own copy of the level argument, parsed alongside playerArg.
         */
        private final RequiredArg<Integer> levelArg = withRequiredArg("level", "server.commands.cultivation.admin.setlevel.arg.level.desc", ArgTypes.INTEGER);
        private final RequiredArg<PlayerRef> playerArg = withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        private PlayerVariant() {
            super("player", "server.commands.cultivation.admin.setlevel.player.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[0]);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            return AdminTarget.onPlayer(context, playerArg.get(context),
                    (ctx, store, ref, target, self) -> apply(ctx, store, ref, target, self, levelArg.get(ctx)));
        }
    }

    // ── Shared implementation ─────────────────────────────────────────────────

    private static void apply(@Nonnull CommandContext context,
                              @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef target,
                              boolean targetingSelf,
                              int level) {
        // The component is looked up on the entity ref AdminTarget supplied. If it is absent,
        // nothing is changed and only the sender is told, with the target's name.
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.noComponent")
                    .param("player", target.getUsername()));
            return;
        }

        // The requested level is passed through with no range check in this method.
        // applyRealmStats must run after setGlobalLevel so the stats match the realm and stage of
        // the new level.
        CultivationManager.setGlobalLevel(cultivation, level);
        CultivationManager.applyRealmStats(store, ref, cultivation);

        // Read back the level actually stored, which may differ from the requested one.
        int resolvedLevel = CultivationManager.getGlobalLevel(cultivation);

        // Realm and stage are read from the component after the update and passed as nested Text
        // messages built from their translation keys.
        target.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.levelSetByAdmin")
                .param("level", String.valueOf(resolvedLevel))
                .param("realm", Text.of(cultivation.getRealm().getTranslationKey()))
                .param("stage", Text.of(cultivation.getStage().getTranslationKey())));

        // Carries the same values as the target message and goes to the sender only when another
        // player was targeted.
        if (!targetingSelf) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.levelSetConfirm")
                    .param("player", target.getUsername())
                    .param("level", String.valueOf(resolvedLevel))
                    .param("realm", Text.of(cultivation.getRealm().getTranslationKey()))
                    .param("stage", Text.of(cultivation.getStage().getTranslationKey())));
        }
    }
}
