/*
 * Handles use of a secret realm fragment. After checking the player, world, position and feature
 * switch, it gathers the player's cultivation realm ordinal, the chunk under their floored
 * position and their sect name. It passes these to SecretRealmManager.openFromFragment and maps
 * the returned OpenResult to player messages. Only OPENED consumes the fragment from the held
 * stack. Several refusal results share one message, and REALM_TOO_LOW names the required realm by
 * reading the current config when the message is built.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Opens a Secret Realm anchored to the chunk the player stands in
 * ({@link SecretRealmManager}). The realm-entry, claim and limit checks are made by
 * {@link SecretRealmManager#openFromFragment}.
 *
 * <p>On a successful open it consumes one fragment from the player's hand.</p>
 */
public class SecretRealmFragmentInteraction extends SimpleInstantInteraction {

    /**
     * Lets item configs refer to this interaction; it declares no keys of its own, so all settings
     * come from the SimpleInstantInteraction base codec.
     */
    public static final BuilderCodec<SecretRealmFragmentInteraction> CODEC = BuilderCodec.builder(
                    SecretRealmFragmentInteraction.class, SecretRealmFragmentInteraction::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Opens a Secret Realm anchored to the chunk the user stands in.")
            .build();

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        // Every guard below ends the use silently, so a non-player or an entity missing a world or
        // transform opens nothing and keeps the fragment.
        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) return;

        World world = player.getWorld();
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (world == null || transform == null) return;

        // A disabled feature is reported before the realm, chunk and sect lookups run;
        // openFromFragment's own DISABLED result is still handled below.
        if (!SecretRealmManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.disabled"));
            return;
        }

        // Resolve the user's realm + chunk + sect, then try to open.
        CultivationRealm realm = CultivationAPI.getRealm(commandBuffer, ref);
        // A missing realm becomes -1, which is below every enum ordinal, so the manager always
        // receives an int rather than a null realm.
        int realmOrdinal = realm == null ? -1 : realm.ordinal();
        Vector3d pos = transform.getPosition();
        // Flooring before the int cast keeps negative positions correct. For example, z = -3.2
        // floors to -4, while a bare cast would give -3.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        // A player without a sect is passed an empty name rather than null.
        String sectName = sect != null ? sect.getName() : "";

        // Only the returned OpenResult drives what happens next; this method keeps no state of its
        // own between uses.
        SecretRealmManager.OpenResult result = SecretRealmManager.openFromFragment(
                playerRef.getUuid(), sectName, world.getName(), chunkX, chunkZ, realmOrdinal);
        switch (result) {
            case OPENED -> {
                // The fragment is spent only after a successful open, so every refusal leaves it
                // in the player's hand.
                consumeFragment(context);
                // The message shows the floored block coordinates the player stood on, not the
                // chunk indices that were passed to the manager.
                playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.fragmentOpened")
                        .param("blockX", String.valueOf((int) Math.floor(pos.x)))
                        .param("blockZ", String.valueOf((int) Math.floor(pos.z))));
            }
            // The required realm is looked up from the secret realm config at message time: its
            // minimum-entry value is turned into a CultivationRealm and then into that realm's
            // translated name.
            case REALM_TOO_LOW -> playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.fragmentTooLow")
                    .param("realm", Text.of(CultivationRealm.get(
                            Cultivation.getSecretRealmConfig().get().getMinEntryRealm()).getTranslationKey())));
            case FRAGMENT_DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.fragmentDisabled"));
            // Four distinct refusals share one claimed-area message, so the text alone does not
            // tell the player which check failed.
            case ALREADY_HERE, SECT_CLAIMED, WARDED, LIMIT_REACHED ->
                    playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.fragmentClaimed"));
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.disabled"));
        }
    }

    /** Consumes one fragment from the held item stack. */
    private static void consumeFragment(@Nonnull InteractionContext context) {
        ItemStack heldItem = context.getHeldItem();
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        // With no held stack or container there is nothing to remove, so the realm stays open
        // without the fragment being spent.
        if (heldItem == null || heldItemContainer == null) return;

        // Removes exactly one item from the held slot, which is narrowed to short because that is
        // the type the container method takes.
        ItemStackSlotTransaction transaction = heldItemContainer.removeItemStackFromSlot(
                (short) context.getHeldItemSlot(), heldItem, 1);
        // The post-removal slot is written back so the context's held item matches the inventory;
        // on failure, neither changes.
        if (transaction.succeeded()) {
            context.setHeldItem(transaction.getSlotAfter());
        }
    }
}
