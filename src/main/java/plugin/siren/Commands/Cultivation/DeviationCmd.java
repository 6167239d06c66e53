/*
 * Reports how long a Qi deviation affliction has left and the configured Qi gain penalty. The
 * command first checks that the deviation system is enabled, then that the caller is afflicted.
 * Only then does it read the affliction end time and the deviation config to build a status
 * message, followed by a cure hint.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.QiDeviationComponent;
import plugin.siren.Utils.Config.QiDeviationConfig;
import plugin.siren.Utils.QiDeviation.QiDeviationManager;
import plugin.siren.Utils.Text;

public class DeviationCmd extends AbstractPlayerCommand {

    public DeviationCmd() {
        super("deviation", "server.commands.cultivation.deviation.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        if (!QiDeviationManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.disabled"));
            return;
        }
        // The component may be absent; it is dereferenced below only after the manager's
        // affliction check has accepted it.
        QiDeviationComponent component = store.getComponent(ref, QiDeviationComponent.getComponentType());
        if (!QiDeviationManager.isAfflicted(component)) {
            playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.notAfflicted"));
            return;
        }
        // Milliseconds left become whole seconds clamped at zero, so an end time already in the
        // past yields 0 rather than a negative value.
        long remainingSeconds = Math.max(0L, (component.getAfflictedUntilMillis() - System.currentTimeMillis()) / 1000L);
        // Rounds to the nearest minute but never shows less than one: 150 s gives 2.5, rounded to
        // 3; 20 s gives 0.33, rounded to 0, then raised to 1.
        int remainingMinutes = Math.max(1, Math.round(remainingSeconds / 60f));
        QiDeviationConfig config = Cultivation.getQiDeviationConfig().get();
        playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.status")
                .param("minutes", String.valueOf(remainingMinutes))
                .param("penalty", String.valueOf(Math.round(config.getDeviationQiGainPenaltyPercent()))));
        playerRef.sendMessage(Text.of("server.cultivation.deviation.playerMsg.cureHint"));
    }
}
