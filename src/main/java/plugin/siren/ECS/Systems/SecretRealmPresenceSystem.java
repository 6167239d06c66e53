package plugin.siren.ECS.Systems;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.builtin.weather.resources.WeatherResource;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SecretRealmStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Ascension.AscensionRewards;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Config.SecretRealmConfig;
import plugin.siren.Utils.Dao.BuiltInPersonalDaos;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Realm.SecretRealmTier;
import plugin.siren.Utils.Text;

/**
 * Player side of Secret Realms: entry, atmosphere, first-entry stocking, the closing
 * warning, and the escort out once a realm has sealed.
 *
 * Each pass resolves the chunk under every player's feet and looks it up among the
 * open sites:
 *
 * - ineligible player -> turned away to the edge of the footprint;
 * - first entry -> the site is stocked (once per site) and the player greeted;
 * - realm closed while inside -> the player is told once, then escorted out once the site is gone.
 *
 * Eligibility is re-checked on every pass, not once on entry, so a player who loses
 * rank mid-visit is turned away on the next pass.
 */
public class SecretRealmPresenceSystem extends DelayedEntitySystem<EntityStore> {

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    /**
     * Resolved lazily, the first time an atmosphere is pushed or restored, and then kept.
     * Weather may be unavailable, in which case resolving it fails and atmosphere is
     * switched off for the session.
     */
    @Nullable
    private ComponentType<EntityStore, WeatherTracker> weatherTrackerType;

    @Nullable
    private ResourceType<EntityStore, WeatherResource> weatherResourceType;

    /**
     * Resolved once from the weather asset map and cached; 0 means not resolved yet.
     * An unknown id logs once and the entry proceeds without the sky change.
     */
    private int atmosphereWeatherIndex = 0;

    /**
     * The IMMORTAL_COURT counterpart of {@link #atmosphereWeatherIndex}. Resolved the same
     * way; kept separate because the two tiers name different weather ids.
     */
    private int courtAtmosphereWeatherIndex = 0;

    /** Set once resolving weather has failed, so the failure logs once rather than every pass. */
    private boolean weatherUnavailable;

    /**
     * This is the warn-once guard for the non-court weather asset.
     */
    private boolean warnedMissingWeatherAsset;

    /** Warn-once guard for the IMMORTAL_COURT weather asset, as above. */
    private boolean warnedMissingCourtWeatherAsset;

    public SecretRealmPresenceSystem(final float intervalSec,
                                     final ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        // Passes run at intervalSec spacing rather than every tick.
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only entities that have a cultivation component, a PlayerRef and a transform are
        // visited.
        return Query.and(this.cultivationComponentType, PlayerRef.getComponentType(), TransformComponent.getComponentType());
    }

    @Override
    public void tick(final float dt,
                     final int index,
                     @Nonnull final ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull final Store<EntityStore> store,
                     @Nonnull final CommandBuffer<EntityStore> commandBuffer) {
        // When realms are disabled, nothing runs, including sky restores.
        if (!SecretRealmManager.isEnabled()) {
            return;
        }

        final Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }
        final PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        final TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        final World world = store.getExternalData().getWorld();
        if (transform == null || world == null) {
            return;
        }

        final SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();
        final Vector3d pos = transform.getPosition();
        // Flooring before the int cast keeps negative coordinates in the right chunk, so -0.5 maps
        // to block -1 rather than 0.
        final int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        final int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        SecretRealmStateComponent state = commandBuffer.getComponent(ref, SecretRealmStateComponent.getComponentType());
        if (state == null) {
            state = new SecretRealmStateComponent();
            // The new component is queued through the command buffer, but this same instance is
            // changed for the rest of this pass.
            commandBuffer.putComponent(ref, SecretRealmStateComponent.getComponentType(), state);
        }

        // Wall-clock milliseconds are used for the open and warning-window checks on the site.
        final long now = System.currentTimeMillis();

        final SecretRealmSite tracked = SecretRealmManager.findSite(world.getName(), chunkX, chunkZ);
        // A site that is found but no longer open is passed on as the grace site. Null means no
        // site is tracked at this chunk at all.
        final boolean open = tracked != null && tracked.isOpen(now);

        if (open) {
            handleInsideOpenRealm(store, world, commandBuffer, ref, playerRef, state, tracked, now, config, pos);
            return;
        }

