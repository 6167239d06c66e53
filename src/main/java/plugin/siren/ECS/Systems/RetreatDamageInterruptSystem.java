/*
 * Watches damage events and cancels an in-progress retreat attempt when a living cultivator takes
 * real damage. The ordering dependency is built once in the constructor and returned on every
 * query. The query limits matches to entities with both cultivation components and no death
 * marker. handle then applies its guards from cheapest to most expensive: damage amount, retreat
 * state, components, ref validity, PlayerRef. Only an event that passes every guard reaches
 * RetreatManager.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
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
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Retreat.RetreatManager;

/**
 * Interrupts an active retreat attempt when the player receives damage
 * greater than zero, handing off to
 * {@link RetreatManager#onInterruptedByDamage}.
 *
 * <p>Runs in the inspect-damage group
 * ({@code DamageModule.getInspectDamageGroup()}), AFTER
 * {@link DamageSystems.HitAnimation}. Dead entities are excluded by the
 * query.
 */
public class RetreatDamageInterruptSystem extends DamageEventSystem {

  private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
  private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;
  /**
   * Immutable set created once, so getDependencies never allocates.
   */
  private final Set<Dependency<EntityStore>> dependencies;

  public RetreatDamageInterruptSystem(
      @Nonnull ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
      @Nonnull ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType
  ) {
    this.cultivationComponentType = cultivationComponentType;
    this.cultivationStateComponentType = cultivationStateComponentType;
    // Order.AFTER HitAnimation places this handler behind the hit animation within the same damage
    // pass.
    this.dependencies = Set.of(new SystemDependency<>(Order.AFTER, DamageSystems.HitAnimation.class));
  }

  @Nullable
  @Override
  public SystemGroup<EntityStore> getGroup() {
    // Looked up from the DamageModule singleton on each call, so the module must already be
    // available when the system is registered.
    return DamageModule.get().getInspectDamageGroup();
  }

  @Nonnull
  @Override
  public Set<Dependency<EntityStore>> getDependencies() {
    return dependencies;
  }

  @Nonnull
  @Override
  public Query<EntityStore> getQuery() {
    // Entities carrying DeathComponent never match, so a player who is already dying cannot
    // trigger the retreat interrupt.
    return Query.and(
        cultivationComponentType,
        cultivationStateComponentType,
        Query.not(DeathComponent.getComponentType())
    );
  }

  @Override
  public void handle(
      int index,
      @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
      @Nonnull Store<EntityStore> store,
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull Damage damage
  ) {
    // Zero or negative amounts are ignored. For example, 0.0 returns here, while 0.5 continues to
    // the state checks.
    if (damage.getAmount() <= 0f) return;

    CultivationStateComponent state = archetypeChunk.getComponent(index, cultivationStateComponentType);
    // Only an active retreat attempt can be interrupted; for any other state the event passes
    // through untouched.
    if (state == null || !state.isRetreatAttempting()) return;

    CultivationComponent cultivation = archetypeChunk.getComponent(index, cultivationComponentType);
    if (cultivation == null) return;

    Ref<EntityStore> playerRef = archetypeChunk.getReferenceTo(index);
    // An invalid ref would make the PlayerRef lookup and the manager's buffered changes target a
    // removed entity.
    if (playerRef == null || !playerRef.isValid()) return;

    PlayerRef playerRefComponent = commandBuffer.getComponent(playerRef, PlayerRef.getComponentType());
    // Entities that have cultivation components but no PlayerRef, such as non-players, are skipped
    // because the manager needs the PlayerRef.
    if (playerRefComponent == null) return;

    // The components passed here are the instances read from the chunk, and changes go through the
    // command buffer rather than the store directly.
    RetreatManager.onInterruptedByDamage(commandBuffer, playerRef, cultivation, state, playerRefComponent);
  }
}
