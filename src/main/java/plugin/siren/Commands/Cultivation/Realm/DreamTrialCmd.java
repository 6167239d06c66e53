/*
 * Lets a player try to enter a dream trial from where they stand. The command only gathers inputs:
 * the config switch, cultivation state, chunk position and realm ordinal. DreamTrialManager.enter
 * decides the outcome, and the switch turns each result into one message.
 */
package plugin.siren.Commands.Cultivation.Realm;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.DreamTrialConfig;
import plugin.siren.Utils.Realm.DreamTrialManager;
import plugin.siren.Utils.Text;

public class DreamTrialCmd extends AbstractPlayerCommand {
    public DreamTrialCmd() {
        super("dreamtrial", "server.commands.cultivation.dreamtrial.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[] { "hytale:None" });
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        DreamTrialConfig config = Cultivation.getDreamTrialConfig().get();
        // The config switch is checked here before any component lookups; a DISABLED result from
        // enter is still handled below.
        if (!config.isDreamTrialEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.disabled"));
            return;
        }

        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // Missing cultivation state, like a missing position below, ends the command with no
        // message.
        if (state == null) {
            return;
        }

        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }

        Vector3d pos = transform.getPosition();
        // Flooring before the cast keeps negative positions in the right chunk. For example, z =
        // -3.2 floors to block -4, not -3.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        CultivationRealm realm = CultivationAPI.getRealm(store, ref);
        // -1 marks a player with no realm.
        int realmOrdinal = realm == null ? -1 : realm.ordinal();

        // The same store fills both store parameters of enter. It is passed together with the
        // world name and chunk coordinates of the player's position.
        DreamTrialManager.EnterResult result = DreamTrialManager.enter(
                store,
                store,
                ref,
                playerRef,
                state,
                realmOrdinal,
                world.getName(),
                chunkX,
                chunkZ);
        switch (result) {
            case ENTERED -> playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.entered"));
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.disabled"));
            case NOT_BUILT -> playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.notBuilt"));
            case TOO_FAR -> playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.tooFar"));
            // The required realm shown comes from the config's dream trial minimum, not from
            // anything enter returns.
            case REALM_TOO_LOW -> playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.realmTooLow")
                    .param("realm", Text.of(CultivationRealm.get(config.getDreamTrialMinEntryRealm()).getTranslationKey())));
            case ALREADY_IN_TRIAL -> playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.alreadyInTrial"));
            // Cooldown is rounded up, so for example 4.01 seconds remaining shows as 5.
            case COOLDOWN -> playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.cooldown")
                    .param("seconds", String.valueOf((int) Math.ceil(DreamTrialManager.cooldownRemainingSeconds(playerRef.getUuid())))));
        }
    }
}
