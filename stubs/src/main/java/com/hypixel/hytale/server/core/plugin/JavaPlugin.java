/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.event.EventRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

/** A plugin loaded from a jar: the registries it adds its parts to, and its config files. */
public abstract class JavaPlugin extends PluginBase {
    private final EventRegistry eventRegistry = new EventRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        super(init);
    }

    public ComponentRegistry<EntityStore> getEntityStoreRegistry() {
        return EntityStore.REGISTRY;
    }

    public ComponentRegistry<ChunkStore> getChunkStoreRegistry() {
        return ChunkStore.REGISTRY;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public void registerCommand(AbstractCommand command) {
        CommandManager.get().register(command);
    }

    /** A config file {@code <name>.json} in the plugin's data folder, read now. */
    public <T> Config<T> withConfig(String name, BuilderCodec<T> codec) {
        Config<T> config = new Config<>(getDataDirectory().resolve(name + ".json"), codec);
        config.load();
        return config;
    }

    /** Runs the plugin's lifecycle steps (for the server). */
    public final void runSetup() {
        setup();
    }

    public final void runStart() {
        start();
    }

    public final void runShutdown() {
        shutdown();
    }
}
