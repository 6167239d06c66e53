/*
 * Toggles the spirit sense flag stored in a player's CultivationSettingsComponent and tells the
 * player what changed. Nothing is toggled when the server config disables spirit sense or the
 * player has no settings component. Turning sense off clears the stored reading and refreshes the
 * HUD. Turning it on asks SpiritSenseRange for the player's sense stage and, when that stage is
 * locked or not yet precise, names the realm and stage the config requires.
 */
package plugin.siren.Commands.Cultivation;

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
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.SpiritSenseStage;
import plugin.siren.Utils.Text;

/** {@code /cultivation sense} — toggles the player's spirit sense. */
public class SenseCmd extends AbstractPlayerCommand {

    public SenseCmd() {
        super("sense", "server.commands.cultivation.sense.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The server-wide switch is checked before any component is read or changed.
        SpiritVeinConfig cfg = Cultivation.getSpiritVeinConfig().get();
        if (!cfg.isSpiritSenseEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.serverDisabled"));
            return;
        }
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.noComponent"));
            return;
        }
        // The new value is the inverse of the stored one, and it is written before the stage
        // checks below, so it stays on even when the player's stage turns out to be locked.
        boolean now = !settings.isSenseEnabled();
        settings.setSenseEnabled(now);

        // Fetched once for both branches; it may be null.
        CultivationComponent comp = store.getComponent(ref, CultivationComponent.getComponentType());
        // Disabling drops any reading kept in CultivationStateComponent, and refreshHud runs only
        // when a CultivationComponent exists because it takes that component as an argument.
        if (!now) {
            CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
            if (state != null) state.clearSenseReading();
            if (comp != null) CultivationManager.refreshHud(store, ref, comp);
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.disabled"));
            return;
        }

        // Enabling: the player's sense stage decides whether a reading is available and how precise it is.
        SpiritSenseStage stage = comp == null
                ? SpiritSenseStage.LOCKED : SpiritSenseRange.stageOf(store, ref, comp, cfg);
        // A locked stage sends a message that turns the configured qualitative minimum realm and
        // stage into their translation keys.
        if (!stage.isUnlocked()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.locked")
                    .param("realm", Text.of(CultivationRealm.get(
                            cfg.getSpiritSenseQualitativeMinRealm()).getTranslationKey()))
                    .param("stage", Text.of(CultivationStage.get(
                            cfg.getSpiritSenseQualitativeMinStage()).getTranslationKey())));
            return;
        }
        // Reached only when the stage is unlocked.
        playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.enabled"));
        // An unlocked but imprecise stage adds a second line naming the configured precise minimum
        // realm and stage.
        if (!stage.isPrecise()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.notPrecise")
                    .param("realm", Text.of(CultivationRealm.get(
                            cfg.getSpiritSensePreciseMinRealm()).getTranslationKey()))
                    .param("stage", Text.of(CultivationStage.get(
                            cfg.getSpiritSensePreciseMinStage()).getTranslationKey())));
        }
    }
}
