/*
 * Gives each player a HUD panel, registered in their HUD manager under a fixed key, that shows the
 * boss's name, health bar and percentage, the stage and a minutes:seconds timer. `build` lays out
 * the panel and colours it with the player's palette. Each `update` call creates and registers the
 * panel the first time, then pushes all five values into it. `remove` takes the panel off the
 * player again.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Utils.Text;

/**
 * The dungeon run's HUD: the boss's health, the fight stage and the time left. Shown to each
 * party member inside the instance and taken away when the run ends.
 */
public class DungeonHud extends CustomUIHud {

    /**
     * `update` and `remove` look the panel up by this key, so a player has at most one dungeon
     * HUD.
     */
    public static final String KEY = "plugin.siren:dungeon_hud";

    private static final String DOCUMENT_PATH = "Hud/Cultivation/DungeonHud.ui";

    public DungeonHud(@Nonnull PlayerRef playerRef) {
        super(playerRef, KEY);
    }

    @Override
    protected void build(@Nonnull UICommandBuilder commandBuilder) {
        Ref<EntityStore> ref = getPlayerRef().getReference();
        // With no live entity reference the layout is still appended, only with a null palette.
        CultivationPalette palette = ref != null ? CultivationAPI.getPalette(ref.getStore(), ref) : null;
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
    }

    /** Shows the HUD when it is not shown yet, then writes the fight's state into it. */
    public static void update(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef, float healthFraction, int stage, long secondsLeft) {
        Player player = accessor.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        // The existing panel is reused, so repeated updates add no second HUD.
        CustomUIHud shown = player.getHudManager().getCustomHud(KEY);
        if (shown == null) {
            shown = new DungeonHud(playerRef);
            player.getHudManager().addCustomHud(playerRef, shown);
        }
        // Clamped to 0..1 so the bar and percentage stay in range, e.g. 1.3 shows as 100% and -0.2
        // as 0%.
        float fraction = Math.max(0f, Math.min(1f, healthFraction));
        UICommandBuilder commands = new UICommandBuilder();
        commands.set("#DungeonHud #BossName.TextSpans", Text.of("server.customUI.cultivation.dungeon.hud.boss"));
        commands.set("#DungeonHud #BossHealthBar.Value", fraction);
        commands.set("#DungeonHud #BossHealthLabel.TextSpans", Text.of("server.customUI.cultivation.dungeon.hud.health")
                .param("percent", Math.round(fraction * 100f)));
        commands.set("#DungeonHud #StageLabel.TextSpans", Text.of("server.customUI.cultivation.dungeon.hud.stage")
                .param("stage", stage));
        commands.set("#DungeonHud #TimerLabel.TextSpans", Text.of("server.customUI.cultivation.dungeon.hud.timer")
                .param("minutes", secondsLeft / 60L).param("seconds", String.format("%02d", secondsLeft % 60L)));
        shown.update(false, commands);
    }

    /** Takes the HUD away from the player, if shown. */
    public static void remove(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef) {
        Player player = accessor.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        // Removal is only asked for when a panel is registered under the key.
        if (player.getHudManager().getCustomHud(KEY) != null) {
            player.getHudManager().removeCustomHud(playerRef, KEY);
        }
    }
}
