/*
 * Registers the player command "talisman" (aliases "talismans" and "fu") with list, inscribe and
 * cancel subcommands; the bare command reports mastery, personal desk and ritual progress. Both
 * inscribe forms funnel into the shared start method, which runs its checks in a fixed order
 * before consuming materials and starting the ritual. The per-entity TalismanInscribeComponent is
 * the state shared by status, cancel and start: start creates and activates it, cancel clears it,
 * and status reads its progress.
 */
package plugin.siren.Commands.Cultivation.Talisman;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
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
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.TalismanEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.TalismanInscribeComponent;
import plugin.siren.ECS.Components.TalismanMasteryComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TalismanConfig;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Talisman.TalismanDesk;
import plugin.siren.Utils.Talisman.TalismanDeskManager;
import plugin.siren.Utils.Talisman.TalismanManager;
import plugin.siren.Utils.Talisman.TalismanMasteryManager;
import plugin.siren.Utils.Text;

/**
 * Parent command: talisman.
 *
 * <p>Subcommands:
 * <ul>
 *     <li>{@code list} — every known talisman</li>
 *     <li>{@code inscribe <talisman> [element]} — start an inscription ritual</li>
 *     <li>{@code cancel} — abort an in-progress ritual</li>
 * </ul>
 *
 * <p>Running bare {@code talisman} shows the player's current
 * mastery, desk, and any in-progress ritual — a quick at-a-glance status.
 */
public class TalismanCmd extends AbstractPlayerCommand {

