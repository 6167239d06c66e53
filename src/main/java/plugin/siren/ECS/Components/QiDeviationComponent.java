/*
 * Keeps the time until which an entity suffers a qi deviation, and the time it was last reminded
 * of it, for callers that compare both against the current time.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Tracks until when an entity is afflicted by a qi deviation.
 */
public class QiDeviationComponent implements Component<EntityStore> {

    /**
     * Only afflictedUntilMillis is encoded, so after decoding lastReminderMillis is 0 while the
     * end of the affliction is kept.
     */
    public static final BuilderCodec<QiDeviationComponent> CODEC = BuilderCodec
            .builder(QiDeviationComponent.class, QiDeviationComponent::new)
            .append(new KeyedCodec<>("AfflictedUntilMillis", Codec.LONG),
                    (c, v) -> c.afflictedUntilMillis = v, c -> c.afflictedUntilMillis)
            .add()
            .build();

    private long afflictedUntilMillis;
    private long lastReminderMillis;

    public static ComponentType<EntityStore, QiDeviationComponent> getComponentType() {
        return Cultivation.get().getQiDeviationComponentType();
    }

    public QiDeviationComponent() {
        this.afflictedUntilMillis = 0L;
        this.lastReminderMillis = 0L;
    }

    /**
     * Copies both timestamps, including the reminder time that the codec does not encode.
     */
    public QiDeviationComponent(QiDeviationComponent other) {
        this.afflictedUntilMillis = other.afflictedUntilMillis;
        this.lastReminderMillis = other.lastReminderMillis;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new QiDeviationComponent(this);
    }

    public long getAfflictedUntilMillis() {
        return afflictedUntilMillis;
    }

    public void setAfflictedUntilMillis(long afflictedUntilMillis) {
        // Negative times are stored as 0, the same value a new component starts with.
        this.afflictedUntilMillis = Math.max(0L, afflictedUntilMillis);
    }

    public long getLastReminderMillis() {
        return lastReminderMillis;
    }

    /**
     * The value is stored as given, with no clamp, unlike the affliction end.
     */
    public void setLastReminderMillis(long lastReminderMillis) {
        this.lastReminderMillis = lastReminderMillis;
    }
}
