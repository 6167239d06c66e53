/*
 * Runs a player command whose root reports forge status, while its combine and cancel sub-commands
 * start or stop a forging ritual kept in the player's ForgingRitualComponent. Status shows the
 * personal anchor's rounded coordinates and, only when a ritual is active, its progress percent.
 * The combine path runs start, a chain of guards that each exit with a message: forging enabled,
 * forgeable held item, tier cap, anchor present, no active ritual, distance to anchor, Qi, and the
 * pre-forge event. Only then does it consume materials, remove one held item and start the ritual.
 * The cancel path tries to place the stored item back and clears the ritual either way.
 */
package plugin.siren.Commands.Cultivation.Forging;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.ForgingEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.ForgingRitualComponent;
import plugin.siren.Utils.Config.ForgingConfig;
import plugin.siren.Utils.Forging.ForgeAnchor;
import plugin.siren.Utils.Forging.ForgeAnchorManager;
import plugin.siren.Utils.Forging.ForgingManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Text;

/**
 * {@code /forge} — reports the player's forge anchor and ritual status.
 * {@code /forge combine} starts a forging ritual on a forgeable item at the
 * player's personal forge anchor, consuming Qi-gated materials and the item
 * itself; {@code /forge cancel} stops an active ritual and tries to return
 * the item.
 */
public class ForgeCmd extends AbstractPlayerCommand {

