/*
 * Implements the abode herb-field player command. The parent command prints the plot's status, and
 * nested commands plant (with or without a variety name), list varieties, and harvest into the
 * player's inventory. Every action goes through static FieldsManager calls keyed by the player's
 * UUID. Status and harvest both check whether fields are enabled before anything else. Harvest
 * takes herbs out of the field first and stamps their quality through AlchemyManager. It then
 * tries the Hotbar and then Storage, and hands any count that found no slot back to the field
 * through returnHerbs.
 */
package plugin.siren.Commands.Cultivation.Abode;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Alchemy.AlchemyManager;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Fields.FieldPlot;
import plugin.siren.Utils.Fields.FieldsManager;
import plugin.siren.Utils.Fields.HerbVariety;
import plugin.siren.Utils.Text;

/**
 * {@code /abode field} — the herb field of the player's abode. The sub-commands plant, harvest
 * and list varieties; with no sub-command it prints the plot's state.
 */
public class AbodeFieldCmd extends AbstractPlayerCommand {

    /**
     * Registers the three sub-commands under "field" with the alias "fields". Each nested command
     * sets the same permission node and group on itself as well.
     */
    public AbodeFieldCmd() {
        super("field", "server.commands.cultivation.abode.field.desc");
        addAliases("fields");
        addSubCommand(new PlantCmd());
        addSubCommand(new HarvestCmd());
        addSubCommand(new VarietiesCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // Running the bare command does nothing but report status.
        sendStatus(playerRef);
    }

    /**
     * Order matters here: the disabled check, then the sweep, then the plot lookup. A player with
     * no plot gets only the noPlot message. A player with a plot gets two messages, one for the
     * banked pool and one for variety and resonance.
     */
    private static void sendStatus(@Nonnull PlayerRef playerRef) {
        if (!FieldsManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.disabled"));
            return;
        }
        // Fold elapsed time in first so the banked count reflects everything produced so far.
        FieldsManager.sweep(System.currentTimeMillis());
        FieldPlot plot = FieldsManager.getPersonal(playerRef.getUuid());
        if (plot == null) {
            playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.noPlot"));
            return;
        }
        // The dwelling can be missing even when a plot exists; quality and rate then show as 0
        // rather than failing.
        Dwelling home = DwellingManager.getPersonal(playerRef.getUuid());
        // Ready is the whole herbs available in the bank; a banked progress of 3.75 shows as
        // banked "3.75" and ready "3".
        int ready = (int) Math.floor(plot.getBankedProgress());
        float quality = home == null ? 0f : FieldsManager.computeHerbQuality(home);
        float rate = home == null ? 0f : FieldsManager.getRatePerHour(home);
        // Quality is shown as a rounded percentage, so 0.834 becomes "83"; the pool cap is
        // truncated to an int.
        playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.status")
                .param("banked", String.format("%.2f", plot.getBankedProgress()))
                .param("cap", String.valueOf((int) FieldsManager.getPoolCap()))
                .param("ready", String.valueOf(ready))
                .param("rate", String.format("%.2f", rate))
                .param("quality", String.valueOf(Math.round(quality * 100f))));

        // The plot stores only a variety identifier, which forPlot turns into a HerbVariety. The
        // resonance state is computed against a fresh timestamp, separate from the one passed to
        // sweep.
        HerbVariety variety = HerbVariety.forPlot(plot.getVariety());
        FieldsManager.ResonanceState resonance = FieldsManager.resonanceStateOf(
                plot, System.currentTimeMillis());
        // A variety with no element shows the "none" translation instead of an element key.
        Message element = variety.getElement() == null
                ? Text.of("server.cultivation.fields.variety.element.none")
                : Text.of(variety.getElement().getTranslationKey());
        // A switch expression over the enum without a default branch must cover every constant, so
        // adding a ResonanceState value requires a case here.
        Message resonanceMessage = switch (resonance) {
            case RESONANT -> Text.of("server.cultivation.fields.resonance.resonant");
            case AMBIENT -> Text.of("server.cultivation.fields.resonance.ambient");
            case STILL -> Text.of("server.cultivation.fields.resonance.still");
        };
        playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.statusVariety")
                .param("variety", Text.of(variety.getNameKey()))
                .param("element", element)
                .param("resonance", resonanceMessage));
    }

    /**
     * Plain "plant" calls the one-argument FieldsManager.plant. The registered usage variant
     * accepts a variety name and calls the two-argument overload. Both paths share report for
     * their feedback.
     */
    private static final class PlantCmd extends AbstractPlayerCommand {
        private PlantCmd() {
            super("plant", "server.commands.cultivation.abode.field.plant.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
            addUsageVariant(new PlantVarietyCmd());
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            report(playerRef, FieldsManager.plant(playerRef.getUuid()));
        }

        /**
         * As a usage variant it takes no name of its own (its constructor passes only a
         * description), so it is reached as "plant <variety>". It still declares its own
         * permission.
         */
        private static final class PlantVarietyCmd extends AbstractPlayerCommand {
            private final RequiredArg<String> varietyArg = withRequiredArg("variety",
                    "server.commands.cultivation.abode.field.plant.arg.variety.desc", ArgTypes.STRING);

            private PlantVarietyCmd() {
                super("server.commands.cultivation.abode.field.plant.desc");
                requirePermission("cultivation");
                setPermissionGroups("hytale:None");
            }

            @Override
            protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                                   @Nonnull World world) {
                // The variety string is passed through unchecked; an unrecognised name comes back
                // as UNKNOWN_VARIETY.
                report(playerRef, FieldsManager.plant(playerRef.getUuid(), varietyArg.get(commandContext)));
            }
        }

        /**
         * Maps each plant outcome to one message. Any Result constant not listed, such as one used
         * only by other FieldsManager calls, falls to the empty default and sends nothing.
         */
        private static void report(@Nonnull PlayerRef playerRef, @Nonnull FieldsManager.Result result) {
            switch (result) {
                case PLANTED -> playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.planted"));
                case ALREADY_PLANTED -> playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.alreadyPlanted"));
                case NO_ABODE -> playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.noAbode"));
                case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.disabled"));
                case UNKNOWN_VARIETY -> playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.unknownVariety"));
                default -> {}
            }
        }
    }

    /**
     * Sends a header and then one line per variety from HerbVariety.all(), with name, element (or
     * "none") and effect translation keys.
     */
    private static final class VarietiesCmd extends AbstractPlayerCommand {
        private VarietiesCmd() {
            super("varieties", "server.commands.cultivation.abode.field.varieties.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.varietiesHeader"));
            for (HerbVariety variety : HerbVariety.all()) {
                Message element = variety.getElement() == null
                        ? Text.of("server.cultivation.fields.variety.element.none")
                        : Text.of(variety.getElement().getTranslationKey());
                playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.varietyEntry")
                        .param("name", Text.of(variety.getNameKey()))
                        .param("element", element)
                        .param("effect", Text.of(variety.getEffectTranslationKey())));
            }
        }
    }

    /**
     * Answers to "harvest" or "collect". The herbs are withdrawn from the field before the
     * inventory is inspected, so any that cannot be placed must be explicitly handed back.
     */
    private static final class HarvestCmd extends AbstractPlayerCommand {
        private HarvestCmd() {
            super("harvest", "server.commands.cultivation.abode.field.harvest.desc");
            addAliases("collect");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            if (!FieldsManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.disabled"));
                return;
            }
            // A null result means the field had nothing ready, for example when less than one
            // whole herb is banked.
            FieldsManager.HarvestResult result = FieldsManager.harvest(playerRef.getUuid());
            if (result == null) {
                playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.nothingToHarvest"));
                return;
            }

            // Stamp the harvest's quality onto the herb stack.
            ItemStack herbs = new ItemStack(result.itemId(), result.count());
            // The stamping call returns a stack that replaces the local one; the unstamped stack
            // is not used after this.
            herbs = AlchemyManager.stampHerbQuality(herbs, result.quality());

            // Add to the Hotbar first; spill into Storage only if the Hotbar could not fit the whole stack.
            InventoryComponent.Hotbar hotbar =
                    store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
            // Without a Hotbar component, the whole harvested count goes back to the field and the
            // player gets no message.
            if (hotbar == null) {
                FieldsManager.returnHerbs(playerRef.getUuid(), result.count());
                return;
            }
            // A non-null remainder means the Hotbar took only part of the stack, or none of it.
            ItemStackTransaction hotbarTransaction = hotbar.getInventory().addItemStack(herbs);
            if (hotbarTransaction.getRemainder() != null) {
                InventoryComponent.Storage storage =
                        store.getComponent(ref, InventoryComponent.Storage.getComponentType());
                // The spill attempt adds only what the Hotbar left over, not the full stack.
                ItemStackTransaction spill = storage == null ? null
                        : storage.getInventory().addItemStack(hotbarTransaction.getRemainder());
                // If Storage is absent, the Hotbar remainder is returned to the field; otherwise
                // Storage's remainder is. For example, with 10 herbs, the Hotbar takes 6 and
                // Storage takes 3, so 1 is returned. The player then sees harvestedNoRoom instead
                // of the count message.
                if (storage == null || spill.getRemainder() != null) {
                    // Both inventories are full: what did not fit stays in the field; tell the player.
                    FieldsManager.returnHerbs(playerRef.getUuid(),
                            (storage == null ? hotbarTransaction.getRemainder() : spill.getRemainder()).getQuantity());
                    playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.harvestedNoRoom"));
                    return;
                }
            }
            // Reached only when every herb was placed, so the full result count and its quality
            // percentage are reported.
            playerRef.sendMessage(Text.of("server.cultivation.fields.playerMsg.harvested")
                    .param("count", String.valueOf(result.count()))
                    .param("quality", String.valueOf(Math.round(result.quality() * 100f))));
        }
    }
}
