/*
 * Starts a timed evolution ritual that turns the player's spirit beast into its next species form.
 * It checks in order: BeastEvolutionManager's block reason, expedition absence, that a next form
 * exists, that both cultivation components are present, that no other ritual is running, enough
 * qi, and the pre-evolve event. Only then does it deduct the qi and record the start in
 * CultivationStateComponent, with the target role id and the success chance taken from the event.
 * The roll for success is not made here.
 */
package plugin.siren.Commands.Cultivation.Beast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.BeastEvents;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Beast.BeastEvolutionManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

public class BeastEvolveCmd extends AbstractPlayerCommand {

    public BeastEvolveCmd() {
        super("evolve", "server.commands.cultivation.beast.evolve.desc");
        requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        BeastSpecies species = BeastManager.getSpecies(beast);

        // A non-null result is a message key explaining why evolution is not possible now.
        String blocked = BeastEvolutionManager.getBlockReason(beast, species);
        if (blocked != null) {
            // Without a species there is no evolve realm to name, so the key is sent without
            // parameters. Otherwise the beast's name and the required realm's translated name are
            // filled in.
            playerRef.sendMessage(species == null
                    ? Text.of(blocked)
                    : Text.of(blocked)
                            .param("beast", BeastManager.nameOf(beast))
                            .param("realm", Text.of(CultivationRealm.get(species.getEvolveRealm()).getTranslationKey())));
            return;
        }

        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
            return;
        }

        BeastSpecies next = BeastEvolutionManager.getNextForm(species);
        if (next == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.finalForm")
                    .param("beast", BeastManager.nameOf(beast)));
            return;
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // A missing component is reported with the same "no beast" message as having none.
        if (cultivation == null || state == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
            return;
        }

        // Only one ritual of any kind runs at a time, so a breakthrough, advancement, refinement
        // or evolution already in progress blocks this. All of them share the refinement "already
        // ritualing" message.
        if (state.isBreakthroughAttempting() || state.isAdvancementAttempting() || state.isRefinementAttempting()
                || state.isBeastEvolutionAttempting()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.alreadyRitualing"));
            return;
        }

        float cost = BeastEvolutionManager.getQiCost(beast);
        // The comparison uses the exact float; rounding is only for display, so a cost of 149.6
        // against 149.7 qi passes, and a failing cost of 149.6 is shown as 150.
        if (cultivation.getQi() < cost) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.notEnoughQi")
                    .param("cost", String.valueOf(Math.round(cost))));
            return;
        }

        float chance = BeastEvolutionManager.getSuccessChance(beast);
        // Listeners receive the computed chance and may replace it. Everything after this reads
        // preEvent.successChance(), not the local value.
        BeastEvents.PreBeastEvolveEvent preEvent = new BeastEvents.PreBeastEvolveEvent(ref, playerRef, beast, species, next, chance);
        if (!BeastEvents.firePreBeastEvolve(preEvent)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.blocked"));
            return;
        }

        // Qi is spent only after the veto check, so a vetoed attempt costs nothing.
        cultivation.setQi(cultivation.getQi() - cost);
        state.startBeastEvolution(next.getRoleId(), preEvent.successChance());

        // The chance is shown as a rounded percentage: 0.355 gives 35.5, which rounds to 36.
        playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.begins")
                .param("beast", BeastManager.nameOf(beast))
                .param("target", Text.of(next.getTranslationKey()))
                .param("seconds", String.valueOf(Math.round(BeastEvolutionManager.getDurationSeconds())))
                .param("chance", String.valueOf(Math.round(preEvent.successChance() * 100.0f))));
    }
}
