/*
 * Records an entity's dao heart affliction: an expiry time in milliseconds, a severity kept within
 * 0 to 100 by its setter, and strings naming a bonded party and a source oath, all persisted
 * through CODEC. A fifth field, the last reminder time, lives only in memory and is kept by the
 * copy constructor. Setters clamp numbers and turn null strings into empty ones.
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

public class DaoHeartFlawComponent implements Component<EntityStore> {
   /**
    * The codec assigns fields directly, so loaded values skip the clamps in
    * setAfflictedUntilMillis and setSeverity.
    */
   public static final BuilderCodec<DaoHeartFlawComponent> CODEC = BuilderCodec.builder(DaoHeartFlawComponent.class, DaoHeartFlawComponent::new).append(new KeyedCodec<Long>("AfflictedUntilMillis", Codec.LONG), (component, value) -> component.afflictedUntilMillis = value, component -> component.afflictedUntilMillis).add().append(new KeyedCodec<Float>("Severity", Codec.FLOAT), (component, value) -> component.severity = value, component -> component.severity).add().append(new KeyedCodec<String>("BondedPartyUuid", Codec.STRING), (component, value) -> component.bondedPartyUuid = value, component -> component.bondedPartyUuid).add().append(new KeyedCodec<String>("SourceOathId", Codec.STRING), (component, value) -> component.sourceOathId = value, component -> component.sourceOathId).add().build();
   private long afflictedUntilMillis;
   private float severity;
   private String bondedPartyUuid = "";
   private String sourceOathId = "";
   // Not part of the codec, so it resets on load.
   private long lastReminderMillis;

   public static ComponentType<EntityStore, DaoHeartFlawComponent> getComponentType() {
      return Cultivation.get().getDaoHeartFlawComponentType();
   }

   /**
    * A fresh component starts unafflicted, with zero expiry, zero severity and empty strings.
    */
   public DaoHeartFlawComponent() {
      this.afflictedUntilMillis = 0L;
      this.severity = 0.0F;
      this.bondedPartyUuid = "";
      this.sourceOathId = "";
      this.lastReminderMillis = 0L;
   }

   public DaoHeartFlawComponent(DaoHeartFlawComponent other) {
      this.afflictedUntilMillis = other.afflictedUntilMillis;
      this.severity = other.severity;
      this.bondedPartyUuid = other.bondedPartyUuid;
      this.sourceOathId = other.sourceOathId;
      // Unlike a load from storage, a clone carries lastReminderMillis over.
      this.lastReminderMillis = other.lastReminderMillis;
   }

   @Override
   @Nullable
   public Component<EntityStore> clone() {
      return new DaoHeartFlawComponent(this);
   }

   public long getAfflictedUntilMillis() {
      return this.afflictedUntilMillis;
   }

   public void setAfflictedUntilMillis(long value) {
      // Negative times are stored as 0, the same value a new component starts with.
      this.afflictedUntilMillis = Math.max(0L, value);
   }

   public float getSeverity() {
      return this.severity;
   }

   public void setSeverity(float value) {
      // The value is clamped into [0, 100], so 150 stores 100 and -5 stores 0.
      this.severity = Math.max(0.0F, Math.min(100.0F, value));
   }

   public String getBondedPartyUuid() {
      return this.bondedPartyUuid;
   }

   public void setBondedPartyUuid(@Nullable String value) {
      // Null becomes the empty string, matching the constructor default; setSourceOathId does the
      // same.
      this.bondedPartyUuid = value == null ? "" : value;
   }

   public String getSourceOathId() {
      return this.sourceOathId;
   }

   public void setSourceOathId(@Nullable String value) {
      this.sourceOathId = value == null ? "" : value;
   }

   public long getLastReminderMillis() {
      return this.lastReminderMillis;
   }

   public void setLastReminderMillis(long value) {
      this.lastReminderMillis = value;
   }
}
