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
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Dao.PersonalDaoManager;

/**
 * Aplica a manifestação do Dao Pessoal do atacante. Roda APÓS o
 * {@link LifeBoundCombatSystem} no grupo de filtro do dano: edita o
 * {@link Damage} em voo conforme os Daos manifestados do atacante.
 *
 * <p>Danos já cancelados são pulados, assim como tudo quando o Dao Pessoal
 * está desativado na config. Danos sem atacante entidade válido saem cedo
 * sem tocar no dano. Chaves cujo Dao não está mais no registry
 * ({@code getPersonalDao} retorna null) são ignoradas.
 */
public class PersonalDaoCombatSystem extends DamageEventSystem {
  /**
   * Exige apenas {@link EntityStatMap}, para que qualquer entidade com
   * stats atingida seja visitada.
   */
  private static final Query<EntityStore> QUERY = Query.and(
      EntityStatMap.getComponentType()
  );

  // Atrás do LifeBound.
  private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
      new SystemDependency<>(Order.AFTER, LifeBoundCombatSystem.class)
  );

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
  public void handle(
      int index,
      @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
      @Nonnull Store<EntityStore> store,
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull Damage damage
  ) {
    if (damage.isCancelled()) return;

    DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
    if (!config.isPersonalDaoEnabled()) return;

    // ---- Atacante portador ajusta o dano do golpe ----
    // Sem fonte entidade (ou com ref inválida) o dano fica intacto.
    Ref<EntityStore> attackerRef = null;
    if (damage.getSource() instanceof Damage.EntitySource entitySource) {
      attackerRef = entitySource.getRef();
    }
    if (attackerRef == null || !attackerRef.isValid()) return;

    DaoComprehensionComponent attackerComp = DaoComprehensionManager.getIfPresent(
        commandBuffer, attackerRef
    );
    if (attackerComp == null || attackerComp.getManifestedKeys().isEmpty()) return;

    Ref<EntityStore> targetRef = archetypeChunk.getReferenceTo(index);
    for (var key : attackerComp.getManifestedKeys()) {
      PersonalDao dao = DaoComprehensionManager.getPersonalDao(key);
      if (dao == null) continue; // dao removido da config — chave inerte
      float fraction = PersonalDaoManager.fractionOf(attackerComp, dao);
      float mult = dao.getManifestation().outgoingDamageMultiplier(
          commandBuffer, attackerRef, targetRef, fraction
      );
      if (mult != 1f) {
        // Piso de 0.05 no multiplicador mantém um mínimo de dano.
        damage.setAmount(damage.getAmount() * Math.max(0.05f, mult));
      }
    }
  }
}
