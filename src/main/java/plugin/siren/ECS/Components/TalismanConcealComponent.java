/*
 * Holds one entity's concealment state as two independent timed layers, breath concealing and
 * concealing, plus a set of viewer UUIDs. Each layer pairs a flag with an expiry time. The
 * "active" checks need both the flag and a current time before that expiry. The "pending" checks
 * look only at the flag, so a layer stays pending after its time passes until it is cleared.
 * getOrCreate attaches a default component on first use, and clone copies both layers and the
 * viewer set into a new instance.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Talisman concealment state: two timed layers (breath and concealing), each
 * active until its expiry time, plus a ledger of viewers the entity is hidden from.
 */
public class TalismanConcealComponent implements Component<EntityStore> {

    private boolean breathConcealingActive;
    private long breathConcealingExpiresAtMillis;

    private boolean concealingActive;
    private long concealingExpiresAtMillis;

    /** Viewers this entity is hidden from. */
    @Nonnull
    private final Set<UUID> hiddenFromViewers = new HashSet<>();

    @Nonnull
    public static TalismanConcealComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref){
        // Looks up the component by its registered type. If there is none, it puts a new one with
        // both layers off and an empty ledger, so later lookups on the same ref return this
        // instance.
        TalismanConcealComponent cmp = accessor.getComponent(ref, getComponentType());
        if (cmp == null) {
            cmp = new TalismanConcealComponent();
            accessor.putComponent(ref, getComponentType(), cmp);
        }
        return cmp;
    }

    public static ComponentType<EntityStore, TalismanConcealComponent> getComponentType() {
        return Cultivation.get().getTalismanConcealComponentType();
    }

    public boolean isBreathConcealingActive(long nowMillis) {
        // The expiry is exclusive. With an expiry of 5000, a now of 4999 returns true and a now of
        // 5000 returns false, even though the flag is still set.
        return breathConcealingActive && nowMillis < breathConcealingExpiresAtMillis;
    }

    public boolean isBreathConcealingPending() {
        // Ignores time, so this stays true after the expiry has passed until clearBreathConcealing
        // is called.
        return breathConcealingActive;
    }

    public void activateBreathConcealing(long expiresAtMillis) {
        // Replaces any earlier expiry instead of extending it.
        this.breathConcealingActive = true;
        this.breathConcealingExpiresAtMillis = expiresAtMillis;
    }

    public void clearBreathConcealing() {
        this.breathConcealingActive = false;
        // Zeroing the expiry also makes the time check fail, in addition to the flag being false.
        this.breathConcealingExpiresAtMillis = 0L;
    }

    public boolean isConcealingActive(long nowMillis) {
        return concealingActive && nowMillis < concealingExpiresAtMillis;
    }

    public boolean isConcealingPending() {
        // Like isBreathConcealingPending, this stays true after the expiry until clearConcealing
        // runs.
        return concealingActive;
    }

    public void activateConcealing(long expiresAtMillis) {
        this.concealingActive = true;
        this.concealingExpiresAtMillis = expiresAtMillis;
    }

    public void clearConcealing() {
        this.concealingActive = false;
        this.concealingExpiresAtMillis = 0L;
    }

    @Nonnull
    public Set<UUID> getHiddenFromViewers() {
        // Returns the live field rather than a copy, so callers that add or remove UUIDs change
        // this component's ledger directly.
        return hiddenFromViewers;
    }

    public void clearHiddenLedger() {
        hiddenFromViewers.clear();
    }

    @Override
    @Nullable
    public Component<EntityStore> clone() {
        TalismanConcealComponent copy = new TalismanConcealComponent();
        copy.breathConcealingActive = this.breathConcealingActive;
        copy.breathConcealingExpiresAtMillis = this.breathConcealingExpiresAtMillis;
        copy.concealingActive = this.concealingActive;
        copy.concealingExpiresAtMillis = this.concealingExpiresAtMillis;
        // The copy gets its own HashSet holding the same UUIDs, so editing the clone's ledger
        // leaves the original's unchanged.
        copy.hiddenFromViewers.addAll(this.hiddenFromViewers);
        return copy;
    }
}
