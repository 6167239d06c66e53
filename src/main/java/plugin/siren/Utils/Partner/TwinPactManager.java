package plugin.siren.Utils.Partner;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.SpiritPactComponent;
import plugin.siren.Utils.Config.PartnerConfig;

/**
 * The twin pact beast resonance layer. Each partner holds a pact reservoir that decays over time
 * when unused; the spendable energy of the pair is the smaller of the two reservoirs.
 *
 * <p>The reservoir capacity scales with the combined beast global level of the pair, on top of a
 * configured base.
 *
 * <p>Requires the marriage integration. All tuning is sourced from PartnerConfig. The pact is
 * bound to a specific partner and is cleared when the partner changes.
 */
public final class TwinPactManager {

    //#region Class Setup

    private TwinPactManager() {
    }

    //#endregion




    //#region Result

    /**
     * Outcome of resolving a twin pact for one player. Carries the partner match plus both sides of
     * the pact context. Null from the resolver means no pact is possible this frame.
     */
    public static final class PactResult {

        private final Ref<EntityStore> partnerRef;
        private final UUID partnerUuid;
        private final SpiritPactComponent ownPact;
        private final SpiritPactComponent partnerPact;
        private final float spendable;
        private final boolean ownBeastSummoned;
        private final boolean partnerBeastSummoned;
        private final int ownBeastGlobalLevel;
        private final int partnerBeastGlobalLevel;
        private final boolean eligible;

        private PactResult(
                @Nonnull Ref<EntityStore> partnerRef, @Nonnull UUID partnerUuid,
                @Nonnull SpiritPactComponent ownPact, @Nonnull SpiritPactComponent partnerPact, float spendable,
                boolean ownBeastSummoned, boolean partnerBeastSummoned,
                int ownBeastGlobalLevel, int partnerBeastGlobalLevel, boolean eligible
        ) {
            this.partnerRef = partnerRef;
            this.partnerUuid = partnerUuid;
            this.ownPact = ownPact;
            this.partnerPact = partnerPact;
            this.spendable = spendable;
            this.ownBeastSummoned = ownBeastSummoned;
            this.partnerBeastSummoned = partnerBeastSummoned;
            this.ownBeastGlobalLevel = ownBeastGlobalLevel;
            this.partnerBeastGlobalLevel = partnerBeastGlobalLevel;
            this.eligible = eligible;
        }

        @Nonnull
        public Ref<EntityStore> getPartnerRef() {
            return partnerRef;
        }

        @Nonnull
        public UUID getPartnerUuid() {
            return partnerUuid;
        }

        @Nonnull
        public SpiritPactComponent getOwnPact() {
            return ownPact;
        }

        @Nonnull
        public SpiritPactComponent getPartnerPact() {
            return partnerPact;
        }

        /**
         * Energy available to spend. min(both collapsed reservoirs), so either partner draining the
         * reservoir starves the pair.
         */
        public float getSpendable() {
            return spendable;
        }

        /**
         * True when the invoking player beast is summoned.
         */
        public boolean isOwnBeastSummoned() {
            return ownBeastSummoned;
        }

        /**
         * True when the partner beast is summoned.
         */
        public boolean isPartnerBeastSummoned() {
            return partnerBeastSummoned;
        }

        public int getOwnBeastGlobalLevel() {
            return ownBeastGlobalLevel;
        }

        public int getPartnerBeastGlobalLevel() {
            return partnerBeastGlobalLevel;
        }

        /**
         * True when summon requirements, if enabled, are met. The caller decides whether to warn or
         * cast when this is false.
         */
        public boolean isEligible() {
            return eligible;
        }
    }

    //#endregion




    //#region Base Methods

    /**
     * True when the twin pact is allowed at all. Requires the marriage integration to be active,
     * plus twinPactEnabled.
     */
    public static boolean isEnabled() {
        return Cultivation.ifMarriage() && Cultivation.getPartnerConfig().get().isTwinPactEnabled();
    }

    /**
     * Clears the spirit pact when it was for a partner who is no longer the partner. The spirit pact
     * was accepted for a specific partner, and moving to a new partner dissolves it.
     *
     * @param component the player own spirit pact.
     * @param livePartnerUuid the partner UUID currently marriage bound, or null for none.
     * @return true when a stale pact was cleared.
     */
    public static boolean resetIfPartnerChanged(
            @Nonnull SpiritPactComponent component, @Nullable UUID livePartnerUuid
    ) {
        if (!component.hasPact()) return false;
        String liveText = livePartnerUuid == null ? "" : livePartnerUuid.toString();
        if (component.getPactPartner().equals(liveText)) return false;
        component.reset();
        return true;
    }

