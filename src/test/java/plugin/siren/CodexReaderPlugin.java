/*
 * Registers a /codex player command that walks CultivationAPI's Codex entries. For each entry
 * visible to the calling player, it sends the title, then renders the entry for that player and
 * sends each block's text, followed by the block's value when it has one. Tests read the Codex
 * through these chat messages.
 */
package plugin.siren;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;

/** A plugin of the tests' own, loaded from mods/CodexReader/manifest.json: {@code /codex} tells the player every Codex entry they may read. */
public class CodexReaderPlugin extends JavaPlugin {

    public CodexReaderPlugin(JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        registerCommand(new AbstractPlayerCommand("codex", "Reads the Cultivation Codex") {
            @Override
            protected void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world) {
                for (CodexEntry entry : CultivationAPI.getCodexEntries()) {
                    // Entries the player may not see are skipped whole, so neither their title nor
                    // their blocks are sent.
                    if (!entry.isVisibleTo(playerRef)) continue;
                    playerRef.sendMessage(entry.getTitle());
                    // Each entry is rendered with the caller's own store, ref and player, so its
                    // blocks can reflect that player's state.
                    for (CodexPage.Block block : entry.render(store, ref, playerRef).getBlocks()) {
                        playerRef.sendMessage(block.text());
                        // Blocks without a value send only their text; a null value is never sent.
                        if (block.value() != null) playerRef.sendMessage(block.value());
                    }
                }
            }
        });
    }
}
