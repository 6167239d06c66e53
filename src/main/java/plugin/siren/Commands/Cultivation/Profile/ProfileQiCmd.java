/*
 * Sets the caller's qi to a typed value while a profile test is active, then refreshes the HUD and
 * confirms the new value. Each run first lets ProfileMessages expire old state and stops unless
 * the test check passes. It then rejects bad numbers, and only after that writes to the
 * CultivationComponent.
 */
package plugin.siren.Commands.Cultivation.Profile;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

public class ProfileQiCmd extends AbstractPlayerCommand {
    /**
     * The value arrives as a float, which is why execute screens it for non-finite and negative
     * input before using it.
     */
    private final RequiredArg<Float> qiArg = this.withRequiredArg("qi", "server.commands.cultivation.profile.arg.qi.desc", ArgTypes.FLOAT);

    public ProfileQiCmd() {
        super("qi", "server.commands.cultivation.profile.qi.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[] { "hytale:None" });
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Expiry runs before the test check so that state which has run out is cleared before
        // requireTestActive looks at it. A null from that check ends the command without touching
        // qi.
        ProfileMessages.expire(store, ref, playerRef);
        if (ProfileMessages.requireTestActive(store, ref, playerRef) == null) {
            return;
        }
        float qi = this.qiArg.get(commandContext);
        // Zero is accepted. NaN, either infinity and any negative value are rejected, and the
        // value is echoed back as typed in the error.
        if (!Float.isFinite(qi) || qi < 0.0f) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.badNumber").param("value", Message.raw(String.valueOf(qi))));
            return;
        }
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            ProfileMessages.sendError(playerRef, ProfileManager.Result.NOT_READY);
            return;
        }
        cultivation.setQi(qi);
        CultivationManager.refreshHud(store, ref, cultivation);
        // The confirmation shows qi rounded to a whole number, while the stored value keeps its
        // fraction. For example, 12.5 shows as 13 and 12.4 shows as 12.
        playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testQiSet").param("qi", String.valueOf(Math.round(qi))));
    }
}
