/*
 * Handles every formation-flag item through one configurable interaction. The FormationType key
 * read by the codec selects which formation a given item controls. After checking the player,
 * world, position, formation name and feature switch, it turns the player's floored position into
 * chunk coordinates and looks up their sect name. It then calls FormationManager.toggle with the
 * configured radius for that formation. Each result maps to one message. Only PLACED also spawns
 * particles and removes one flag from the held stack, so removals and refusals never cost an item.
 * The config snapshot read before the toggle also supplies the limit quoted when LIMIT_REACHED
 * comes back.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Places (or removes) a cultivation formation anchored to the chunk the player stands in
 * ({@link FormationManager}). One interaction is shared by every formation-flag item - each item JSON
 * passes its own {@code FormationType} into this interaction, so the same toggle logic serves every
 * formation flag.
 *
 * <p>On a successful place it consumes one flag from the player's held item stack.</p>
 */
public class FormationPlaceInteraction extends SimpleInstantInteraction {

    /** The particle burst spawned at the player's position on a successful place. */
    private static final String PLACE_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * Adds an optional FormationType string to the base codec, read from the item's config into
     * the formationType field; when the key is absent, the field keeps its QI_GATHERING default.
     */
    public static final BuilderCodec<FormationPlaceInteraction> CODEC = BuilderCodec.builder(
                    FormationPlaceInteraction.class, FormationPlaceInteraction::new,
                    SimpleInstantInteraction.CODEC)
            .documentation("Places (or removes) a cultivation formation anchored to the chunk the player stands in.")
            .append(new KeyedCodec<>("FormationType", Codec.STRING),
                    (p, value) -> p.formationType = value, p -> p.formationType)
            .add()
            .build();

    /** The {@link FormationType} name this flag places. */
    private String formationType = FormationType.QI_GATHERING.name();

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        // These guards return without feedback, so non-player users or entities lacking a world or
        // transform leave no trace and keep their item.
        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) return;

        World world = player.getWorld();
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (world == null || transform == null) return;

        // An unrecognised name resolves to null; the use is then logged as a config problem and
        // ends without a player message or item loss.
        FormationType type = FormationType.fromName(formationType);
        if (type == null) {
            Cultivation.LOGGER.atWarning().log(
                    "FormationPlaceInteraction with unknown FormationType '%s' - check the item JSON.", formationType);
            return;
        }
        // A disabled feature is reported before any chunk or sect lookup, and toggle's own
        // DISABLED result is handled again below.
        if (!FormationManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.disabled"));
            return;
        }

        // Resolve the chunk the player stands in + their sect's name.
        Vector3d pos = transform.getPosition();
        // Flooring before the int cast keeps negative positions on the correct side. For example,
        // x = -0.5 floors to -1, while a bare cast would give 0 and could select the neighbouring
        // chunk.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        // A player without a sect is passed an empty name rather than null.
        String sectName = sect != null ? sect.getName() : "";
        // The config is read once, so the radius handed to toggle and the maximum quoted in the
        // limit message come from the same snapshot.
        FormationConfig config = Cultivation.getFormationConfig().get();

        // The radius comes from the config for this particular formation type, so different flags
        // can cover different areas through the same call.
        FormationManager.Result result = FormationManager.toggle(
                playerRef.getUuid(), sectName, world.getName(), chunkX, chunkZ,
                type, config.getRadiusChunks(type));

        // The formation's translated name is built once and reused as the type parameter by every
        // message that needs it.
        Message typeName = Text.of(type.getTranslationKey());
        switch (result) {
            // Only a successful place spawns particles and spends a flag; a removal sends its
            // message but neither refunds nor consumes anything.
            case PLACED -> {
                ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
                consumeFlag(context);
                playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.placed")
                        .param("type", typeName)
                        .param("chunkX", String.valueOf(chunkX))
                        .param("chunkZ", String.valueOf(chunkZ)));
            }
            case REMOVED -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.removed")
                    .param("type", typeName));
            case ALREADY_HERE_OTHER ->
                    playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.alreadyHere")
                            .param("type", typeName));
            case WARDED -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.warded"));
            case HEAVENLY_REALM -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.heavenlyRealm"));
            case LIMIT_REACHED ->
                    playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.limit")
                            .param("max", String.valueOf(config.getMaxFormationsPerController())));
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.disabled"));
        }
    }

    /** Consumes one flag from the held item stack. */
    private static void consumeFlag(@Nonnull InteractionContext context) {
        ItemStack heldItem = context.getHeldItem();
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        // With no held stack or container there is nothing to decrement, so the placement stands
        // without costing a flag.
        if (heldItem == null || heldItemContainer == null) return;

        // Takes exactly one item from the held slot, which is narrowed to short because that is
        // the type the container method takes.
        ItemStackSlotTransaction transaction = heldItemContainer.removeItemStackFromSlot(
                (short) context.getHeldItemSlot(), heldItem, 1);
        // Writing the post-removal slot back keeps the context's held item matching the inventory;
        // a failed removal leaves both untouched.
        if (transaction.succeeded()) {
            context.setHeldItem(transaction.getSlotAfter());
        }
    }
}
