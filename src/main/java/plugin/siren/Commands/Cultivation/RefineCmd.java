/*
 * Runs a chain of guard checks, each ending the command with its own message on failure. In order,
 * the feature must be enabled with both components present, the realm must reach the configured
 * unlock realm, the element must be known, an item must be held, the target tier must be within
 * the maximum, and no other ritual may be under way. Only after every check passes is the Qi cost
 * deducted and the refinement recorded on the state component. The begin message then reports the
 * tier numeral, the duration and the success chance.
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

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation refine <element>}: pays the Qi and starts the weapon-refinement ritual on the held
 * weapon; the meditation system runs it while the cultivator meditates.
 */
public class RefineCmd extends AbstractPlayerCommand {

    /**
     * Free string matched by DaoElement.fromName. Unknown names are reported with the talisman
     * unknownElement message.
     */
    private final RequiredArg<String> elementArg =
            withRequiredArg("element", "server.commands.cultivation.refine.arg.element.desc", ArgTypes.STRING);

    public RefineCmd() {
        super("refine", "server.commands.cultivation.refine.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The config is fetched once and used for every check and cost in this run.
        RefinementConfig config = Cultivation.getRefinementConfig().get();
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // A missing component is reported with the same disabled message as a disabled feature.
        if (!RefinementManager.isEnabled() || cultivation == null || state == null) {
            playerRef.sendMessage(Text.of("server.customUI.cultivation.codex.refinement.disabled"));
            return;
        }
        // If the configured unlock realm name matches no realm, unlock is null and the realm check
        // is skipped. Otherwise the comparison is by enum ordinal, so a realm declared earlier
        // counts as lower.
        CultivationRealm unlock = CultivationRealm.fromName(config.getRefinementUnlockRealm());
        if (unlock != null && cultivation.getRealm().ordinal() < unlock.ordinal()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.realmTooLow")
                    .param("realm", Text.of(unlock.getTranslationKey())));
            return;
        }
        DaoElement element = DaoElement.fromName(elementArg.get(commandContext));
        if (element == null) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.unknownElement"));
            return;
        }
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        if (held == null) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.noWeapon"));
            return;
        }
        // The target tier is derived from the held stack and the chosen element. Anything above
        // the configured maximum tier is refused before any cost is charged.
        int targetTier = RefinementManager.getTargetTier(held.stack(), element);
        if (targetTier > config.getRefinementMaxTier()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.maxTier"));
            return;
        }
        // All four ritual flags are checked, so a refinement never starts while a breakthrough, an
        // advancement, a beast evolution or another refinement is attempting.
        if (state.isBreakthroughAttempting() || state.isAdvancementAttempting() || state.isRefinementAttempting()
                || state.isBeastEvolutionAttempting()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.alreadyRitualing"));
            return;
        }
        // Cost scales linearly with tier: with a base cost of 50 and a target tier of 3, the
        // player needs at least 150 Qi.
        float cost = config.getRefinementBaseQiCost() * targetTier;
        if (cultivation.getQi() < cost) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.notEnoughQi")
                    .param("cost", String.valueOf(Math.round(cost))));
            return;
        }
        // The deduction and the start follow the last check with no further return, so Qi is
        // charged exactly when a refinement is started.
        cultivation.setQi(cultivation.getQi() - cost);
        state.startRefinement(element.name(), targetTier);
        // The success chance is scaled to a percentage and rounded, so a chance of 0.625 is shown
        // as 63.
        playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.begins")
                .param("tier", RefinementManager.getTierNumeral(targetTier))
                .param("seconds", String.valueOf(Math.round(RefinementManager.getDurationSeconds(targetTier))))
                .param("chance", String.valueOf(Math.round(RefinementManager.getSuccessChance(targetTier) * 100f))));
    }
}
