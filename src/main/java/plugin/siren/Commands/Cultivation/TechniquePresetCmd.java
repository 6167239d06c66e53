/*
 * Every preset command fetches the player's TechniqueComponent through
 * TechniqueManager.getOrCreate before acting on it. Each subcommand changes that component and
 * then reports through the shared sendActive, which shows the active preset's name, the preset
 * count and the server maximum. A refused action sends its own message and skips the report, so
 * the report only ever follows a successful change or a bare query.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation technique preset} — names the active hotkey preset; {@code add <name>} makes a new
 * one (up to the server's cap), {@code remove} deletes the active one, {@code rename <name>} renames it.
 * The keybinds page and the preset-switch key choose among them.
 */
public class TechniquePresetCmd extends AbstractPlayerCommand {

    public TechniquePresetCmd() {
        super("preset", "server.commands.cultivation.technique.preset.desc");
        addSubCommand(new AddCmd());
        addSubCommand(new RemoveCmd());
        addSubCommand(new RenameCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Run bare, the command makes no change to the presets and only reports the active one.
        TechniqueComponent binds = TechniqueManager.getOrCreate(store, ref);
        sendActive(playerRef, binds);
    }

    /**
     * Shared by all four commands and always called after any change. After an add it names the
     * new preset; after a remove it names whichever preset the component now has active.
     */
    private static void sendActive(@Nonnull PlayerRef playerRef, @Nonnull TechniqueComponent binds) {
        playerRef.sendMessage(Text.of("server.cultivation.technique.preset.playerMsg.active")
                .param("name", binds.getActivePresetName())
                .param("count", binds.getPresetCount()).param("max", CultivationAPI.getMaxTechniquePresets()));
    }

    /**
     * Adds a named preset and switches to it. A negative index from addPreset is handled as a full
     * list, and the full message quotes the maximum from CultivationAPI.
     */
    private static final class AddCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> nameArg =
                withRequiredArg("name", "server.commands.cultivation.technique.preset.arg.name.desc", ArgTypes.STRING);

        private AddCmd() {
            super("add", "server.commands.cultivation.technique.preset.add.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            TechniqueComponent binds = TechniqueManager.getOrCreate(store, ref);
            int index = binds.addPreset(nameArg.get(commandContext));
            if (index < 0) {
                playerRef.sendMessage(Text.of("server.cultivation.technique.preset.playerMsg.full")
                        .param("max", CultivationAPI.getMaxTechniquePresets()));
                return;
            }
            // The switch happens only after a successful add, so a refused add leaves the previous
            // preset active.
            binds.setActivePreset(index);
            sendActive(playerRef, binds);
        }
    }

    /**
     * Deletes whichever preset is currently active. A false result from removePreset is reported
     * with the lastOne message, and no report follows it.
     */
    private static final class RemoveCmd extends AbstractPlayerCommand {
        private RemoveCmd() {
            super("remove", "server.commands.cultivation.technique.preset.remove.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            TechniqueComponent binds = TechniqueManager.getOrCreate(store, ref);
            // The active index is read just before removal, so the preset deleted is always the
            // active one.
            if (!binds.removePreset(binds.getActivePresetIndex())) {
                playerRef.sendMessage(Text.of("server.cultivation.technique.preset.playerMsg.lastOne"));
                return;
            }
            sendActive(playerRef, binds);
        }
    }

    /**
     * Renames the active preset in place. A false result from renameActivePreset is reported as a
     * bad name, and the active preset is not re-reported.
     */
    private static final class RenameCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> nameArg =
                withRequiredArg("name", "server.commands.cultivation.technique.preset.arg.name.desc", ArgTypes.STRING);

        private RenameCmd() {
            super("rename", "server.commands.cultivation.technique.preset.rename.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            TechniqueComponent binds = TechniqueManager.getOrCreate(store, ref);
            if (!binds.renameActivePreset(nameArg.get(commandContext))) {
                playerRef.sendMessage(Text.of("server.cultivation.technique.preset.playerMsg.badName"));
                return;
            }
            sendActive(playerRef, binds);
        }
    }
}