    /**
     * Every subcommand and usage variant in this file repeats the same "cultivation" permission
     * and "hytale:None" group settings.
     */
    public TalismanCmd() {
        super("talisman", "server.commands.cultivation.talisman.desc");
        addAliases("talismans", "fu");
        addSubCommand(new ListCmd());
        addSubCommand(new InscribeCmd());
        addSubCommand(new CancelCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(
        @Nonnull CommandContext ctx,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef,
        @Nonnull com.hypixel.hytale.server.core.universe.world.World world
    ) {
        sendStatus(store, ref, playerRef);
    }

    private static void sendStatus(
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef
    ) {
        // Checking the feature flag first means a disabled server returns before the getOrCreate
        // call below can touch the mastery component.
        if (!TalismanManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.disabled"));
            return;
        }
        TalismanMasteryComponent mastery = TalismanMasteryManager.getOrCreate(store, ref);
        // At max level the required-XP value is still computed but shown as "-"; the int casts
        // truncate, so 12.9 XP displays as 12.
        float required = TalismanMasteryManager.getXpRequiredForNext(mastery.getLevel());
        playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.masteryStatus")
            .param("level", String.valueOf(mastery.getLevel()))
            .param("xp", String.valueOf((int) mastery.getXp()))
            .param("required", mastery.isMaxLevel() ? "-" : String.valueOf((int) required)));

        // A null desk for the player's UUID means no personal desk is registered; the same lookup
        // gates start.
        TalismanDesk desk = TalismanDeskManager.getPersonal(playerRef.getUuid());
        if (desk == null) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.noDesk"));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.deskStatus")
                .param("world", desk.getWorld())
                .param("x", String.valueOf(Math.round(desk.getX())))
                .param("y", String.valueOf(Math.round(desk.getY())))
                .param("z", String.valueOf(Math.round(desk.getZ()))));
        }
        TalismanInscribeComponent ritual = store.getComponent(ref, TalismanInscribeComponent.getComponentType());
        if (ritual != null && ritual.isActive()) {
            // The zero-or-negative guard avoids dividing by a zero duration, and Math.min caps
            // overrun at 100 percent; for example 7.5 s of progress on a 30 s target gives 0.25
            // and shows 25.
            int percent = ritual.getTargetDurationSeconds() <= 0f
                ? 0
                : Math.round(Math.min(1f, ritual.getProgressSeconds() / ritual.getTargetDurationSeconds()) * 100f);
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.ritualStatus")
                .param("percent", String.valueOf(percent)));
        }
    }

    // ---- talisman list ----

    private static final class ListCmd extends AbstractPlayerCommand {
        private ListCmd() {
            super("list", "server.commands.cultivation.talisman.list.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
            @Nonnull CommandContext ctx,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
        ) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.listHeader"));
            // Ids without a translation key fall back to the raw id as the displayed name, so
            // every entry in TALISMAN_IDS is listed.
            for (String id : TalismanManager.TALISMAN_IDS) {
                String nameKey = TalismanManager.nameTranslationKey(id);
                playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.listEntry")
                    .param("id", id)
                    .param("name", nameKey == null ? Message.raw(id) : Text.of(nameKey)));
            }
        }
    }

    // ---- talisman inscribe <talisman> [element] ----

    private static final class InscribeCmd extends AbstractPlayerCommand {

        private final RequiredArg<String> talismanArg = withRequiredArg(
            "talisman",
            "server.commands.cultivation.talisman.inscribe.arg.talisman.desc",
            com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes.STRING
        );

        private InscribeCmd() {
            super("inscribe", "server.commands.cultivation.talisman.inscribe.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
            // The variant adds the two-argument form; the one-argument form passes a null element
            // so start falls back to the player's chosen element.
            addUsageVariant(new InscribeWithElementCmd());
        }

        @Override
        protected void execute(
            @Nonnull CommandContext ctx,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
        ) {
            start(store, ref, playerRef, world, talismanArg.get(ctx), null);
        }

        private static final class InscribeWithElementCmd extends AbstractPlayerCommand {

            /**
             * The variant declares its own talisman argument and reads only its own fields, never
             * the outer command's talismanArg.
             */
            private final RequiredArg<String> talismanArg = withRequiredArg(
                "talisman",
                "server.commands.cultivation.talisman.inscribe.arg.talisman.desc",
                com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes.STRING
            );
            private final RequiredArg<String> elementArg = withRequiredArg(
                "element",
                "server.commands.cultivation.talisman.inscribe.arg.element.desc",
                com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes.STRING
            );

            private InscribeWithElementCmd() {
                // Only a description is passed, with no command name, since this form is reached
                // through addUsageVariant on the inscribe command.
                super("server.commands.cultivation.talisman.inscribe.desc");
                requirePermission("cultivation");
                setPermissionGroups("hytale:None");
            }

            @Override
            protected void execute(
                @Nonnull CommandContext ctx,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull PlayerRef playerRef,
                @Nonnull World world
            ) {
                start(store, ref, playerRef, world, talismanArg.get(ctx), elementArg.get(ctx));
            }
        }
    }

    // ---- talisman cancel ----

    private static final class CancelCmd extends AbstractPlayerCommand {
        private CancelCmd() {
            super("cancel", "server.commands.cultivation.talisman.cancel.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
            @Nonnull CommandContext ctx,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
        ) {
            // A missing component and an inactive one get the same reply, so cancel is harmless
            // when nothing is running.
            TalismanInscribeComponent ritual = store.getComponent(ref, TalismanInscribeComponent.getComponentType());
            if (ritual == null || !ritual.isActive()) {
                playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.notInscribing"));
                return;
            }
            // clear() leaves the component attached to the entity, and start reuses an attached
            // component rather than adding a new one.
            ritual.clear();
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.cancelled"));
        }
    }

    // ---- Shared start logic ----

    private static void start(
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef,
        @Nonnull World world,
        @Nullable String talismanArg,
        @Nullable String elementArg
    ) {
        // Each rejection below sends its own message and returns before any state changes, except
        // the component creation further down.
        if (!TalismanManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.disabled"));
            return;
        }

        // Locale.ROOT keeps lowercasing independent of the server locale; a null argument becomes
        // an empty id and is then judged by isKnownTalisman like any other.
        String talismanId = talismanArg == null ? "" : talismanArg.toLowerCase(Locale.ROOT).trim();
        if (!TalismanManager.isKnownTalisman(talismanId)) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.unknownTalisman"));
            return;
        }

        DaoElement element;
        // With no element argument the player's chosen Dao element is used; an explicit name is
        // parsed with fromName, and a null from either path aborts with a different message.
        if (elementArg == null) {
            element = DaoManager.getOrCreate(store, ref).getChosenElement();
            if (element == null) {
                playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.noElementChosen"));
                return;
            }
        } else {
            element = DaoElement.fromName(elementArg);
            if (element == null) {
                playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.unknownElement"));
                return;
            }
        }

        // The desk check comes before any component lookup, so a player without a desk is told so
        // even if the other checks would also fail.
        TalismanDesk desk = TalismanDeskManager.getPersonal(playerRef.getUuid());
        if (desk == null) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.noDesk"));
            return;
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        TalismanInscribeComponent ritual = store.getComponent(ref, TalismanInscribeComponent.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // Missing cultivation or transform data ends the command silently, with no message to the
        // player.
        if (cultivation == null || transform == null) {
            return;
        }
        // The component is attached before the active and remaining checks, so a failed attempt
        // can leave an inactive component on the entity.
        if (ritual == null) {
            ritual = new TalismanInscribeComponent();
            store.putComponent(ref, TalismanInscribeComponent.getComponentType(), ritual);
        }
        // Refusing while a ritual is active stops a second start from overwriting the running
        // one's state.
        if (ritual.isActive()) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.alreadyInscribing"));
            return;
        }

        // One config snapshot supplies the radius, Qi minimum, material count, duration and drain
        // rate, so all checks and the started ritual agree.
        TalismanConfig config = Cultivation.getTalismanConfig().get();
        org.joml.Vector3d pos = transform.getPosition();
        // Proximity is tested against the desk with the player's world name and current position,
        // using the configured interaction radius.
        if (!desk.isWithin(world.getName(), pos.x, pos.y, pos.z, config.getDeskInteractionRadiusBlocks())) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.notNearDesk"));
            return;
        }

        // The message casts the minimum to int, so a minimum of 25.7 Qi is shown as a cost of 25.
        if (cultivation.getQi() < config.getInscribeMinimumQiToStart()) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.notEnoughQi")
                .param("cost", String.valueOf((int) config.getInscribeMinimumQiToStart())));
            return;
        }

        // Cancellable pre-event
        TalismanEvents.PreInscribeStartEvent preEvent =
            new TalismanEvents.PreInscribeStartEvent(ref, playerRef, talismanId, element);
        // The pre-event fires after all checks but before materials are taken, so a listener that
        // cancels costs the player nothing; a false result ends the command silently.
        if (!TalismanEvents.firePreInscribeStart(preEvent)) {
            return;
        }

        // A negative count means the materials were insufficient; otherwise the consumed count is
        // recorded on the ritual.
        int consumed = TalismanManager.consumeMaterials(store, ref, config.getMaterialsRequiredPerInscribe());
        if (consumed < 0) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.notEnoughMaterials")
                .param("required", String.valueOf(config.getMaterialsRequiredPerInscribe())));
            return;
        }

        // The ritual stores the desk's location rather than the player's, plus the talisman id,
        // the element's enum name, the consumed count, the duration and the per-second Qi drain
        // from the same config.
        ritual.start(
            desk.getWorld(),
            desk.getX(), desk.getY(), desk.getZ(),
            talismanId,
            element.name(),
            consumed,
            config.getInscribeDurationSeconds(),
            config.getInscribeQiDrainPerSecond()
        );

        // The start event fires only after the ritual is active and carries the same drain rate
        // given to the ritual.
        TalismanEvents.fireInscribeStart(new TalismanEvents.InscribeStartEvent(
            ref, playerRef, talismanId, element, config.getInscribeQiDrainPerSecond()
        ));

        // The seconds shown are the configured duration truncated to int.
        playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.inscribeBegins")
            .param("seconds", String.valueOf((int) config.getInscribeDurationSeconds())));
    }
}
