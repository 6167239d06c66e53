/*
 * Checks the feature and the instance asset, claims a VAULT-tier site near the player and pays the
 * vault rewards. It then spawns a new instance world under a random key and moves the player into
 * it. The guardian spawn is chained onto the instance future and runs on the vault world's
 * executor. The future handed to the teleport therefore completes only after the guardians are
 * placed. The player's current transform serves as the return point for both the instance and the
 * teleport.
 */
package plugin.siren.Commands.Cultivation.Treasure;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.Config.TreasureConfig;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Treasure.TreasureCacheManager;
import plugin.siren.Utils.Treasure.TreasureTier;

/**
 * {@code /cultivation treasure enter} — opens the nearest unclaimed Ruin Vault within the claim radius:
 * pays its rewards and copies the player into the vault instance, its guardians waiting in the loot chamber.
 */
public class TreasureEnterCmd extends AbstractPlayerCommand {

    /** Where the guardians stand in the vault instance (it is entered at 0.5 64 0.5). */
    private static final Vector3d LOOT_CHAMBER = new Vector3d(0.5, 64, 10.5);

    public TreasureEnterCmd() {
        super("enter", "server.commands.cultivation.treasure.enter.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        TreasureConfig config = Cultivation.getTreasureConfig().get();
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (!TreasureCacheManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.disabled"));
            return;
        }
        // The asset is checked before anything is claimed, so a missing vault asset is logged as
        // severe and leaves the site unclaimed.
        if (!InstancesPlugin.doesInstanceAssetExist(config.getVaultInstanceName())) {
            Cultivation.LOGGER.atSevere().log("Ruin Vault: instance asset '%s' is missing.", config.getVaultInstanceName());
            playerRef.sendMessage(Text.of("server.commands.cultivation.treasure.enter.playerMsg.missing"));
            return;
        }
        if (transform == null || TreasureCacheManager.claim(world.getName(), transform.getPosition(), TreasureTier.VAULT) == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.treasure.enter.playerMsg.none")
                    .param("radius", String.valueOf(Math.round(config.getClaimRadiusBlocks()))));
            return;
        }
        // When the config guarantees the material, the chance passed is 1 instead of the
        // configured material chance.
        TreasureCacheManager.reward(store, ref, playerRef, "server.commands.cultivation.treasure.enter.playerMsg.entered",
                config.getVaultRewardQi(), config.getVaultRewardManualChance(),
                config.isVaultRewardMaterialGuaranteed() ? 1f : config.getVaultRewardMaterialChance(), config.getVaultRewardMaterialItemId());

        // The guardian count is uniform over min to max inclusive, with min clamped to zero; if
        // max is below min, the span clamps to zero and exactly min spawn. With min 2 and max 5,
        // nextInt(4) gives 0 to 3, so 2 to 5 guardians spawn.
        int min = Math.max(0, config.getVaultGuardianCountMin());
        int guardians = min + ThreadLocalRandom.current().nextInt(Math.max(0, config.getVaultGuardianCountMax() - min) + 1);
        // A negative index from getIndex fails the role check in the loop below, so no guardians
        // spawn at all.
        int role = NPCPlugin.get().getIndex(config.getVaultGuardianRoleId());
        // Built from the player's transform at the moment of the command and used as the return
        // point for both spawnInstance and the teleport.
        Transform returnPoint = new Transform(playerRef.getTransform());
        // A random UUID gives each entry a distinct world key, so every entry spawns its own
        // instance.
        String worldKey = "vault-" + UUID.randomUUID();
        // The guardians are in the loot chamber before the player arrives.
        CompletableFuture<World> ready = InstancesPlugin.get().spawnInstance(config.getVaultInstanceName(), worldKey, world, returnPoint)
                .thenCompose(vault -> CompletableFuture.runAsync(() -> {
                    // Each guardian gets a new Vector3d built from LOOT_CHAMBER, so no two NPCs
                    // share one mutable position object.
                    for (int i = 0; role >= 0 && i < guardians; i++) {
                        NPCPlugin.get().spawnEntity(vault.getEntityStore().getStore(), role, new Vector3d(LOOT_CHAMBER), Rotation3f.ZERO, null,
                                (npc, guardian, accessor) -> {
                                    // The max health override is applied only when the spawned
                                    // entity has a stat map.
                                    EntityStatMap stats = accessor.getComponent(guardian, EntityStatMap.getComponentType());
                                    if (stats != null) WorldBossManager.applyMaxHealthOverride(stats, config.getVaultGuardianMaxHealth());
                                });
                    }
                }, vault).thenApply(ignored -> vault));
        // exceptionally returns a separate future that only logs, so ready itself still completes
        // exceptionally for the teleport.
        ready.exceptionally(error -> {
            Cultivation.LOGGER.atSevere().withCause(error).log("Ruin Vault: failed to spawn instance '%s'.", config.getVaultInstanceName());
            return null;
        });
        // The teleport takes the pending future and the return point rather than waiting here, so
        // the command returns at once.
        InstancesPlugin.teleportPlayerToLoadingInstance(ref, store, ready, returnPoint);
    }
}
