package plugin.siren.Utils.Beast;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import it.unimi.dsi.fastutil.Pair;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.BeastEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

/**
 * The spirit-beast lifecycle: taming roll, binding to a cultivator, summon/dismiss (spawning and
 * despawning the beast's NPC), XP / levelling, and kind-based stat math (Guardian damage,
 * Warden damage-reduction, Gatherer qi multiplier). Binding, summoning, XP gain and advancement
 * fire a cancellable {@link plugin.siren.API.BeastEvents Beast event} first and no-op if cancelled.
 * <p>
 * The summoned beast is a real NPC spawned via {@link NPCPlugin}, marked with a non-serialised
 * component and a {@link BeastOwnerComponent} pointing back at its owner.
 * </p>
 */
public final class BeastManager {

    private BeastManager() {
    }

    /** Whether the spirit-beast system is on. */
    public static boolean isEnabled() {
        return Cultivation.getBeastConfig().get().isBeastsEnabled();
    }

    /** The player-owned beast component, auto-creating (unbound) if missing. */
    @Nonnull
    public static SpiritBeastComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        SpiritBeastComponent beast = store.getComponent(ref, SpiritBeastComponent.getComponentType());
        if (beast == null) {
            beast = new SpiritBeastComponent();
            // The new component is stored on the entity, so later calls return this same instance.
            store.putComponent(ref, SpiritBeastComponent.getComponentType(), beast);
        }
        return beast;
    }

    /** The bound species, or {@code null} when unbound / unknown. */
    @Nullable
    public static BeastSpecies getSpecies(@Nullable SpiritBeastComponent beast) {
        // Unbound beasts return null without a registry lookup.
        if (beast == null || !beast.hasBeast()) {
            return null;
        }
        return BeastRegistry.get(beast.getSpeciesRoleId());
    }

    /* --------------------------------------------------------------------------------------------
     * Taming
     * ------------------------------------------------------------------------------------------ */

    /**
     * Resolves the final tame chance for {@code species} given the taming cultivator's realm
     * ordinal and chosen dao: base + realm bonus (+ element bonus when the dao matches the
     * species), clamped between zero and the configured max.
     */
    public static float getTameChance(@Nonnull BeastSpecies species, int realmOrdinal, @Nullable DaoElement chosenDao) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        float chance = species.getTameChance();
        chance += cfg.getTameChanceBonusPerRealm() * realmOrdinal;
        if (chosenDao != null && chosenDao == species.getElement()) {
            chance += cfg.getTameChanceElementMatchBonus();
        }
        // Example: base 0.2, plus 0.05 per realm at ordinal 3, plus a 0.1 element match, gives
        // 0.45. With a max of 0.4 the result is 0.4. Negative config bonuses cannot push it below
        // 0.
        return Math.max(0F, Math.min(cfg.getTameChanceMax(), chance));
    }

    /**
     * Weakness gate: the target is only tameable when its current health is at or below the
     * configured max-health percent. Zero or negative max-health means we cannot measure,
     * so we refuse.
     */
    public static boolean isWeakEnough(float currentHealth, float maxHealth) {
        if (maxHealth <= 0F) {
            return false;
        }
        // Example: 30 of 100 health is 30 percent, which passes a configured limit of 35.
        // maxHealth is known to be positive here.
        return (currentHealth / maxHealth) * 100F <= Cultivation.getBeastConfig().get().getTameMaxHealthPercent();
    }

    /**
     * The cultivator's chosen dao for the resonance/affinity bonuses, or {@code null} when dao
     * progression is disabled or they haven't chosen one yet.
     */
    @Nullable
    public static DaoElement getChosenDao(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> owner) {
        // When dao progression is disabled, the dao component is never created.
        if (!DaoManager.isEnabled()) {
            return null;
        }
        return DaoManager.getOrCreate(store, owner).getChosenElement();
    }

    /* --------------------------------------------------------------------------------------------
     * Bind / dismiss / despawn
     * ------------------------------------------------------------------------------------------ */

    /**
     * Binds {@code species} to the player's beast component through the cancellable bind event
     * pair. Any currently summoned beast is dismissed first. Returns {@code true} on a completed bind.
     */
    public static boolean bind(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> owner,
                               @Nonnull BeastSpecies species, @Nonnull BeastEvents.BindSource source) {
        // players away on an expedition cannot bind
        PlayerRef guard = store.getComponent(owner, PlayerRef.getComponentType());
        // An owner who is away on an expedition is refused before any bind event fires, so
        // listeners never see the attempt.
        if (guard != null && guard.isValid() && plugin.siren.Utils.Expedition.ExpeditionManager.isAway(guard.getUuid())) {
            return false;
        }
        PlayerRef owningRef = store.getComponent(owner, PlayerRef.getComponentType());
        BeastEvents.PreBeastBindEvent preEvt = new BeastEvents.PreBeastBindEvent(owner, owningRef, species, source);
        if (!BeastEvents.firePreBeastBind(preEvt)) {
            return false;
        }
        SpiritBeastComponent beast = getOrCreate(store, owner);
        dismiss(store, beast); // drop any previous summon before swapping species
        beast.bind(species.getRoleId());
        BeastEvents.fireBeastBind(new BeastEvents.BeastBindEvent(owner, owningRef, species, source));
        return true;
    }

    /**
     * Summons the bound species as an NPC at the owner's position: spawns the species'
     * <em>summon role</em> and marks the spawned NPC with its owner.
     * <p>
     * The spawn runs on the store: directly when the caller already holds the store, or via
     * {@link CommandBuffer#run} when only a command buffer is at hand. {@code onSummoned} is then
     * invoked with the spawned beast ref, or {@code null} when the summon was cancelled, the owner
     * has no transform, or the spawn failed.
     */
    public static void summon(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> owner,
                              @Nonnull BeastSpecies species, @Nonnull Consumer<Ref<EntityStore>> onSummoned) {
        PlayerRef owningRef = store.getComponent(owner, PlayerRef.getComponentType());
        BeastEvents.PreBeastSummonEvent preEvt = new BeastEvents.PreBeastSummonEvent(owner, owningRef, species);
        // A cancelled summon still reports null, so callers always receive exactly one callback.
        if (!BeastEvents.firePreBeastSummon(preEvt)) {
            onSummoned.accept(null);
            return;
        }
        if (store instanceof Store<EntityStore> s) {
            onSummoned.accept(summonOnStore(s, owner, species));
        } else if (store instanceof CommandBuffer<EntityStore> buffer) {
            // Through a command buffer the spawn is deferred, so onSummoned runs later, not before
            // summon returns. Every path calls onSummoned exactly once, with null on any failure.
            buffer.run(s -> onSummoned.accept(summonOnStore(s, owner, species)));
        } else {
            // Any other accessor type cannot spawn, so the caller gets null rather than no
            // callback.
            onSummoned.accept(null);
        }
    }

    @Nullable
    private static Ref<EntityStore> summonOnStore(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> owner,
                                                 @Nonnull BeastSpecies species) {
        TransformComponent ownerTransform = store.getComponent(owner, TransformComponent.getComponentType());
        if (ownerTransform == null) {
            return null;
        }
        // Rotation and position are copied into new objects, so the spawned NPC does not share the
        // owner's transform instances.
        Rotation3f rotation = new Rotation3f(ownerTransform.getRotation());
        Vector3d position = new Vector3d(ownerTransform.getPosition());
        var result = NPCPlugin.get().spawnNPC(store, species.getSummonRoleId(), null, position, rotation);
        if (result == null) {
            return null;
        }
        Ref<EntityStore> beastRef = result.first();
        if (beastRef == null || !beastRef.isValid()) {
            return null;
        }
        // The summon is marked with the non-serialised component type, and the owner link is
        // attached before the ref is handed back.
        store.ensureComponent(beastRef, EntityStore.REGISTRY.getNonSerializedComponentType());
        BeastOwnerComponent owned = new BeastOwnerComponent();
        owned.setOwnerRef(owner);
        store.putComponent(beastRef, BeastOwnerComponent.getComponentType(), owned);
        return beastRef;
    }

    /** Ten years in seconds, so the override does not lapse in practice. */
    private static final double OWNER_ATTITUDE_OVERRIDE_DURATION_SECONDS = 60D * 60D * 24D * 365D * 10D;

    /**
     * Makes {@code beastRef} ignore {@code owner} by overriding its attitude towards the owner for
     * a long duration. Does nothing when the beast has no NPC role.
     */
    public static void exemptOwnerFromHostility(@Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> beastRef, @Nonnull Ref<EntityStore> owner) {
        NPCEntity npc = store.getComponent(beastRef, NPCEntity.getComponentType());
        // A missing NPC component or missing role both end in a silent no-op.
        Role role = npc == null ? null : npc.getRole();
        if (role == null) {
            return;
        }
        try {
            // IGNORE is applied only towards the owner, leaving the beast's attitude to other
            // entities unchanged.
            role.getWorldSupport().overrideAttitude(owner,
                    com.hypixel.hytale.server.core.asset.type.attitude.Attitude.IGNORE,
                    OWNER_ATTITUDE_OVERRIDE_DURATION_SECONDS);
        } catch (Exception e) {
            // a failed override is ignored; the beast simply runs without the exemption
        }
    }

    /** Despawns any summoned beast entity and clears the beast ref (binding is kept). */
    public static void dismiss(@Nonnull ComponentAccessor<EntityStore> store, @Nullable SpiritBeastComponent beast) {
        if (beast == null) {
            return;
        }
        Ref<EntityStore> ref = beast.getBeastRef();
        // The ref is cleared before despawning, so the component never keeps pointing at a removed
        // entity. It is also cleared when despawn removes nothing, such as for an invalid ref or
        // an unsupported accessor.
        beast.setBeastRef(null);
        despawn(store, ref);
    }

    /** Removes a beast entity from the world. */
    public static void despawn(@Nonnull ComponentAccessor<EntityStore> store, @Nullable Ref<EntityStore> beastRef) {
        if (beastRef == null || !beastRef.isValid()) {
            return;
        }
        if (store instanceof Store<EntityStore> s) {
            // A Store removes the entity at once, while a CommandBuffer queues the removal. Any
            // other accessor removes nothing.
            s.removeEntity(beastRef, RemoveReason.REMOVE);
        } else if (store instanceof CommandBuffer<EntityStore> buffer) {
            buffer.removeEntity(beastRef, RemoveReason.REMOVE);
        }
    }

    /* --------------------------------------------------------------------------------------------
     * XP / levelling — advancement is bounded by the owner's realm cap, and each stage crossed
     * goes through a cancellable PreBeastAdvance event.
     * ------------------------------------------------------------------------------------------ */

    /** XP required to advance from {@code beast}'s current stage to the next, growing with its global level. */
    public static float getXpRequiredForNext(@Nonnull SpiritBeastComponent beast) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        // Example: base 100, growth rate 1.5 and global level 2 give 100 × 1.5² = 225 XP.
        return (float) (cfg.getBeastBaseXpRequirement() * Math.pow(cfg.getBeastXpGrowthRate(), beast.getGlobalLevel()));
    }

    /**
     * Whether the beast is already at its owner-imposed cap: past the owner's realm, or at PEAK of
     * the owner's realm. Gates both XP accrual and advancement. The cap applies only when
     * {@code beastRealmCappedByOwner} is on, and needs the owner's component to bound against —
     * absent either, there is no owner cap and this is {@code false}.
     *
     * @param beast the beast being grown.
     * @param owner the owner's cultivation component, or {@code null} when unresolvable.
     * @return {@code true} when {@code beast} has reached the owner's realm/stage ceiling.
     */
    public static boolean isAtOwnerCap(@Nonnull SpiritBeastComponent beast, @Nullable CultivationComponent owner) {
        if (!Cultivation.getBeastConfig().get().isBeastRealmCappedByOwner() || owner == null) {
            return false;
        }
        // Example: with the owner at realm ordinal 2, a beast at realm 2 PEAK is capped and any
        // beast at realm 3 is capped. A beast at realm 2 below PEAK can still grow.
        return beast.getRealm().ordinal() > owner.getRealm().ordinal()
                || (beast.getRealm().ordinal() == owner.getRealm().ordinal()
                        && beast.getStage() == CultivationStage.PEAK);
    }

    /**
     * Adds {@code amount} of experience to the beast, advancing it across realm/stage boundaries
     * while it holds enough and stays under the owner's realm cap. Fires
     * {@link plugin.siren.API.BeastEvents.BeastAdvanceEvent} per realm/stage crossed.
     *
     * @return the number of realm/stage advancements gained this call.
     */
    public static int addXp(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> owner,
                            @Nonnull SpiritBeastComponent beast, float amount, @Nullable PlayerRef owningRef) {
        // No beast or a non-positive amount returns at once, and no events fire.
        if (!beast.hasBeast() || amount <= 0F) {
            return 0;
        }
        // resolve the owner's component once; the cap is re-checked before each advance
        CultivationComponent ownerComp = store.getComponent(owner, CultivationComponent.getComponentType());
        // A capped beast returns before the pre-gain event, so listeners never see gains that
        // could not accrue.
        if (isAtOwnerCap(beast, ownerComp)) {
            return 0; // already at the owner's ceiling — no more experience accrues
        }
        BeastEvents.PreBeastXpGainEvent preGain = new BeastEvents.PreBeastXpGainEvent(owner, owningRef, beast, amount);
        if (!BeastEvents.firePreBeastXpGain(preGain)) {
            return 0;
        }
        // Listeners may rewrite the amount, so it is re-checked. A value lowered to zero or below
        // grants nothing, and no post-gain event fires.
        amount = preGain.amount();
        if (amount <= 0F) {
            return 0;
        }
        beast.addXp(amount);

        int gained = 0;
        // The cap is re-checked on every pass, so one large gain stops at the owner's ceiling. Any
        // surplus XP stays stored, as it does when a pre-advance listener cancels.
        while (beast.getXp() >= getXpRequiredForNext(beast) && !isAtOwnerCap(beast, ownerComp)) {
            BeastEvents.PreBeastAdvanceEvent preAdvance = new BeastEvents.PreBeastAdvanceEvent(owner, owningRef, beast.getRealm(), beast.getStage());
            if (!BeastEvents.firePreBeastAdvance(preAdvance)) {
                break;
            }
            // The requirement is read at the beast's current level, before advance moves the stage
            // on. Swapping these two lines would charge the next level's cost instead.
            beast.setXp(beast.getXp() - getXpRequiredForNext(beast));
            if (!advance(beast)) {
                break; // already at the top of the ladder
            }
            gained++;
            BeastEvents.fireBeastAdvance(new BeastEvents.BeastAdvanceEvent(owner, owningRef, beast.getRealm(), beast.getStage()));
        }
        // This fires even when nothing advanced. It carries the amount as rewritten by listeners,
        // not the caller's original.
        BeastEvents.fireBeastXpGain(new BeastEvents.BeastXpGainEvent(owner, owningRef, amount, gained));
        if (gained > 0 && owningRef != null && owningRef.isValid()) {
            owningRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.advanced")
                    .param("beast", nameOf(beast))
                    .param("realm", Text.of(beast.getRealm().getTranslationKey()))
                    .param("stage", Text.of(beast.getStage().getTranslationKey())));
        }
        return gained;
    }

    /** One stage forward; promotes to EARLY of the next realm past PEAK. Returns false at the apex. */
    private static boolean advance(@Nonnull SpiritBeastComponent beast) {
        if (beast.getStage() != CultivationStage.PEAK) {
            // Stages step by ordinal. PEAK is handled below, so ordinal + 1 names a real stage
            // only while PEAK is the last stage.
            beast.setStage(CultivationStage.get(beast.getStage().ordinal() + 1));
            return true;
        }
        // At PEAK of the last realm nothing changes and false is returned.
        if (beast.getRealm().ordinal() + 1 >= CultivationRealm.values().length) {
            return false;
        }
        beast.setRealm(CultivationRealm.get(beast.getRealm().ordinal() + 1));
        // Crossing a realm always restarts at EARLY.
        beast.setStage(CultivationStage.EARLY);
        return true;
    }

    /* --------------------------------------------------------------------------------------------
     * Kind stat math
     * ------------------------------------------------------------------------------------------ */

    /**
     * The multiplier applied to a beast's kind bonus: the species {@code power} base times the
     * element-resonance multiplier when the owner's chosen dao matches the species element.
     */
    public static float getBonusMultiplier(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> owner,
                                           @Nonnull BeastSpecies species) {
        float mult = species.getPower();
        DaoElement dao = getChosenDao(store, owner);
        // A null dao, because dao progression is off or none is chosen yet, leaves the species
        // power alone as the multiplier.
        if (dao != null && dao == species.getElement()) {
            mult *= Cultivation.getBeastConfig().get().getElementResonanceMultiplier();
        }
        return mult;
    }

    /**
     * Guardian: the damage percent contributed by the beast. 0 when beasts are disabled, or for
     * non-Guardian / unsummoned / unbound beasts.
     */
    public static float getGuardianDamagePercent(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> owner) {
        SpiritBeastComponent beast = store.getComponent(owner, SpiritBeastComponent.getComponentType());
        BeastSpecies species = getSpecies(beast);
        // Non-matching cases return the neutral value for an additive percent. The Gatherer path
        // below returns 1, the neutral value for a multiplier.
        if (!isEnabled() || beast == null || species == null || !beast.isSummoned()
                || species.getKind() != BeastKind.GUARDIAN) {
            return 0F;
        }
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        // Example: base 5 plus 0.5 per level at level 4 gives 7. A bonus multiplier of 1.2 makes
        // that 8.4.
        float percent = cfg.getGuardianDamagePercentBase() + cfg.getGuardianDamagePercentPerLevel() * beast.getGlobalLevel();
        return percent * getBonusMultiplier(store, owner, species);
    }

    /**
     * Warden: the percent of incoming damage the owner ignores, capped at the configured max. 0 when
     * beasts are disabled, or for non-Warden / unsummoned / unbound beasts.
     */
    public static float getWardenReductionPercent(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> owner) {
        SpiritBeastComponent beast = store.getComponent(owner, SpiritBeastComponent.getComponentType());
        BeastSpecies species = getSpecies(beast);
        if (!isEnabled() || beast == null || species == null || !beast.isSummoned()
                || species.getKind() != BeastKind.WARDEN) {
            return 0F;
        }
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        float percent = cfg.getWardenReductionPercentBase() + cfg.getWardenReductionPercentPerLevel() * beast.getGlobalLevel();
        percent *= getBonusMultiplier(store, owner, species);
        // The max is applied after the resonance multiplier, so a dao match can never push
        // reduction past the configured max.
        return Math.min(cfg.getWardenReductionPercentMax(), percent);
    }

    /**
     * Gatherer: the multiplier applied to Qi gained. 1 when beasts are disabled, or for
     * non-Gatherer / unsummoned / unbound beasts.
     */
    public static float getGathererQiMultiplier(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> owner) {
        SpiritBeastComponent beast = store.getComponent(owner, SpiritBeastComponent.getComponentType());
        BeastSpecies species = getSpecies(beast);
        if (!isEnabled() || beast == null || species == null || !beast.isSummoned()
                || species.getKind() != BeastKind.GATHERER) {
            return 1F;
        }
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        // The configured base is a full multiplier, so 1 is taken off to scale only the bonus
        // part. For example, base 1.2, per-level 0.05 and level 4 give 0.4. With power 1.5 the
        // result is 1 + 0.6 = 1.6.
        float bonus = (cfg.getGathererQiMultiplierBase() - 1F) + cfg.getGathererQiMultiplierPerLevel() * beast.getGlobalLevel();
        return 1F + bonus * getBonusMultiplier(store, owner, species);
    }

    /** Player-facing name: the species' localized name, or the raw role id when unbound/unknown. */
    @Nonnull
    public static Message nameOf(@Nonnull SpiritBeastComponent beast) {
        BeastSpecies species = getSpecies(beast);
        // Unbound or unknown species fall back to the raw role id, with no translation.
        return species == null ? Message.raw(beast.getSpeciesRoleId()) : Text.of(species.getTranslationKey());
    }
}
