/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.builtin.npccombatactionevaluator.evaluator;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/** An NPC's combat choice: its primary target (no AI picks one here). */
public class CombatActionEvaluator implements Component<EntityStore> {
    private static final ComponentType<EntityStore, CombatActionEvaluator> TYPE =
            EntityStore.REGISTRY.registerComponent(CombatActionEvaluator.class, CombatActionEvaluator::new);

    @Nullable
    private Ref<EntityStore> primaryTarget;

    public static ComponentType<EntityStore, CombatActionEvaluator> getComponentType() {
        return TYPE;
    }

    @Nullable
    public Ref<EntityStore> getPrimaryTarget() {
        return primaryTarget;
    }

    public void setPrimaryTarget(@Nullable Ref<EntityStore> primaryTarget) {
        this.primaryTarget = primaryTarget;
    }

    public void clearPrimaryTarget() {
        primaryTarget = null;
    }

    @Override
    public CombatActionEvaluator clone() {
        CombatActionEvaluator copy = new CombatActionEvaluator();
        copy.primaryTarget = primaryTarget;
        return copy;
    }
}
