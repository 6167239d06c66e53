package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.CultivationModifiers;

public class CultivationAuraSystem extends DelayedEntitySystem<EntityStore>
{
    /**
     * Seconds between realm aura pulses.
     */
    public static final float AURA_PULSE_INTERVAL_SECONDS = 4.0f;

    // Realm aura particle ids, indexed by CultivationRealm ordinal (clamped to the last entry).
    private static final String[] REALM_PARTICLE_IDS = {
        "Cultivation_RealmAura_BodyRefinement",
        "Cultivation_RealmAura_QiCondensation",
        "Cultivation_RealmAura_FoundationEstablishment",
        "Cultivation_RealmAura_GoldenCoreFormation",
        "Cultivation_RealmAura_NascentSoul",
        "Cultivation_RealmAura_SoulFormation",
        "Cultivation_RealmAura_VoidRefinement"
    };

    /**
     * Per-stage particle scale multiplier, layered over the per-realm particle above.
     * Ordinal-indexed by {@link CultivationStage}; the index clamps to the table.
     */
    private static final float[] STAGE_SCALES = {
        0.85f,
        1.0f,
        1.2f,
        1.45f
    };

    /**
     * Vertical offset from the entity's position to the aura's emission point.
     */
    private static final double AURA_Y_OFFSET = 0.6;

    /**
     * Radius, in blocks, within which players receive the realm aura.
     */
    private static final double AURA_VIEW_DISTANCE = 50.0;

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    public CultivationAuraSystem(float intervalSec, ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        super(intervalSec);
        // The component handle is passed in by the registering code rather than resolved here.
        this.cultivationComponentType = cultivationComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(this.cultivationComponentType);
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }

        CultivationComponent cultivation = archetypeChunk.getComponent(index, this.cultivationComponentType);
        if (cultivation == null) {
            return;
        }

        CultivationConfig config = Cultivation.getCultivationConfig().get();
        if (!config.isAuraEnabled()) {
            return;
        }

        CultivationSettingsComponent settings = commandBuffer.getComponent(
            ref,
            CultivationSettingsComponent.getComponentType()
        );
        if (settings != null && !settings.isAuraEnabled()) {
            return;
        }

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());

        if (playerRef == null || !playerRef.isValid() || transform == null) {
            return;
        }

        // The effective realm, not the raw one.
        CultivationRealm realm = CultivationManager.getEffectiveRealm(commandBuffer, ref, cultivation);

        if (realm == null) {
            return;
        }

        // The realm picks the particle; the stage below picks its scale.
        String particleId = REALM_PARTICLE_IDS[Math.min(realm.ordinal(), REALM_PARTICLE_IDS.length - 1)];

        // A worn palette may substitute the realm's particle id for this player.
        CultivationPalette palette = CultivationAPI.getPalette(commandBuffer, ref);

        if (palette != null) {
            particleId = palette.resolveAura(particleId);
        }

        CultivationStage stage = cultivation.getStage();
        float scale = STAGE_SCALES[stage == null ? 0 : Math.min(stage.ordinal(), STAGE_SCALES.length - 1)];
        // Cultivation modifiers further scale the aura on top of the stage scale.
        scale *= CultivationModifiers.auraScale(commandBuffer, ref);

        // Gather the recipients: the radius-limited, settings-filtered viewer audience.
        // Nobody in range left to see it -> nothing to draw.
        List<Ref<EntityStore>> audience = audienceFor(commandBuffer, ref, transform.getPosition());

        if (audience.isEmpty()) {
            return;
        }

        var spawnPosition = new Vector3d(transform.getPosition());
        spawnPosition.y += AURA_Y_OFFSET;

        ParticleUtil.spawnParticleEffect(
            particleId,
            spawnPosition.x(), spawnPosition.y(), spawnPosition.z(),
            0.0f, 0.0f, 0.0f,
            scale,
            null,
            null,
            audience,
            commandBuffer,
            0.0f
        );
    }

    /**
     * Builds the radius-limited viewer audience for the aura, applying each viewer's
     * {@link CultivationSettingsComponent} visibility toggles. Returns the audience list — may be empty.
     */
    @Nonnull
    private static List<Ref<EntityStore>> audienceFor(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> source,
        @Nonnull Vector3d position
    ) {
        @SuppressWarnings("unchecked")
        SpatialResource<Ref<EntityStore>, EntityStore> spatial = commandBuffer.getResource(
            EntityModule.get().getPlayerSpatialResourceType()
        );
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        spatial.getSpatialStructure().collect(position, AURA_VIEW_DISTANCE, nearby);

        // Viewers without settings see the effect.
        var settingsType = CultivationSettingsComponent.getComponentType();

        List<Ref<EntityStore>> audience = new ArrayList<>(nearby.size());

        for (Ref<EntityStore> viewer : nearby) {
            if (viewer == null || !viewer.isValid()) {
                continue;
            }

            CultivationSettingsComponent viewerSettings = commandBuffer.getComponent(viewer, settingsType);

            if (viewerSettings == null) {
                audience.add(viewer);
                continue;
            }

            // The source player is the "self" toggle; every other viewer the "others" toggle.
            boolean isSelf = viewer.getIndex() == source.getIndex();

            if (isSelf ? viewerSettings.isAuraSelfEnabled() : viewerSettings.isAuraOthersEnabled()) {
                audience.add(viewer);
            }
        }
        return audience;
    }
}
