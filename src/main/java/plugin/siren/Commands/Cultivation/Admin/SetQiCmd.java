/*
 * Admin command that writes a player's Qi value directly and then refreshes their HUD. The root
 * command and its player subcommand each parse a float and go through AdminTarget.onSelf or
 * AdminTarget.onPlayer to the shared static apply. apply checks the number and fetches the
 * CultivationComponent. It then calls setQi and CultivationManager.refreshHud, and reports the
 * value to the target and, for another player, to the sender.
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

// setqi <qi> [player] — set the player's Qi directly and refresh the HUD. <qi> must be a finite
// value >= 0. Self-only or targeted; both require cultivation.admin and are gated by their
// respective leaf requirePermission()s.
//
//   setqi <qi>                  — set self.
//   setqi <qi> player <player>  — set for another.

public class SetQiCmd extends AbstractCommand {

    /**
     * Parsed as a Float and unboxed into apply's float parameter.
     */
    private final RequiredArg<Float> qiArg = withRequiredArg("qi", "server.commands.cultivation.admin.setqi.arg.qi.desc", ArgTypes.FLOAT);

    public SetQiCmd() {
        super("setqi", "server.commands.cultivation.admin.setqi.desc");
        addSubCommand(new PlayerVariant());
        requirePermission("cultivation.admin");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        return AdminTarget.onSelf(context,
                (ctx, store, ref, target, self) -> apply(ctx, store, ref, target, self, qiArg.get(ctx)));
    }

    // ── Handlers ──────────────────────────────────────────────────────────────

    private static final class PlayerVariant extends AbstractCommand {

        private final RequiredArg<Float> qiArg = withRequiredArg("qi", "server.commands.cultivation.admin.setqi.arg.qi.desc", ArgTypes.FLOAT);
        private final RequiredArg<PlayerRef> playerArg = withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        private PlayerVariant() {
            super("player", "server.commands.cultivation.admin.setqi.player.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[0]);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            return AdminTarget.onPlayer(context, playerArg.get(context),
                    (ctx, store, ref, target, self) -> apply(ctx, store, ref, target, self, qiArg.get(ctx)));
        }
    }

    // ── Shared implementation ─────────────────────────────────────────────────

    private static void apply(@Nonnull CommandContext context,
                              @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef target,
                              boolean targetingSelf,
                              float qi) {
        // Reject non-finite (NaN/Infinity) and negative input.
        if (!Float.isFinite(qi) || qi < 0) {
            // Validation happens before the component lookup, so a bad value is reported even for
            // a player with no CultivationComponent. Zero is accepted; -0.5 and NaN are rejected.
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.invalidQi"));
            return;
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // A missing component leaves the player unchanged and is reported only to the sender.
        if (cultivation == null) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.noComponent")
                    .param("player", target.getUsername()));
            return;
        }

        // refreshHud repaints the bar immediately.
        cultivation.setQi(qi);
        // Must follow setQi so the HUD is drawn from the new value.
        CultivationManager.refreshHud(store, ref, cultivation);

        // The shown value is cast to int, which truncates toward zero: 12.9 shows as 12. A value
        // above Integer.MAX_VALUE, such as 3e9, shows as 2147483647, while the float passed to
        // setQi keeps the full value.
        target.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.qiSetByAdmin")
                .param("qi", String.valueOf((int) qi)));

        // Sent to the sender only when another player was targeted, using the same truncated
        // number.
        if (!targetingSelf) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.qiSetConfirm")
                    .param("player", target.getUsername())
                    .param("qi", String.valueOf((int) qi)));
        }
    }
}
