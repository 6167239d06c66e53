package plugin.siren.Commands.Cultivation.Beast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Text;

/**
 * {@code feed} — feeds the held Qi-bearing item to the bonded beast, granting it
 * experience.
 *
 * <p>The whole held stack is consumed at once; its XP value is the per-item qi value
 * (see {@link #getQiValue}) times the stack size, scaled by the configured
 * beast XP per qi point.
 *
 * <p>A beast may not be fed while it is out on an expedition.
 */
public class BeastFeedCmd extends AbstractPlayerCommand {

    public BeastFeedCmd() {
        super("feed", "server.commands.cultivation.beast.feed.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The feature check runs before getOrCreate, so a disabled feature never reaches it.
        if (!BeastManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.disabled"));
            return;
        }

        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        if (!beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
            return;
        }
        // Feeding is rejected while the beast is out on an expedition.
        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
            return;
        }

        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        if (held == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.nothingHeld"));
            return;
        }

        String itemId = held.stack().getItemId();
        float qiPerItem = getQiValue(itemId);
        // Any value at or below zero counts as not food, including a core whose configured qi
        // value is zero or negative.
        if (qiPerItem <= 0f) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.notFood"));
            return;
        }

        // Feeding is refused once the beast is at its owner's cap; the item is not
        // consumed when refused.
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (BeastManager.isAtOwnerCap(beast, cultivation)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.atOwnerCap")
                    .param("beast", BeastManager.nameOf(beast)));
            return;
        }

        int quantity = held.stack().getQuantity();
        // XP scales linearly with stack size. For example, 3 spirit stones at 40 qi each give 120
        // qi points; with a configured 0.5 XP per point the beast gains 60 XP.
        float xp = qiPerItem * quantity * Cultivation.getBeastConfig().get().getBeastXpPerQiItemPoint();

        // The whole slot is cleared regardless of stack size, and only after every refusal check
        // has passed, so a rejected feed never costs the item. Removal comes before the XP grant.
        held.container().removeItemStackFromSlot(held.slot());
        BeastManager.addXp(store, ref, beast, xp, playerRef);

        // Rounding applies only to the displayed figure; addXp above received the unrounded float.
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.fed")
                .param("beast", BeastManager.nameOf(beast))
                .param("count", String.valueOf(quantity))
                .param("xp", String.valueOf(Math.round(xp))));
    }

    /** Qi worth of a single held item; {@code 0} means the item isn't edible qi food. */
    private static float getQiValue(String itemId) {
        // Any item id not listed falls to 0 and is rejected as not food; all four pills share the
        // same fixed worth.
        return switch (itemId) {
            case "Cultivation_SpiritStone" -> 40f;
            case "Cultivation_SpiritCore" ->
                    Cultivation.getSpiritCoreConfig().get().getSpiritCoreQiValue();
            case "Cultivation_ProfoundCore" ->
                    Cultivation.getSpiritCoreConfig().get().getProfoundCoreQiValue();
            case "Cultivation_DivineCore" ->
                    Cultivation.getSpiritCoreConfig().get().getDivineCoreQiValue();
            case "Cultivation_QiGatheringPill", "Cultivation_ClarityPill",
                 "Cultivation_TribulationWardPill", "Cultivation_ClearMindPill" -> 25f;
            default -> 0f;
        };
    }
}
