/*
 * Starts or resumes a depths run for a player who stands inside an open secret realm site. Checks
 * run in a fixed order, and each failing check ends the command with its own message: feature
 * enabled, an open site at the player's chunk, the depths config's minimum realm, then the site's
 * own eligibility. Only after all of them pass is DepthsManager asked to start a run. The run page
 * opens both when the run is new and when one is already going.
 */
package plugin.siren.Commands.Cultivation.Realm;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Ascension.AscensionRewards;
import plugin.siren.Utils.Config.DepthsConfig;
import plugin.siren.Utils.Depths.DepthsManager;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Realm.SecretRealmTier;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.DepthsUIPage;

public class DepthsCmd extends AbstractPlayerCommand {
    public DepthsCmd() {
        super("depths", "server.commands.cultivation.depths.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[] { "hytale:None" });
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        DepthsConfig config = Cultivation.getDepthsConfig().get();
        if (!config.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.disabled"));
            return;
        }

        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // Without a position there is no chunk to look up, so the command ends with no message.
        if (transform == null) return;
        Vector3d pos = transform.getPosition();
        // Math.floor before the cast makes negative coordinates round down, so the chunk matches
        // the block the player is in. For example, x = -0.5 becomes block -1 rather than 0.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        SecretRealmSite site = SecretRealmManager.getOpenSite(world.getName(), chunkX, chunkZ);
        if (site == null) {
            playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.notInRealm"));
            return;
        }

        CultivationRealm realm = CultivationAPI.getRealm(store, ref);
        // A player with no realm gets -1, which is below any non-negative configured minimum, so
        // such a player is turned away here.
        int realmOrdinal = realm == null ? -1 : realm.ordinal();
        if (realmOrdinal < config.getMinEntryRealm()) {
            playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.realmTooLow")
                    .param("realm", Text.of(CultivationRealm.get(config.getMinEntryRealm()).getTranslationKey())));
            return;
        }

        boolean ascended = AscensionRewards.hasAscended(store, ref);
        // The site check also takes the player's UUID and ascension state. When it fails, an
        // Immortal Court site gets the not-ascended message, and every other tier gets a message
        // naming the site's own minimum realm rather than the config's.
        if (!SecretRealmManager.isEligible(site, realmOrdinal, playerRef.getUuid(), ascended)) {
            if (site.getTier() == SecretRealmTier.IMMORTAL_COURT) {
                playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.courtNotAscended"));
            } else {
                playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.tooLow")
                        .param("realm", Text.of(CultivationRealm.get(site.getMinEntryRealm()).getTranslationKey())));
            }
            return;
        }

        // STARTED and ALREADY_RUNNING both open the run page; any result not listed here sends
        // nothing.
        switch (DepthsManager.startRun(playerRef, site.getId())) {
            case STARTED -> {
                playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.started"));
                openRunPage(store, ref, playerRef);
            }
            case ALREADY_RUNNING -> {
                playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.alreadyRunning"));
                openRunPage(store, ref, playerRef);
            }
            case COOLDOWN -> playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.cooldown")
                    .param("seconds", String.valueOf((int) Math.ceil(DepthsManager.restartCooldownRemainingSeconds(playerRef.getUuid())))));
            case SITE_NOT_OPEN -> playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.notInRealm"));
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.disabled"));
        }
    }

    private static void openRunPage(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // With no Player component there is no page manager, so the page is skipped quietly; the
        // start or already-running message has still been sent.
        if (player == null) return;
        player.getPageManager().openCustomPage(ref, store, new DepthsUIPage(playerRef));
    }
}