    /**
     * Resolves the twin pact context for a player, or null when no pact is possible this frame.
     * A pact bound to a former partner is cleared first, and when no pact exists yet it is initiated
     * with the current partner.
     *
     * <p>Returns null when twin pact is disabled, the player has no partner or no spirit beast, the
     * partner is offline, in another world or outside the cast radius, or the partner has no spirit
     * beast or pact component.
     *
     * @param accessor store accessor for partner component lookups.
     * @param ref the invoking player component ref.
     * @param playerRef the invoking player platform wrapper.
     * @param ownPact the player spirit pact component.
     * @param ownBeast the player spirit beast component.
     * @return the resolved pact, or null.
     */
    @Nullable
    public static PactResult resolve(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull SpiritPactComponent ownPact,
            @Nonnull SpiritBeastComponent ownBeast
    ) {
        if (!isEnabled()) return null;

        UUID partnerUuid = MarriageCompat.getPartner(playerRef.getUuid());
        resetIfPartnerChanged(ownPact, partnerUuid);

        if (partnerUuid == null) return null;
        if (!ownBeast.hasBeast()) return null;

        if (!ownPact.hasPact()) {
            ownPact.setPactPartner(partnerUuid.toString());
        }

        PlayerRef partnerPlayerRef = Universe.get().getPlayer(partnerUuid);
        if (partnerPlayerRef == null || !partnerPlayerRef.isValid()) return null;

        UUID ourWorld = playerRef.getWorldUuid();
        UUID theirWorld = partnerPlayerRef.getWorldUuid();
        if (ourWorld == null || theirWorld == null || !ourWorld.equals(theirWorld)) return null;

        Ref<EntityStore> partnerRef = partnerPlayerRef.getReference();
        if (partnerRef == null || !partnerRef.isValid()) return null;

        PartnerConfig config = Cultivation.getPartnerConfig().get();
        TransformComponent ownTransform = accessor.getComponent(ref, TransformComponent.getComponentType());
        TransformComponent partnerTransform = accessor.getComponent(partnerRef, TransformComponent.getComponentType());
        if (ownTransform == null || partnerTransform == null) return null;

        float castRadius = config.getTwinPactCastRadiusBlocks();
        double castRadiusSquared = (double) castRadius * castRadius;
        if (ownTransform.getPosition().distanceSquared(partnerTransform.getPosition()) > castRadiusSquared) return null;

        SpiritBeastComponent partnerBeast = accessor.getComponent(partnerRef, SpiritBeastComponent.getComponentType());
        if (partnerBeast == null || !partnerBeast.hasBeast()) return null;

        SpiritPactComponent partnerPact = accessor.getComponent(partnerRef, SpiritPactComponent.getComponentType());
        if (partnerPact == null) return null;
        resetIfPartnerChanged(partnerPact, playerRef.getUuid());

        boolean ownSummoned = ownBeast.isSummoned();
        boolean partnerSummoned = partnerBeast.isSummoned();
        boolean eligible = !config.isTwinPactRequiresBothBeastsSummoned() || (ownSummoned && partnerSummoned);

        long now = System.currentTimeMillis();
        float decay = config.getTwinPactDecayPerSecond();
        float spendable = Math.min(
                ownPact.getEffectiveReservoir(now, decay),
                partnerPact.getEffectiveReservoir(now, decay)
        );

        return new PactResult(partnerRef, partnerUuid, ownPact, partnerPact, spendable, ownSummoned,
                partnerSummoned, ownBeast.getGlobalLevel(), partnerBeast.getGlobalLevel(), eligible);
    }

    /**
     * Adds energy to a pact reservoir. The decayed value is collapsed first, then the amount is added
     * and the result clamped to the capacity, which scales with the pair combined beast levels.
     *
     * @param component the pact component to fill.
     * @param amount energy to add.
     * @param ownBeastGlobalLevel the invoking player beast global level.
     * @param partnerBeastGlobalLevel the partner beast global level.
     */
    public static void addToReservoir(
            @Nonnull SpiritPactComponent component,
            float amount,
            int ownBeastGlobalLevel,
            int partnerBeastGlobalLevel
    ) {
        if (!isEnabled() || amount <= 0.0F) return;

        PartnerConfig config = Cultivation.getPartnerConfig().get();
        long now = System.currentTimeMillis();

        float collapsed = component.collapse(now, config.getTwinPactDecayPerSecond());
        float capacity = config.getTwinPactReservoirBase() + config.getTwinPactReservoirPerBeastLevel()
                * (ownBeastGlobalLevel + partnerBeastGlobalLevel);

        component.setReservoir(Math.min(capacity, collapsed + amount));
        component.setReservoirAtMillis(now);
    }

    /**
     * Spends energy from both pact reservoirs. Returns false without changing the reservoirs when
     * either side cannot cover the cost, so a reservoir never goes negative and a partial debit is
     * impossible. On success the amount is deducted from each side's collapsed value.
     *
     * @param componentA a player pact component.
     * @param componentB the twin partner pact component.
     * @param amount energy to spend.
     * @return true when the spend succeeded.
     */
    public static boolean trySpend(
            @Nonnull SpiritPactComponent componentA, @Nonnull SpiritPactComponent componentB, float amount
    ) {
        if (!isEnabled() || amount <= 0.0F) return false;

        PartnerConfig config = Cultivation.getPartnerConfig().get();
        long now = System.currentTimeMillis();
        float decay = config.getTwinPactDecayPerSecond();

        float collapsedA = componentA.collapse(now, decay);
        float collapsedB = componentB.collapse(now, decay);
        if (Math.min(collapsedA, collapsedB) < amount) return false;

        componentA.setReservoir(collapsedA - amount);
        componentB.setReservoir(collapsedB - amount);
        componentA.setReservoirAtMillis(now);
        componentB.setReservoirAtMillis(now);
        return true;
    }

    //#endregion

}
