/*
 * Lists the caller's active meridian injuries with their strength and time left. For a spilling
 * cracked dantian it also shows how far current Qi sits above the ceiling. It stops early with a
 * message when the injury system is disabled or nothing is active, and ends with a cure hint only
 * when at least one injury was shown.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Text;

public class InjuriesCmd extends AbstractPlayerCommand {

    public InjuriesCmd() {
        super("injuries", "server.commands.cultivation.injuries.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        if (!MeridianInjuryManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.disabled"));
            return;
        }
        // May be null; the manager's helpers below receive it as is, and the spill check tests for
        // null explicitly.
        MeridianInjuryComponent component = MeridianInjuryManager.getIfPresent(store, ref);
        int shown = 0;
        // Walks every injury type in enum declaration order and prints one line per type the
        // manager reports present.
        for (MeridianInjury injury : MeridianInjury.values()) {
            if (!MeridianInjuryManager.has(component, injury)) {
                continue;
            }
            shown++;
            float magnitude = MeridianInjuryManager.magnitudeOf(component, injury);
            float remainingSeconds = MeridianInjuryManager.remainingSecondsOf(component, injury);
            // Magnitude is a fraction shown as a percent, 0.35 becoming 35; minutes round with a
            // one-minute floor, so 90 s shows 2 and 10 s shows 1.
            playerRef.sendMessage(Text.of("server.cultivation.meridian.command.line")
                    .param("injury", Text.of(injury.getNameKey()))
                    .param("percent", Math.round(magnitude * 100f))
                    .param("minutes", String.valueOf(Math.max(1, Math.round(remainingSeconds / 60f)))));
        }
        if (shown == 0) {
            playerRef.sendMessage(Text.of("server.cultivation.meridian.command.none"));
            return;
        }
        // The spill line needs a component, its spilling flag and a cracked dantian; a missing
        // cultivation component silently skips it.
        if (component != null && component.isSpilling()
                && MeridianInjuryManager.has(component, MeridianInjury.CRACKED_DANTIAN)) {
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            if (cultivation != null) {
                float ceiling = MeridianInjuryManager.getQiCeiling(store, ref, cultivation);
                // Excess is clamped at zero, so Qi below the ceiling reports 0, and Qi 1250.7 over
                // a ceiling of 1000 reports 250 after the int cast.
                float excess = Math.max(0f, CultivationManager.getQi(store, ref, cultivation) - ceiling);
                // The rate uses one decimal under Locale.ROOT, so the separator is a dot whatever
                // the server locale, e.g. 3 prints as 3.0.
                playerRef.sendMessage(Text.of("server.cultivation.meridian.command.spilling")
                        .param("ceiling", (int) ceiling)
                        .param("excess", (int) excess)
                        .param("rate", String.format(Locale.ROOT, "%.1f", component.getSpillRatePerSecond())));
            }
        }
        playerRef.sendMessage(Text.of("server.cultivation.meridian.command.cureHint"));
    }
}
