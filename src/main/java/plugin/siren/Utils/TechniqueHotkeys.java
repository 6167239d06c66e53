package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.PlayerKeyPressEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.UI.CultivationNav;

/**
 * Turns a player's key presses into technique casts, menu-page opens and preset switches, as their
 * Keybinds page set them up: the bind slots of the active preset in their {@link TechniqueComponent},
 * the menu binds and the preset-switch combo in their {@link CultivationSettingsComponent}. A press
 * only counts with a modifier held (a bind whose modifier is NONE is off), while techniques and
 * their hotkeys are enabled; the Q, E and R keys only while the technique config allows them.
 * When two binds share a combo, the technique wins over the menu page, the menu page over the
 * preset switch.
 *
 * <p>Each player's binds are read once into a table; {@link #invalidateBinds} drops it after they
 * change, {@link #forget} when the player leaves.
 */
public final class TechniqueHotkeys {

    private record Combo(HotkeyModifier modifier, HotkeyKey key) {}

    private sealed interface Action permits Cast, OpenPage, SwitchPreset {}

    private record Cast(String techniqueId) implements Action {}

    private record OpenPage(String pageKey) implements Action {}

    private record SwitchPreset() implements Action {}

    private static final Map<UUID, Map<Combo, Action>> BINDS = new ConcurrentHashMap<>();

    private TechniqueHotkeys() {}

    /** The host's key-press event: acted on in the player's world. */
    public static void onKeyPress(@Nonnull PlayerKeyPressEvent event) {
        PlayerRef playerRef = event.getPlayerRef();
        if (playerRef == null || !playerRef.isValid()) return;
        HotkeyModifier modifier = HotkeyModifier.fromName(event.getModifier());
        HotkeyKey key = HotkeyKey.fromName(event.getKey(), null);
        if (key == null || modifier.isDisabled()) return;
        World world = playerRef.getWorld();
        if (world == null) return;
        world.execute(() -> {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref != null && ref.isValid()) press(ref.getStore(), ref, playerRef, modifier, key);
        });
    }

    /** Runs what the combo is bound to, if anything. */
    public static void press(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                             @Nonnull PlayerRef playerRef, @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        if (!TechniqueManager.isSystemEnabled() || !TechniqueManager.isHotkeysEnabled()) return;
        if (key.getTrigger() == HotkeyKey.Trigger.SIMPLE_KEY && !TechniqueManager.isSimpleKeyHotkeysEnabled()) return;

        Action action = BINDS.computeIfAbsent(playerRef.getUuid(), uuid -> readBinds(store, ref))
                .get(new Combo(modifier, key));
        switch (action) {
            case null -> { }
            case Cast cast -> {
                Technique technique = Technique.fromId(cast.techniqueId());
                if (technique != null) TechniqueManager.activate(store, ref, playerRef, technique);
            }
            case OpenPage open -> CultivationNav.open(store, ref, playerRef, open.pageKey());
            case SwitchPreset ignored -> {
                TechniqueComponent binds = TechniqueManager.getOrCreate(store, ref);
                String preset = binds.cyclePreset();
                invalidateBinds(playerRef.getUuid());
                playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.presetSwitched")
                        .param("preset", preset));
            }
        }
    }

    /** The combo of bind slot {@code index} of the active preset, e.g. "Alt + 6". */
    @Nonnull
    public static Message comboLabelFor(@Nonnull TechniqueComponent binds, int index) {
        return Text.of("server.customUI.cultivation.keybinds.combo")
                .param("modifier", Text.of(binds.getBindModifier(index).getTranslationKey()))
                .param("key", binds.getBindKey(index).getLabel());
    }

    /** Drops the player's bind table after their binds changed; the next press reads them again. */
    public static void invalidateBinds(@Nullable UUID player) {
        if (player != null) BINDS.remove(player);
    }

    /** Drops everything kept for a player who left. */
    public static void forget(@Nullable UUID player) {
        if (player != null) BINDS.remove(player);
    }

    @Nonnull
    private static Map<Combo, Action> readBinds(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        Map<Combo, Action> table = new HashMap<>();
        TechniqueComponent techniques = store.getComponent(ref, TechniqueComponent.getComponentType());
        if (techniques != null) {
            for (int index = 0; index < TechniqueComponent.BIND_COUNT; index++) {
                HotkeyModifier modifier = techniques.getBindModifier(index);
                String techniqueId = techniques.getBindTechnique(index);
                if (!modifier.isDisabled() && techniqueId != null) {
                    table.putIfAbsent(new Combo(modifier, techniques.getBindKey(index)), new Cast(techniqueId));
                }
            }
        }
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings != null) {
            for (int index = 0; index < CultivationSettingsComponent.MENU_BIND_COUNT; index++) {
                HotkeyModifier modifier = settings.getMenuBindModifier(index);
                String pageKey = settings.getMenuBindPage(index);
                if (!modifier.isDisabled() && pageKey != null) {
                    table.putIfAbsent(new Combo(modifier, settings.getMenuBindKey(index)), new OpenPage(pageKey));
                }
            }
            if (!settings.getPresetSwitchModifier().isDisabled()) {
                table.putIfAbsent(new Combo(settings.getPresetSwitchModifier(), settings.getPresetSwitchKey()),
                        new SwitchPreset());
            }
        }
        return table;
    }
}
