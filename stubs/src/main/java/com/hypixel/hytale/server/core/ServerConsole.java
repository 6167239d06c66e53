/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core;

import at.helpch.placeholderapi.PlaceholderAPI;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.protocol.packets.window.WindowType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.entity.entities.player.windows.WindowManager;
import com.hypixel.hytale.server.core.event.EventRegistry;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerKeyPressEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.shop.BarterShop;
import com.marriage.api.MarriageAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * The console's part of the host: each line is a chat command typed by the current player
 * ({@code /command args}) or a console verb ({@code :join NAME [op]}, {@code :as NAME},
 * {@code :leave NAME}, {@code :wait SECONDS}, {@code :quit}, and those acting for the current player:
 * {@code :click #Selector [value]}, {@code :close}, {@code :give ITEM [QTY]}, {@code :slot N},
 * {@code :use INTERACTION_ID [TARGET]}, {@code :hit TARGET AMOUNT}, {@code :respawn}, {@code :entities},
 * {@code :key MODIFIER KEY}, {@code :talk TARGET}, {@code :trade N}, {@code :spawn ROLE [X Y Z]}, {@code :tp X Y Z}, {@code :mount TARGET}, {@code :dismount}, {@code :map}, {@code :papi TEXT}, {@code :marry A B}, {@code :break X Y Z}, {@code :place BLOCK X Y Z}).
 * A TARGET is a player's name or {@code #N}, the network id of an entity (as {@code :entities} lists).
 * After each line the console waits until the worlds have run what the line queued, so output follows input.
 */
public class ServerConsole {
    private static final Map<String, PlayerRef> ONLINE = new ConcurrentHashMap<>();

    @Nullable
    private PlayerRef current;

    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            HytaleServer.print("> " + line);
            if (line.equals(":quit")) return;
            try {
                handle(line);
            } catch (RuntimeException e) {
                HytaleServer.print("[error] " + e);
            }
            settle();
        }
    }

    private void handle(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case ":join" -> current = join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
            case ":as" -> current = online(words[1]);
            case ":leave" -> {
                PlayerRef player = online(words[1]);
                leave(player);
                if (player == current) current = null;
            }
            case ":wait" -> sleep((long) (Double.parseDouble(words[1]) * 1000));
            case ":click" -> player().getPageManager().handleClick(line.substring(":click".length()).strip());
            case ":close" -> player().getPageManager().closeCustomPage();
            case ":give" -> onWorld(current, (ref, store) -> give(store, ref, words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1));
            case ":slot" -> onWorld(current, (ref, store) ->
                    store.getComponent(ref, InventoryComponent.Hotbar.getComponentType()).setActiveSlot(Integer.parseInt(words[1])));
            case ":use" -> onWorld(current, (ref, store) -> {
                Ref<EntityStore> target = words.length > 2 ? target(store, words[2]) : null;
                if (!Interactions.use(words[1], ref, target, store)) HytaleServer.print("[error] Unknown interaction " + words[1]);
            });
            case ":hit" -> onWorld(current, (ref, store) -> DamageSystems.executeDamage(target(store, words[1]), store,
                    new Damage(new Damage.EntitySource(ref), DamageCause.PHYSICAL, Float.parseFloat(words[2]))));
            case ":key" -> {
                player();
                EventRegistry.dispatch(new PlayerKeyPressEvent(current, words[1], words[2]));
            }
            case ":talk" -> onWorld(current, (ref, store) -> {
                if (!NPCPlugin.get().interact(target(store, words[1]), ref, store)) HytaleServer.print("[error] " + words[1] + " has nothing to say");
            });
            case ":trade" -> onWorld(current, (ref, store) -> BarterShop.trade(ref, store, Integer.parseInt(words[1])));
            case ":spawn" -> onWorld(current, (ref, store) -> {
                Vector3d at = words.length > 4
                        ? new Vector3d(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]))
                        : new Vector3d(store.getComponent(ref, TransformComponent.getComponentType()).getPosition());
                var spawned = NPCPlugin.get().spawnNPC(store, words[1], null, at, new Rotation3f());
                HytaleServer.print(spawned == null ? "[error] Unknown role " + words[1] : "[spawn] " + words[1] + " #" + spawned.first().getIndex());
            });
            case ":tp" -> onWorld(current, (ref, store) -> store.getComponent(ref, TransformComponent.getComponentType())
                    .teleportPosition(new Vector3d(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]))));
            case ":mount" -> onWorld(current, (ref, store) -> store.getComponent(ref, Player.getComponentType()).setMountEntityId(target(store, words[1]).getIndex()));
            case ":dismount" -> onWorld(current, (ref, store) -> store.getComponent(ref, Player.getComponentType()).setMountEntityId(-1));
            case ":map" -> onWorld(current, (ref, store) ->
                    store.getExternalData().getWorld().getWorldMapManager().collectMarkers(current).forEach(HytaleServer::print));
            case ":papi" -> HytaleServer.print("[papi] " + PlaceholderAPI.setPlaceholders(current, line.substring(":papi".length()).strip()));
            case ":papirel" -> HytaleServer.print("[papi] " + PlaceholderAPI.setRelationalPlaceholders(current, online(words[1]),
                    line.substring(line.indexOf(words[1], ":papirel".length()) + words[1].length()).strip()));
            case ":inventory" -> onWorld(current, (ref, store) -> {
                WindowManager windows = store.getComponent(ref, Player.getComponentType()).getWindowManager();
                Window open = windows.getWindows().stream().filter(window -> window.getType() == WindowType.PocketCrafting).findFirst().orElse(null);
                if (open == null) windows.openWindow(new Window(WindowType.PocketCrafting)); else windows.closeWindow(open);
            });
            case ":marry" -> MarriageAPI.marry(online(words[1]).getUuid(), online(words[2]).getUuid());
            case ":break", ":place" -> onWorld(current, (ref, store) -> {
                boolean breaking = words[0].equals(":break");
                int at = breaking ? 1 : 2;
                Vector3i block = new Vector3i(Integer.parseInt(words[at]), Integer.parseInt(words[at + 1]), Integer.parseInt(words[at + 2]));
                blockAction(ref, store, block, breaking ? null : words[1]);
            });
            case ":respawn" -> onWorld(current, (ref, store) -> {
                DeathSystems.respawn(ref, store);
                World world = store.getExternalData().getWorld();
                Transform spawn = world.getWorldConfig().getSpawnProvider().getSpawnPoint(world, current.getUuid());
                store.getComponent(ref, TransformComponent.getComponentType()).teleportPosition(spawn.getPosition());
            });
            case ":entities" -> onWorld(current, (ref, store) -> {
                for (Ref<EntityStore> entity : store.getEntities()) HytaleServer.print("[entity] #" + entity.getIndex() + " " + describe(store, entity));
            });
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("Unknown console line: " + line);
                if (current == null) throw new IllegalStateException("No player: :join one first");
                CommandManager.get().handle(current, line.substring(1));
            }
        }
    }

    @Nullable
    public PlayerRef getCurrent() {
        return current;
    }

    private Player player() {
        if (current == null || !current.isValid()) throw new IllegalStateException("No player: :join one first");
        return current.getReference().getStore().getComponent(current.getReference(), Player.getComponentType());
    }

    /** Runs an action for a player's entity on its world thread. */
    private static void onWorld(@Nullable PlayerRef playerRef, BiConsumer<Ref<EntityStore>, Store<EntityStore>> action) {
        if (playerRef == null || !playerRef.isValid()) throw new IllegalStateException("No player: :join one first");
        playerRef.getWorld().execute(() -> {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref != null) action.accept(ref, ref.getStore());
        });
    }

    /** A player's name, or #N for the entity with that network id. */
    private static Ref<EntityStore> target(Store<EntityStore> store, String name) {
        Ref<EntityStore> ref = name.startsWith("#")
                ? store.getExternalData().getRefFromNetworkId(Integer.parseInt(name.substring(1)))
                : online(name).getReference();
        if (ref == null) throw new IllegalArgumentException("No entity " + name);
        return ref;
    }

    private static String describe(Store<EntityStore> store, Ref<EntityStore> ref) {
        StringBuilder text = new StringBuilder();
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        if (player != null) text.append(player.getUsername()).append(' ');
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        if (npc != null) text.append(npc.getRoleName()).append(' ');
        for (ComponentType<EntityStore, ?> type : EntityStore.REGISTRY.getComponentTypes()) {
            if (store.getComponent(ref, type) != null) text.append(type.getId()).append(' ');
        }
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        EntityStatValue health = stats == null ? null : stats.get(DefaultEntityStatTypes.getHealth());
        if (health != null) text.append(String.format(Locale.ROOT, "Health=%.1f/%.1f", health.get(), health.getMax()));
        return text.toString().strip();
    }

    /** Breaks (blockType null) or places a block as the player, unless a system cancels the event. */
    private static void blockAction(Ref<EntityStore> ref, Store<EntityStore> store, Vector3i block, @Nullable String blockType) {
        WorldChunk chunk = store.getExternalData().getWorld().getChunkAsync(ChunkUtil.indexChunkFromBlock(block.x, block.z)).join();
        String current = chunk.getBlockTypeKey(block.x, block.y, block.z);
        if (blockType == null) {
            BreakBlockEvent event = new BreakBlockEvent(block, current == null ? "Empty" : current);
            store.invoke(ref, event);
            boolean broken = !event.isCancelled() && chunk.breakBlock(block.x, block.y, block.z);
            HytaleServer.print("[block] " + (broken ? "broke " + current : "kept " + current) + " at " + block.x + " " + block.y + " " + block.z);
        } else {
            PlaceBlockEvent event = new PlaceBlockEvent(block, new ItemStack(blockType, 1));
            store.invoke(ref, event);
            boolean placed = !event.isCancelled() && chunk.setBlock(block.x, block.y, block.z, blockType, 0);
            HytaleServer.print("[block] " + (placed ? "placed " : "did not place ") + blockType + " at " + block.x + " " + block.y + " " + block.z);
        }
    }

    private static void give(Store<EntityStore> store, Ref<EntityStore> ref, String itemId, int quantity) {
        if (Item.getAssetMap().getAsset(itemId) == null) {
            HytaleServer.print("[error] Unknown item " + itemId);
            return;
        }
        ItemStackTransaction added = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType()).getInventory()
                .addItemStack(new ItemStack(itemId, quantity));
        if (added.getRemainder() != null) {
            store.getComponent(ref, InventoryComponent.Storage.getComponentType()).getInventory().addItemStack(added.getRemainder());
        }
    }

    private static PlayerRef online(String name) {
        PlayerRef player = ONLINE.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** A player joins the default world with the components the server gives every player and their saved ones. */
    public static PlayerRef join(String name, boolean operator) {
        if (ONLINE.containsKey(name.toLowerCase(Locale.ROOT))) throw new IllegalStateException(name + " is online already");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        PlayerRef playerRef = new PlayerRef(uuid, name, operator);
        World world = Universe.get().getDefaultWorld();
        Player player = new Player(playerRef);
        Transform spawn = world.getWorldConfig().getSpawnProvider().getSpawnPoint(world, uuid);
        Holder<EntityStore> holder = PlayerSetup.newPlayerHolder(playerRef, player, spawn);
        loadSaved(uuid, holder);
        // The chunk the player stands in is loaded before they enter, as the server does.
        long spawnChunk = ChunkUtil.indexChunkFromBlock((int) Math.floor(spawn.getPosition().x), (int) Math.floor(spawn.getPosition().z));
        CompletableFuture.runAsync(() -> world.getChunkAsync(spawnChunk).join(), world).join();
        Universe.get().addPlayer(playerRef);
        ONLINE.put(name.toLowerCase(Locale.ROOT), playerRef);
        Ref<EntityStore> ref = world.addPlayer(playerRef, holder).join();
        HytaleServer.print("[server] " + name + " joined " + world.getName());
        EventRegistry.dispatch(new PlayerReadyEvent(player, ref));
        return playerRef;
    }

    /** A player leaves: listeners run, then their entity leaves the world and their data is saved. */
    public static void leave(PlayerRef playerRef) {
        EventRegistry.dispatch(new PlayerDisconnectEvent(playerRef));
        settle();
        World world = playerRef.getWorld();
        Holder<EntityStore> holder = world.removePlayer(playerRef).join();
        save(playerRef.getUuid(), holder);
        playerRef.setLocation(null, null);
        Universe.get().removePlayer(playerRef);
        ONLINE.remove(playerRef.getUsername().toLowerCase(Locale.ROOT));
        HytaleServer.print("[server] " + playerRef.getUsername() + " left");
    }

    /** Moves an entity to the world its teleport names, once the current pass of its world is over. */
    static void moveToWorld(Ref<EntityStore> ref, Teleport teleport) {
        World from = ref.getStore().getExternalData().getWorld();
        World to = teleport.getWorld();
        PlayerRef playerRef = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null) {
            from.removePlayer(playerRef).thenAccept(holder -> to.addPlayer(playerRef, holder));
        } else {
            from.execute(() -> {
                if (!ref.isValid()) return;
                Holder<EntityStore> holder = ref.getStore().takeEntity(ref, RemoveReason.UNLOAD);
                to.execute(() -> to.getEntityStore().getStore().addEntity(holder, AddReason.LOAD));
            });
        }
    }

    static void disconnectAll() {
        for (PlayerRef player : ONLINE.values()) leave(player);
    }

    /** Waits until every world has run the tasks queued so far (and those they queue), and no player is between worlds. */
    public static void settle() {
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            for (int round = 0; round < 3; round++) {
                for (World world : Universe.get().getWorlds().values()) {
                    CompletableFuture.runAsync(() -> {}, world).join();
                }
            }
        } while (ONLINE.values().stream().anyMatch(player -> !player.isValid()) && System.currentTimeMillis() < deadline);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Path playerFile(UUID uuid) {
        return Path.of("universe", "players", uuid + ".json");
    }

    /** Puts back the saved components (those registered with a codec) of a returning player. */
    private static void loadSaved(UUID uuid, Holder<EntityStore> holder) {
        Path file = playerFile(uuid);
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : saved.entrySet()) {
                ComponentType<EntityStore, ?> type = EntityStore.REGISTRY.getComponentType(entry.getKey());
                if (type != null && type.getCodec() != null) putDecoded(holder, type, entry.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T extends Component<EntityStore>> void putDecoded(Holder<EntityStore> holder, ComponentType<EntityStore, T> type, JsonElement json) {
        holder.putComponent(type, type.getCodec().decode(json));
    }

    private static void save(UUID uuid, Holder<EntityStore> holder) {
        JsonObject saved = new JsonObject();
        for (ComponentType<EntityStore, ?> type : EntityStore.REGISTRY.getComponentTypes()) {
            JsonElement json = encode(holder, type);
            if (json != null) saved.add(type.getId(), json);
        }
        try {
            Files.createDirectories(playerFile(uuid).getParent());
            Files.writeString(playerFile(uuid), new GsonBuilder().setPrettyPrinting().create().toJson(saved));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nullable
    private static <T extends Component<EntityStore>> JsonElement encode(Holder<EntityStore> holder, ComponentType<EntityStore, T> type) {
        BuilderCodec<T> codec = type.getCodec();
        T component = holder.getComponent(type);
        return codec == null || component == null ? null : codec.encode(component);
    }
}
