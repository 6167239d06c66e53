/*
 * Defines /tide, which opens a TideUIPage for the calling player through
 * CultivationAPI.openMenuPage. Under it sits an admin trigger tree: trigger alone, trigger sect
 * with a name, and trigger abode with a player. Each of these calls a different BeastTideManager
 * start method and hands the boolean it returns to report. report sends a triggered or failed
 * message and completes at once, so no trigger command does asynchronous work.
 */
package plugin.siren.Commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.UI.TideUIPage;

/**
 * {@code /tide} opens the Beast Tide page: the assaults under way and the player's ground; admins
 * trigger or stop tides from it, or with {@code /tide trigger [sect <name> | abode <player>]}.
 */
public class TideCmd extends AbstractPlayerCommand {

    public TideCmd() {
        super("tide", "server.commands.tide.desc");
        // Adding TriggerCmd as a child makes trigger, trigger sect and trigger abode reachable
        // under /tide, while /tide itself only opens the page.
        addSubCommand(new TriggerCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The page is built for the invoking player's PlayerRef and opened using the store and
        // entity ref the command system supplies.
        CultivationAPI.openMenuPage(store, ref, new TideUIPage(playerRef));
    }

    /** Sends the outcome of an admin-started tide, as the page's trigger button does. */
    private static CompletableFuture<Void> report(@Nonnull CommandContext ctx, boolean started) {
        ctx.sendMessage(Text.of(started
                ? "server.customUI.cultivation.tide.status.triggered"
                : "server.customUI.cultivation.tide.status.triggerFailed"));
        // Everything before this line has already run synchronously, so an already completed
        // future satisfies the AbstractCommand return type.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * With no further argument this calls startTide with null as its first argument. The two child
     * commands narrow the target to a sect or an abode.
     */
    private static final class TriggerCmd extends AbstractCommand {
        private TriggerCmd() {
            super("trigger", "server.commands.tide.trigger.desc");
            addSubCommand(new SectTriggerCmd());
            addSubCommand(new AbodeTriggerCmd());
            // The sect and abode subcommands below each set the same cultivation.admin permission
            // and empty group list in their own constructors.
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[] {});
        }

        @Override @Nonnull
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            return report(ctx, BeastTideManager.startTide(null, true));
        }
    }

    private static final class SectTriggerCmd extends AbstractCommand {
        /**
         * The argument is declared in a field initializer. That runs after the super call and
         * before the permission setup in the constructor body.
         */
        private final RequiredArg<String> sectArg =
                withRequiredArg("sect", "server.commands.tide.trigger.sect.arg.sect.desc", ArgTypes.STRING);

        private SectTriggerCmd() {
            super("sect", "server.commands.tide.trigger.sect.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[] {});
        }

        @Override @Nonnull
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            // The sect name is passed exactly as typed, with no trimming, unlike the sect join
            // command.
            return report(ctx, BeastTideManager.startTideForSect(sectArg.get(ctx), true));
        }
    }

    private static final class AbodeTriggerCmd extends AbstractCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        private AbodeTriggerCmd() {
            super("abode", "server.commands.tide.trigger.abode.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[] {});
        }

        @Override @Nonnull
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            // The player argument resolves to a PlayerRef, and the tide is started on that
            // player's abode by UUID.
            return report(ctx, BeastTideManager.startTideForAbode(playerArg.get(ctx).getUuid(), true));
        }
    }
}
