/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** One hit on an entity, sent through the damage systems (see {@link DamageSystems#executeDamage}). */
public class Damage {
    /** Where a hit comes from. */
    public interface Source {
    }

    /** A hit dealt by another entity. */
    public static class EntitySource implements Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) {
            this.ref = ref;
        }

        public Ref<EntityStore> getRef() {
            return ref;
        }
    }

    /** A hit from nothing in particular (the world, a failed ritual, ...). */
    public static final Source NULL_SOURCE = new Source() {
    };

    private final Source source;
    private int damageCauseIndex;
    private float amount;
    private boolean cancelled;

    public Damage(Source source, int damageCauseIndex, float amount) {
        this.source = source;
        this.damageCauseIndex = damageCauseIndex;
        this.amount = amount;
    }

    public Damage(Source source, DamageCause cause, float amount) {
        this(source, DamageCause.getAssetMap().getIndex(cause.getId()), amount);
    }

    public Source getSource() {
        return source;
    }

    public int getDamageCauseIndex() {
        return damageCauseIndex;
    }

    public void setDamageCauseIndex(int damageCauseIndex) {
        this.damageCauseIndex = damageCauseIndex;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
