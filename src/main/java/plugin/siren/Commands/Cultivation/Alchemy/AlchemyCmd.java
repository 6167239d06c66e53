/*
 * Serves the cauldron command and its refine and cancel sub-commands around two pieces of state:
 * the player's personal cauldron record and an alchemy ritual component on the player entity. The
 * bare command and refine both stop first when alchemy is disabled, while cancel looks only at the
 * ritual. Refine consumes herbs last, only after every other condition has passed. It then starts
 * the ritual with the cauldron's coordinates and the configured duration and Qi drain, and cancel
 * clears that same component.
 */
package plugin.siren.Commands.Cultivation.Alchemy;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AlchemyRitualComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Alchemy.AlchemyManager;
import plugin.siren.Utils.Alchemy.Cauldron;
import plugin.siren.Utils.Alchemy.CauldronManager;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation alchemy} — the Pill Cauldron. Bare, it reports the cauldron and any ritual;
 * {@code refine <effect>} consumes Herbs-Required-Per-Refine spirit herbs and seats the player
 * into a refining ritual at their cauldron (driven by {@code AlchemyRefiningSystem});
 * {@code cancel} stops the ritual without the failure roll, the herbs staying spent.
 */
public class AlchemyCmd extends AbstractPlayerCommand {

    public AlchemyCmd() {
        super("alchemy", "server.commands.cultivation.alchemy.desc");
        // Also answers to "cauldron"; refine and cancel are its only sub-commands.
        addAliases("cauldron");
        addSubCommand(new RefineCmd());
        addSubCommand(new CancelCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // When alchemy is off, nothing is reported at all, not even an active ritual.
        if (!AlchemyManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.disabled"));
            return;
        }
        // The cauldron and ritual reports are independent, so a missing cauldron still lets an
        // active ritual's progress be shown.
        Cauldron cauldron = CauldronManager.getPersonal(playerRef.getUuid());
        if (cauldron == null) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.noCauldron"));
        } else {
            // Coordinates are rounded to whole blocks for display; e.g. 12.5 shows as 13 and -3.5
            // as -3 under Math.round.
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.cauldronStatus")
                    .param("world", cauldron.getWorld())
                    .param("x", String.valueOf(Math.round(cauldron.getX())))
                    .param("y", String.valueOf(Math.round(cauldron.getY())))
                    .param("z", String.valueOf(Math.round(cauldron.getZ()))));
        }
        AlchemyRitualComponent ritual = store.getComponent(ref, AlchemyRitualComponent.getComponentType());
        if (ritual != null && ritual.isActive()) {
            // A non-positive target duration shows 0 instead of dividing by zero, and progress is
            // capped at 100; e.g. 45 of 60 seconds gives round(0.75 * 100) = 75, and 90 of 60 is
            // clamped to 100.
            int percent = ritual.getTargetDurationSeconds() <= 0f ? 0
                    : Math.round(Math.min(1f, ritual.getProgressSeconds() / ritual.getTargetDurationSeconds()) * 100f);
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.ritualStatus")
                    .param("effect", ritual.getPillEffect())
                    .param("percent", String.valueOf(percent)));
        }
    }

    private static final class RefineCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> effectArg = withRequiredArg("effect",
                "server.commands.cultivation.alchemy.refine.arg.effect.desc", ArgTypes.STRING);

        private RefineCmd() {
            super("refine", "server.commands.cultivation.alchemy.refine.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The same disabled check as the bare command, repeated because sub-commands run their
            // own execute.
            if (!AlchemyManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.disabled"));
                return;
            }
            // Surrounding spaces and letter case are dropped, so the lookup below only sees
            // trimmed lower-case text.
            String effect = effectArg.get(commandContext).trim().toLowerCase(Locale.ROOT);
            // An effect is accepted only when it maps to a pill item id; otherwise the message
            // lists every known effect joined by commas.
            if (AlchemyManager.pillItemIdForEffect(effect) == null) {
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.unknownEffect")
                        .param("effects", String.join(", ", AlchemyManager.PILL_EFFECTS)));
                return;
            }
            // Only the player's personal cauldron is used.
            Cauldron cauldron = CauldronManager.getPersonal(playerRef.getUuid());
            if (cauldron == null) {
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.noCauldron"));
                return;
            }
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            // Lacking cultivation or transform data, the command stops silently.
            if (cultivation == null || transform == null) return;
            // Unlike the status and cancel paths, this lookup is not null-checked; the component
            // is ensured so a ritual can be started on it.
            AlchemyRitualComponent ritual = store.ensureAndGetComponent(ref, AlchemyRitualComponent.getComponentType());
            // Only one ritual at a time: an active one is refused before any herbs are taken.
            if (ritual.isActive()) {
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.alreadyRefining"));
                return;
            }
            AlchemyConfig config = Cultivation.getAlchemyConfig().get();
            Vector3d pos = transform.getPosition();
            // The world name is passed along with the position, so the cauldron's world is part of
            // the distance test against the configured radius.
            if (!cauldron.isWithin(world.getName(), pos.x, pos.y, pos.z, config.getCauldronInteractionRadiusBlocks())) {
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.notNearCauldron"));
                return;
            }
            // The Qi threshold shown is truncated to an int; e.g. a minimum of 12.9 is shown as
            // 12.
            if (cultivation.getQi() < config.getRefineMinimumQiToStart()) {
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.notEnoughQi")
                        .param("cost", String.valueOf((int) config.getRefineMinimumQiToStart())));
                return;
            }
            int required = config.getHerbsRequiredPerRefine();
            // This is the step that spends herbs; a null result is reported as not enough herbs,
            // with the required count.
            AlchemyManager.HerbConsumeResult herbs = AlchemyManager.consumeHerbs(store, ref, required, effect);
            if (herbs == null) {
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.notEnoughHerbs")
                        .param("required", String.valueOf(required)));
                return;
            }
            // The ritual is anchored at the cauldron's coordinates, not the player's. It carries
            // the average quality and the count of the herbs actually consumed.
            ritual.start(cauldron.getWorld(), cauldron.getX(), cauldron.getY(), cauldron.getZ(), effect,
                    herbs.getQualityAvg(), herbs.getCount(), config.getRefineDurationSeconds(),
                    config.getRefineQiDrainPerSecond());
            // The duration is shown truncated to whole seconds.
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.refineBegins")
                    .param("seconds", String.valueOf((int) config.getRefineDurationSeconds())));
        }
    }

    private static final class CancelCmd extends AbstractPlayerCommand {
        private CancelCmd() {
            super("cancel", "server.commands.cultivation.alchemy.cancel.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            AlchemyRitualComponent ritual = store.getComponent(ref, AlchemyRitualComponent.getComponentType());
            // A missing component and an inactive one get the same not-refining message.
            if (ritual == null || !ritual.isActive()) {
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.notRefining"));
                return;
            }
            // The component is cleared in place rather than removed, so a later refine finds it
            // again through the ensure lookup.
            ritual.clear();
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.cancelled"));
        }
    }
}