        handleOutsideOpenRealm(store, commandBuffer, ref, playerRef, state, tracked, world, chunkX, chunkZ, pos, transform, config);
    }

    /** The chunk is inside a realm that is currently open. */
    private void handleInsideOpenRealm(@Nonnull final Store<EntityStore> store,
                                       @Nonnull final World world,
                                       @Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull final Ref<EntityStore> ref,
                                       @Nonnull final PlayerRef playerRef,
                                       @Nonnull final SecretRealmStateComponent state,
                                       @Nonnull final SecretRealmSite site,
                                       final long now,
                                       @Nonnull final SecretRealmConfig config,
                                       @Nonnull final Vector3d pos) {
        final CultivationRealm realm = CultivationAPI.getRealm(commandBuffer, ref);
        final int realmOrdinal = realm == null ? -1 : realm.ordinal();
        final boolean hasAscended = AscensionRewards.hasAscended(commandBuffer, ref);
        // A player with no cultivation realm gets ordinal -1 and is always ineligible.
        final boolean eligible = realmOrdinal >= 0
                && SecretRealmManager.isEligible(site, realmOrdinal, playerRef.getUuid(), hasAscended);

        if (!eligible) {
            // The sky is only restored, and the visit forgotten, if this player had been recorded
            // inside a site.
            if (state.getInsideSiteId() != null) {
                restoreSky(store, commandBuffer, ref, playerRef);
                state.clearInside();
            }
            turnAway(world, site, pos, ref, commandBuffer);
            if (site.getTier() == SecretRealmTier.IMMORTAL_COURT) {
                // The refusal message goes out on every pass that finds the player inside while
                // ineligible.
                playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.courtNotAscended"));
            } else {
                playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.tooLow").param("realm", Text.of(CultivationRealm.get(site.getMinEntryRealm()).getTranslationKey())));
            }
            return;
        }

        // First entry: stock the site (at most once per site) and greet the player.
        final boolean justEntered = !site.getId().equals(state.getInsideSiteId());
        if (justEntered) {
            // The site's world, centre and radius are copied into the player's state. That copy
            // lets the escort work after the site itself is no longer tracked.
            state.markInside(site.getId(), site.getWorld(), site.getChunkX(), site.getChunkZ(),
                    site.getRadiusChunks());
            stockIfNeeded(commandBuffer, world, site, config);
            playerRef.sendMessage(Text.of(site.getTier() == SecretRealmTier.IMMORTAL_COURT
                    ? "server.cultivation.realm.playerMsg.courtEntered"
                    : "server.cultivation.realm.playerMsg.entered"));
            // This runs once per entry, alongside the greeting.
            BuiltInPersonalDaos.onSecretRealmEntry(commandBuffer, ref, playerRef, site.getId());
        }

        // Atmosphere is re-applied on every pass rather than only on entry.
        pushAtmosphere(store, commandBuffer, ref, playerRef, config, site.getTier());

        // The closing warning is sent at most once while the warned flag stays set.
        if (!state.isWarnedClosing() && site.isWithinWarningWindow(now, config.getWarningSeconds())) {
            state.markWarnedClosing();
            // The cast drops any fraction, so 29.9 seconds is shown as 29.
            playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.warning")
                    .param("seconds", String.valueOf((int) config.getWarningSeconds())));
        }
    }

    /** Pushes the player out past the edge of the site's footprint. */
    private static void turnAway(@Nonnull final World world,
                                 @Nonnull final SecretRealmSite site,
                                 @Nonnull final Vector3d pos,
                                 @Nonnull final Ref<EntityStore> ref,
                                 @Nonnull final CommandBuffer<EntityStore> commandBuffer) {
        final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            escortTo(transform, site.getChunkX(), site.getChunkZ(), site.getRadiusChunks(), pos);
        }
    }

    /** The chunk is not inside an open realm. */
    private void handleOutsideOpenRealm(@Nonnull final Store<EntityStore> store,
                                        @Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                        @Nonnull final Ref<EntityStore> ref,
                                        @Nonnull final PlayerRef playerRef,
                                        @Nonnull final SecretRealmStateComponent state,
                                        @Nullable final SecretRealmSite trackedInGrace,
                                        @Nonnull final World world,
                                        final int chunkX,
                                        final int chunkZ,
                                        @Nonnull final Vector3d pos,
                                        @Nonnull final TransformComponent transform,
                                        @Nonnull final SecretRealmConfig config) {
        // A player not recorded inside any site needs no sky restore or escort.
        if (state.getInsideSiteId() == null) {
            return;
        }

        // Is the player still within the footprint of the site they last entered?
        final boolean leavingSameSite = world.getName().equals(state.getEscortWorld())
                && Math.max(Math.abs(chunkX - state.getEscortChunkX()), Math.abs(chunkZ - state.getEscortChunkZ()))
                <= state.getEscortRadiusChunks();

        if (!leavingSameSite) {
            // Walked out on their own: restore the sky and forget the site.
            restoreSky(store, commandBuffer, ref, playerRef);
            state.clearInside();
            return;
        }

        // The first pass after closing only restores the sky and sends the sealed notice. The
        // escort can happen no earlier than a later pass.
        if (!state.isFarewellSent()) {
            state.markFarewellSent();
            restoreSky(store, commandBuffer, ref, playerRef);
            playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.sealed")
                    .param("seconds", String.valueOf((int) config.getGraceSeconds())));
            return;
        }

        // Once the site is gone entirely, escort the player out.
        if (trackedInGrace == null) {
            escortTo(transform, state.getEscortChunkX(), state.getEscortChunkZ(), state.getEscortRadiusChunks(), pos);
            playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.escorted"));
            // A later entry counts as a fresh visit.
            state.clearInside();
        }
    }

    /**
     * Teleports the player one chunk beyond the site's footprint, on the side of the
     * centre they are already on.
     */
    private static void escortTo(@Nonnull final TransformComponent transform,
                                 final int siteChunkX,
                                 final int siteChunkZ,
                                 final int radiusChunks,
                                 @Nonnull final Vector3d currentPos) {
        // Adding 16 blocks to the chunk's minimum block takes 16 as half a chunk, so the centre is
        // the middle of the site's centre chunk. The edge sits (radius + 1) chunks from that
        // centre, so with radius 2 the player lands 3 * ChunkUtil.SIZE blocks out on both X and Z.
        // That is outside the square footprint tested in handleOutsideOpenRealm.
        final double centreX = ChunkUtil.minBlock(siteChunkX) + 16.0;
        final double centreZ = ChunkUtil.minBlock(siteChunkZ) + 16.0;
        final double edge = (radiusChunks + 1) * ChunkUtil.SIZE;

        // The player is sent to the diagonal corner on their own side of the centre, and a player
        // exactly on the centre line goes the positive way. Y is kept as it is.
        final double sx = currentPos.x >= centreX ? 1 : -1;
        final double sz = currentPos.z >= centreZ ? 1 : -1;
        final double newX = centreX + sx * edge;
        final double newZ = centreZ + sz * edge;
        transform.teleportPosition(new Vector3d(newX, currentPos.y, newZ));
    }

    private static void stockIfNeeded(@Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                      @Nonnull final World world,
                                      @Nonnull final SecretRealmSite site,
                                      @Nonnull final SecretRealmConfig config) {
        if (site.isStocked()) {
            return;
        }
        // The site is marked before the spawn is queued. A second player entering in the same pass
        // therefore sees it stocked and queues nothing.
        site.markStocked();
        // Spawning needs a Store, so it is deferred through the command buffer.
        commandBuffer.run(store -> spawnInhabitants(store, world, site, config));
    }

    private static void spawnInhabitants(@Nonnull final Store<EntityStore> store,
                                         @Nonnull final World world,
                                         @Nonnull final SecretRealmSite site,
                                         @Nonnull final SecretRealmConfig config) {
        final int minSpeciesRealm = site.getTier() == SecretRealmTier.IMMORTAL_COURT
                ? config.getCourtBeastMinSpeciesRealm()
                : config.getBeastMinSpeciesRealm();
        final List<BeastSpecies> eligible = new ArrayList<>();
        for (final BeastSpecies species : BeastRegistry.all()) {
            // A species qualifies when its minimum realm is at or above the tier's threshold.
            if (species.getMinRealm() >= minSpeciesRealm) {
                eligible.add(species);
            }
        }
        if (eligible.isEmpty()) {
            return;
        }

        // Swapped bounds are reordered, so a minimum of 5 and maximum of 3 gives 3..5. Equal
        // bounds give that value, raised to at least 0.
        final int min = Math.min(config.getBeastCountMin(), config.getBeastCountMax());
        final int max = Math.max(config.getBeastCountMin(), config.getBeastCountMax());
        // The nextInt bound is max - min + 1, making both ends inclusive: 2..4 can yield 2, 3 or
        // 4. A negative count leaves the loop unrun.
        final int count = min >= max ? Math.max(0, min)
                : min + ThreadLocalRandom.current().nextInt(max - min + 1);

        final int centreX = ChunkUtil.minBlock(site.getChunkX()) + 16;
        final int centreZ = ChunkUtil.minBlock(site.getChunkZ()) + 16;
        // The span is at least 1, so a radius of 0 still gives a non-empty range of centre ±1
        // block.
        final int span = Math.max(1, site.getRadiusChunks() * ChunkUtil.SIZE);

        for (int i = 0; i < count; i++) {
            final BeastSpecies species = eligible.get(ThreadLocalRandom.current().nextInt(eligible.size()));
            final int blockX = centreX + ThreadLocalRandom.current().nextInt(-span, span + 1);
            final int blockZ = centreZ + ThreadLocalRandom.current().nextInt(-span, span + 1);

            // Only spawn where there is ground to stand on.
            final Integer groundY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
            // A spot with no ground is skipped and not retried, so fewer than count beasts may
            // appear.
            if (groundY == null) {
                continue;
            }
            // Adding 0.5 centres the beast on the block, and adding 1 stands it on top of the
            // ground block.
            final Vector3d position = new Vector3d(blockX + 0.5, groundY + 1.0, blockZ + 0.5);
            NPCPlugin.get().spawnNPC(store, species.getRoleId(), null, position, new Rotation3f());
        }
    }

    private void pushAtmosphere(@Nonnull final Store<EntityStore> store,
                                @Nonnull final CommandBuffer<EntityStore> commandBuffer,
                                @Nonnull final Ref<EntityStore> ref,
                                @Nonnull final PlayerRef playerRef,
                                @Nonnull final SecretRealmConfig config,
                                @Nonnull final SecretRealmTier tier) {
        if (this.weatherUnavailable) {
            return;
        }
        final ComponentType<EntityStore, WeatherTracker> trackerType = resolveTrackerType();
        if (trackerType == null) {
            return;
        }
        final WeatherTracker tracker = commandBuffer.getComponent(ref, trackerType);
        if (tracker == null) {
            return;
        }
        final int weatherIndex = resolveWeatherIndex(config, tier);
        // Zero means no usable weather for this tier, so the tracker is left untouched.
        if (weatherIndex == 0) {
            return;
        }
        // The override is set and the weather sent on every pass inside the realm, using the
        // configured transition time.
        tracker.setOverrideWeatherIndex(weatherIndex);
        tracker.sendWeatherIndex(playerRef, weatherIndex, config.getAtmosphereTransitionSeconds());
        // Remember that this player's sky was changed, so restoreSky knows to undo it.
        SecretRealmManager.markWearingAtmosphere(playerRef.getUuid());
    }

    private void restoreSky(@Nonnull final Store<EntityStore> store,
                            @Nonnull final CommandBuffer<EntityStore> commandBuffer,
                            @Nonnull final Ref<EntityStore> ref,
                            @Nonnull final PlayerRef playerRef) {
        // Only a player whose sky was actually changed needs restoring.
        if (!SecretRealmManager.isWearingAtmosphere(playerRef.getUuid())) {
            return;
        }
        final ComponentType<EntityStore, WeatherTracker> trackerType = resolveTrackerType();
        if (trackerType == null) {
            // The swap cannot have been sent without the type, so there is nothing to undo.
            SecretRealmManager.clearWearingAtmosphere(playerRef.getUuid());
            return;
        }
        final WeatherTracker tracker = commandBuffer.getComponent(ref, trackerType);
        if (tracker == null) {
            SecretRealmManager.clearWearingAtmosphere(playerRef.getUuid());
            return;
        }
        tracker.clearOverrideWeatherIndex();
        // Drop the override and send the world's current weather: the forced weather if
        // there is one, otherwise the weather of the player's environment.
        final ResourceType<EntityStore, WeatherResource> resourceType = resolveResourceType();
        if (resourceType != null) {
            // Restoring reads the weather from the store, not from the command buffer.
            final WeatherResource weatherResource = store.getResource(resourceType);
            if (weatherResource != null) {
                // A forced index of 0 means no weather is forced, so the environment's weather is
                // used.
                int natural = weatherResource.getForcedWeatherIndex();
                if (natural == 0) {
                    natural = weatherResource.getWeatherIndexForEnvironment(tracker.getEnvironmentId());
                }
                // With no natural weather, nothing is sent, but the override is still cleared.
                if (natural != Integer.MIN_VALUE) {
                    final SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();
                    tracker.sendWeatherIndex(playerRef, natural, config.getAtmosphereTransitionSeconds());
                }
            }
        }
        // The wearing flag is cleared on every path past the first check.
        SecretRealmManager.clearWearingAtmosphere(playerRef.getUuid());
    }

    /**
     * Resolves the WeatherTracker type once and caches it. Weather may be unavailable, so
     * any failure (including a linkage error) is caught and switches atmosphere off for
     * the session.
     */
    @Nullable
    private ComponentType<EntityStore, WeatherTracker> resolveTrackerType() {
        if (this.weatherTrackerType == null) {
            try {
                // The type is cached only on success.
                this.weatherTrackerType = WeatherTracker.getComponentType();
            } catch (Throwable throwable) {
                this.weatherUnavailable = true;
                Cultivation.LOGGER.atWarning().withCause(throwable).log("Cultivation could not resolve " +
                        "WeatherTracker - Secret Realm atmosphere skies are switched off for this session. Realms " +
                        "still open, close and grant every other benefit normally.");
                return null;
            }
        }
        return this.weatherTrackerType;
    }

    /**
     * Resolves the WeatherResource type once and caches it; returns null if it cannot be
     * resolved, in which case the sky is not explicitly sent back on restore.
     */
    @Nullable
    private ResourceType<EntityStore, WeatherResource> resolveResourceType() {
        if (this.weatherResourceType == null) {
            try {
                // A failure is not cached, so this lookup is attempted again on the next restore.
                this.weatherResourceType = WeatherResource.getResourceType();
            } catch (Throwable throwable) {
                Cultivation.LOGGER.atWarning().withCause(throwable).log("Cultivation could not resolve the " +
                        "weather resource - a realm's atmosphere will fade back on the server's own timing instead " +
                        "of the configured one.");
                return null;
            }
        }
        return this.weatherResourceType;
    }

    /**
     * Zero means "no override wanted" and is returned rather than sent, so a server that
     * does not ship the configured weather loses only the visual.
     */
    private int resolveWeatherIndex(@Nonnull final SecretRealmConfig config, @Nonnull final SecretRealmTier tier) {
        final boolean court = tier == SecretRealmTier.IMMORTAL_COURT;
        // Only successful lookups are cached. An id that is still unknown is looked up again on
        // each call, though the warning is given once.
        if (court && this.courtAtmosphereWeatherIndex != 0) {
            return this.courtAtmosphereWeatherIndex;
        }
        if (!court && this.atmosphereWeatherIndex != 0) {
            return this.atmosphereWeatherIndex;
        }

        final String id = court ? config.getCourtAtmosphereWeatherId() : config.getAtmosphereWeatherId();
        try {
            final int resolved = Weather.getAssetMap().getIndex(id);
            // Integer.MIN_VALUE or 0 both mean there is no usable weather asset.
            if (resolved == Integer.MIN_VALUE || resolved == 0) {
                final boolean alreadyWarned = court ? this.warnedMissingCourtWeatherAsset : this.warnedMissingWeatherAsset;
                if (!alreadyWarned) {
                    if (court) {
                        this.warnedMissingCourtWeatherAsset = true;
                    } else {
                        this.warnedMissingWeatherAsset = true;
                    }
                    Cultivation.LOGGER.atWarning().log("Cultivation found no weather asset named '%s' for " +
                            "Secret-Realm-Config's %s - realms will open normally, their sky simply " +
                            "will not change.", id, court ? "Court-Atmosphere-Weather-Id" : "Atmosphere-Weather-Id");
                }
                return 0;
            }
            if (court) {
                this.courtAtmosphereWeatherIndex = resolved;
            } else {
                this.atmosphereWeatherIndex = resolved;
            }
            return resolved;
        } catch (Throwable throwable) {
            // Throwable, since the weather classes themselves may be missing.
            this.weatherUnavailable = true;
            Cultivation.LOGGER.atWarning().withCause(throwable).log("Cultivation could not read the weather " +
                    "asset map - Secret Realm atmosphere skies are switched off for this session.");
            return 0;
        }
    }
}
