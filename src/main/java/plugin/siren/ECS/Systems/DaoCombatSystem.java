package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Dao.BuiltInPersonalDaos;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Refinement.RefinementManager;

/**
 * Dao effects on damage, run after CultivationDamageSystem:
 *   - Blood Moon shifts the attacker's damage by path (when paths are enabled)
 *   - Yang lean on the defender reduces damage taken
 *   - Devil cuts deeper on hits against Righteous, Righteous punishes Devil attackers and
 *     resists Devil hits (when paths are enabled)
 *   - for player attackers: the combat element rewrites the damage cause and drives the
 *     chosen-element, counter-element, weapon refinement, balance and Yin-lean bonuses
 */
public class DaoCombatSystem extends DamageEventSystem {

    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());
    private static final Set<Dependency<EntityStore>> DEPENDENCIES =
            Set.of(new SystemDependency<>(Order.AFTER, plugin.siren.ECS.Systems.CultivationDamageSystem.class));

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return DEPENDENCIES;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        DaoConfig config = Cultivation.getDaoConfig().get();
        if (!config.isDaoEnabled() || damage.isCancelled()) return;

        if (config.isPathEnabled() && damage.getSource() instanceof Damage.EntitySource bloodMoonSource) {
            // Blood Moon shifts the attacker's damage by path.
            Ref<EntityStore> bloodMoonAttackerRef = bloodMoonSource.getRef();
            if (bloodMoonAttackerRef != null && bloodMoonAttackerRef.isValid()) {
                DaoComponent bloodMoonDao = commandBuffer.getComponent(bloodMoonAttackerRef, DaoComponent.getComponentType());
                CultivationComponent bloodMoonCultivation = commandBuffer.getComponent(bloodMoonAttackerRef, CultivationComponent.getComponentType());
                if (bloodMoonDao != null && bloodMoonCultivation != null) {
                    float bloodMoonMultiplier = CelestialManager.pathCombatMultiplier(DaoManager.getPath(bloodMoonDao, bloodMoonCultivation));
                    if (bloodMoonMultiplier != 1f) damage.setAmount(damage.getAmount() * Math.max(0.05f, bloodMoonMultiplier));
                }
            }
        }

        // Yang lean on the defender reduces damage taken from any source (players, mobs, traps).
        Ref<EntityStore> defenderRef = archetypeChunk.getReferenceTo(index);
        DaoComponent defenderDao = commandBuffer.getComponent(defenderRef, DaoComponent.getComponentType());
        CultivationComponent defenderCultivation = commandBuffer.getComponent(defenderRef, CultivationComponent.getComponentType());
        if (defenderDao != null && defenderCultivation != null) {
            float yangLean = DaoManager.getYangLeanFraction(defenderDao, defenderCultivation);
            if (yangLean > 0f) {
                float reduction = yangLean * config.getYangDefensePercent() / 100f;
                damage.setAmount(damage.getAmount() * (1f - Math.min(0.9f, reduction)));
            }
        }

        if (config.isPathEnabled() && defenderDao != null && defenderCultivation != null
                && damage.getSource() instanceof Damage.EntitySource pathSource) {
            // Path relation between attacker and defender; any attacker with a path can drive it.
            Ref<EntityStore> pathAttackerRef = pathSource.getRef();
            if (pathAttackerRef != null && pathAttackerRef.isValid()) {
                DaoComponent atkDao = commandBuffer.getComponent(pathAttackerRef, DaoComponent.getComponentType());
                CultivationComponent atkCult = commandBuffer.getComponent(pathAttackerRef, CultivationComponent.getComponentType());
                if (atkDao != null && atkCult != null) {
                    CultivationPath atkPath = DaoManager.getPath(atkDao, atkCult);
                    CultivationPath defPath = DaoManager.getPath(defenderDao, defenderCultivation);
                    float pathMult = 1.0f;
                    if (atkPath == CultivationPath.DEVIL && defPath == CultivationPath.RIGHTEOUS) {
                        pathMult += config.getPathDevilDamageVsRighteousPercent() / 100.0f;
                    } else if (atkPath == CultivationPath.RIGHTEOUS && defPath == CultivationPath.DEVIL) {
                        pathMult += config.getPathRighteousDamageVsDevilPercent() / 100.0f;
                    }
                    // Dao-defense: Righteous resists the Devil path.
                    if (defPath == CultivationPath.RIGHTEOUS && atkPath == CultivationPath.DEVIL) {
                        pathMult *= 1.0f - Math.min(0.9f, config.getPathRighteousDefenseVsDevilPercent() / 100.0f);
                    }
                    if (pathMult != 1.0f) damage.setAmount(damage.getAmount() * Math.max(0.05f, pathMult));
                }
            }
        }

        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) {
            return;
        }

        // The combat-element modifiers below apply only to player attackers.
        Ref<EntityStore> attackerRef = entitySource.getRef();
        if (attackerRef == null || !attackerRef.isValid()) return;
        PlayerRef attackerPlayerRef = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());
        if (attackerPlayerRef == null || !attackerPlayerRef.isValid()) return;

        // Resolve which element this hit carries.
        DaoManager.CombatElement combat = DaoManager.resolveCombatElement(commandBuffer, attackerRef);
        if (combat.isEmpty()) return;

        // Let the built-in personal Daos react to the elemental hit.
        BuiltInPersonalDaos.onElementalCombat(commandBuffer, attackerRef, attackerPlayerRef, combat);

        DaoElement weaponElement = combat.weaponElement();
        int weaponTier = combat.weaponTier();
        DaoElement chosen = combat.chosen();
        DaoElement element = combat.element();

        DaoComponent attackerDao = commandBuffer.getComponent(attackerRef, DaoComponent.getComponentType());
        CultivationComponent attackerCultivation = commandBuffer.getComponent(attackerRef, CultivationComponent.getComponentType());
        boolean walksDao = attackerDao != null && attackerCultivation != null;

        // The hit's element also rewrites its damage cause.
        int causeIndex = DamageCause.getAssetMap().getIndex(element.getDamageCauseId());
        if (causeIndex != Integer.MIN_VALUE) {
            damage.setDamageCauseIndex(causeIndex);
        }

        float multiplier = 1.0f;

        // Chosen-element bonus (Wood, the unelemental path, gives no combat bonus).
        if (chosen != null && element != DaoElement.WOOD) {
            multiplier += config.getDaoDamageBonusPercent() / 100.0f;
        }

        // Counter-element modifier vs the defender's chosen element: overcome → bonus,
        // overcome-by → penalty, otherwise neutral.
        DaoElement defenderElement = defenderDao != null ? defenderDao.getChosenElement() : null;
        if (defenderElement != null) {
            if (element.overcomes() == defenderElement) {
                multiplier += config.getDaoCounterBonusPercent() / 100.0f;
            } else if (element.overcomeBy() == defenderElement) {
                multiplier -= config.getDaoCounterPenaltyPercent() / 100.0f;
            }
        }

        // Weapon refinement bonus, stronger when wielding your own element.
        if (weaponElement != null && weaponTier > 0) {
            multiplier += RefinementManager.getDamageBonusPercent(weaponTier) / 100.0f;
            if (chosen == weaponElement) {
                multiplier += Cultivation.getRefinementConfig().get().getRefinementResonanceBonusPercent() / 100.0f;
            }
        }

        if (walksDao) {
            // Balance reward: stronger the more evenly the lean is split.
            multiplier += DaoManager.getBalanceBonusFraction(attackerDao, attackerCultivation)
                    * config.getBalanceBonusPercent() / 100.0f;

            // Yin lean: more damage behind every blow.
            float yinLean = DaoManager.getYinLeanFraction(attackerDao, attackerCultivation);
            multiplier += yinLean * config.getYinPowerDamagePercent() / 100.0f;
        }
        damage.setAmount(damage.getAmount() * Math.max(0.05f, multiplier));
    }
}
