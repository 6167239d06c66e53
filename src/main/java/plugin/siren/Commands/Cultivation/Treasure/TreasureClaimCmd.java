/*
 * Checks that treasure is enabled, then asks TreasureCacheManager to claim a CACHE-tier site near
 * the player's position in this world. On a successful claim it pays the cache-tier rewards from
 * config through TreasureCacheManager.reward.
 */
package plugin.siren.Commands.Cultivation.Treasure;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.TreasureConfig;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Treasure.TreasureCacheManager;
import plugin.siren.Utils.Treasure.TreasureTier;

/**
 * {@code /cultivation treasure claim} — digs up the nearest unclaimed Buried Cache within the claim radius
 * and pays its Qi, manual roll and material roll.
 */
public class TreasureClaimCmd extends AbstractPlayerCommand {

    public TreasureClaimCmd() {
        super("claim", "server.commands.cultivation.treasure.claim.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The config is read before the enabled check so that the claim radius is at hand for the
        // nothing-in-range message.
        TreasureConfig config = Cultivation.getTreasureConfig().get();
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (!TreasureCacheManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.disabled"));
        } else if (transform == null || TreasureCacheManager.claim(world.getName(), transform.getPosition(), TreasureTier.CACHE) == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.treasure.claim.playerMsg.none")
                    .param("radius", String.valueOf(Math.round(config.getClaimRadiusBlocks()))));
        } else {
            // Runs only on the branch where claim returned a site, so each claim by this command
            // pays the cache rewards once.
            TreasureCacheManager.reward(store, ref, playerRef, "server.commands.cultivation.treasure.claim.playerMsg.claimed",
                    config.getCacheRewardQi(), config.getCacheRewardManualChance(),
                    config.getCacheRewardMaterialChance(), config.getCacheRewardMaterialItemId());
        }
    }
}