    /**
     * Registers the smith alias and both sub-commands; each sub-command sets the same permission
     * node and groups itself.
     */
    public ForgeCmd() {
        super("forge", "server.commands.cultivation.forge.desc");
        addAliases(
            "smith"
        );
        addSubCommand(new ForgeCmd.CombineCmd());
        addSubCommand(new ForgeCmd.CancelCmd());
        requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(
        @Nonnull CommandContext commandContext,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef,
        @Nonnull World world
    ) {
        // The bare root command only reads state and sends messages; it never starts, stops or
        // changes a ritual.
        sendStatus(store, ref, playerRef);
    }

    /** Reports the player's forge anchor + ritual state. */
    private static void sendStatus(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef) {
        if (!ForgingManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.disabled"));
            return;
        }
        // A missing anchor only changes the first message; the ritual report below still runs.
        ForgeAnchor anchor = ForgeAnchorManager.getPersonal(playerRef.getUuid());
        if (anchor == null) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.noAnchor"));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.anchorStatus")
                .param("world", anchor.getWorld())
                .param("x", String.valueOf(Math.round(anchor.getX())))
                .param("y", String.valueOf(Math.round(anchor.getY())))
                .param("z", String.valueOf(Math.round(anchor.getZ()))));
        }
        ForgingRitualComponent ritual = store.getComponent(ref, ForgingRitualComponent.getComponentType());
        if (ritual != null && ritual.isActive()) {
            // Progress is capped at 100 and shown as a whole percent, e.g. 15 of 60 seconds gives
            // round(0.25 * 100) = 25. A target of zero or less gives 0 rather than dividing by it.
            int pct = ritual.getTargetDurationSeconds() <= 0f
                ? 0
                : Math.round(Math.min(1f, ritual.getProgressSeconds() / ritual.getTargetDurationSeconds()) * 100f);
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.ritualStatus")
                .param("percent", String.valueOf(pct)));
        }
    }

    private static final class CancelCmd extends AbstractPlayerCommand {
        private CancelCmd() {
            super("cancel", "server.commands.cultivation.forge.cancel.desc");
            requirePermission("cultivation");
            setPermissionGroups(new String[]{"hytale:None"});
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            ForgingRitualComponent ritual = store.getComponent(ref, ForgingRitualComponent.getComponentType());
            if (ritual == null || !ritual.isActive()) {
                playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.notForging"));
                return;
            }
            ItemStack item = ritual.getTargetItem();
            // The && short-circuits, so a null target item skips placement and counts as not
            // returned.
            boolean returned = item != null && ForgingManager.placeItem(store, ref, item);
            // The ritual is cleared whether or not the item was placed. An item that found no room
            // is then held by neither, and the player is told it was lost.
            ritual.clear();
            if (returned) {
                playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.cancelled"));
            } else {
                playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.itemLostNoRoom"));
            }
        }
    }

    private static void start(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!ForgingManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.disabled"));
            return;
        }
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        // A null location means no held item was found, and is reported the same way as an item
        // that cannot be forged.
        if (held == null || !ForgingManager.isForgeable(held.stack().getItemId())) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.notForgeableItem"));
            return;
        }

        ForgingConfig cfg = Cultivation.getForgingConfig().get();

        int targetTier = ForgingManager.getTargetTier(held.stack());
        // A target tier equal to the configured maximum is still allowed; only higher tiers are
        // refused, and the message names the cap's numeral.
        if (targetTier > cfg.getForgeMaxTier()) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.maxTier")
                .param("tier", RefinementManager.getTierNumeral(cfg.getForgeMaxTier())));
            return;
        }

        ForgeAnchor anchor = ForgeAnchorManager.getPersonal(playerRef.getUuid());
        if (anchor == null) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.noAnchor"));
            return;
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        ForgingRitualComponent ritual = store.getComponent(ref, ForgingRitualComponent.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // A missing cultivation or transform component ends the command without any message.
        if (cultivation == null || transform == null) {
            return;
        }
        // The ritual component is attached on first use. It stays on the entity even if a later
        // check below refuses to start.
        if (ritual == null) {
            ritual = new ForgingRitualComponent();
            store.putComponent(ref, ForgingRitualComponent.getComponentType(), ritual);
        }
        if (ritual.isActive()) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.alreadyForging"));
            return;
        }

        Vector3d pos = transform.getPosition();
        // The check uses the player's current world name and position against the anchor, within
        // the configured interaction radius.
        if (!anchor.isWithin(world.getName(), pos.x, pos.y, pos.z, cfg.getForgeAnchorInteractionRadiusBlocks())) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.notNearAnchor"));
            return;
        }

        float minQi = cfg.getForgeMinimumQiToStart();
        if (cultivation.getQi() < minQi) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.notEnoughQi")
                .param("cost", String.valueOf((int) minQi)));
            return;
        }

        String originalItemId = held.stack().getItemId();
        ForgingEvents.PreForgeEvent preEvent =
            new ForgingEvents.PreForgeEvent(ref, playerRef, originalItemId, targetTier);
        // Listeners can veto the forge here. The return is silent, and it happens before anything
        // is consumed or removed.
        if (!ForgingEvents.firePreForge(preEvent)) {
            return;
        }

        String materialItem = ForgingManager.materialBandFor(targetTier);
        int requiredMaterials = cfg.getForgeMaterialsRequiredForTier(targetTier);
        // A negative result means the materials fell short of the tier's requirement; this is
        // checked before the held item is taken.
        int consumed = ForgingManager.consumeMaterials(store, ref, materialItem, requiredMaterials);
        if (consumed < 0) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.notEnoughMaterials")
                .param("required", String.valueOf(requiredMaterials)));
            return;
        }

        // Exactly one unit is taken from the slot recorded by locateHeldItem, matched against the
        // stack seen earlier.
        ItemStackSlotTransaction removed = held.container().removeItemStackFromSlot(held.slot(), held.stack(), 1);
        if (!removed.succeeded()) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.itemVanished"));
            return;
        }

        // The ritual is pinned to the anchor's world and coordinates rather than the player's
        // position. It records the held stack, the tier, the actual count consumed, and the
        // configured duration and Qi drain rate.
        ritual.start(
            anchor.getWorld(),
            anchor.getX(), anchor.getY(), anchor.getZ(),
            held.stack(),
            targetTier,
            consumed,
            cfg.getForgeRitualDurationSeconds(),
            cfg.getForgeQiDrainPerSecond()
        );

        // The seconds shown are the configured duration truncated to int.
        playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.forgeBegins")
            .param("tier", RefinementManager.getTierNumeral(targetTier))
            .param("seconds", String.valueOf((int) cfg.getForgeRitualDurationSeconds())));
    }

    /** The literal {@code /forge combine} sub-command — starts the ritual. */
    private static final class CombineCmd extends AbstractPlayerCommand {
        private CombineCmd() {
            super("combine", "server.commands.cultivation.forge.combine.desc");
            requirePermission("cultivation");
            setPermissionGroups(new String[]{"hytale:None"});
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // All of combine's checks and side effects live in the shared start method.
            start(store, ref, playerRef, world);
        }
    }
}
