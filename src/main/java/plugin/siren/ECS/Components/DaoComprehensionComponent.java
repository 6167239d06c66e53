/*
 * Holds one entity's comprehension state for the cultivation plugin's ECS. It keeps a non-negative
 * heavenly value and its last announced rank, and a map of positive personal amounts per key. It
 * also keeps sets of manifested keys, credited site ids and experienced element names, plus
 * several millisecond timestamps and an enlightenment counter. CODEC stores each collection as one
 * comma-joined string through private converters that rebuild the collection from scratch on load.
 * Public readers hand out read-only views rather than the live collections.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

public class DaoComprehensionComponent implements Component<EntityStore> {
   /**
    * The scalar fields are assigned directly while collections go through the string converters
    * below, so values loaded here bypass the clamping in setHeavenly and setEnlightenmentCount.
    */
   public static final BuilderCodec<DaoComprehensionComponent> CODEC = BuilderCodec.builder(DaoComprehensionComponent.class, DaoComprehensionComponent::new).append(new KeyedCodec<Float>("Heavenly", Codec.FLOAT), (component, value) -> component.heavenly = value, component -> component.heavenly).add().append(new KeyedCodec<String>("HeavenlyAnnouncedRank", Codec.STRING), (component, value) -> component.heavenlyAnnouncedRank = value, component -> component.heavenlyAnnouncedRank).add().append(new KeyedCodec<String>("Personal", Codec.STRING), (component, value) -> component.setPersonalString(value), component -> component.getPersonalString()).add().append(new KeyedCodec<String>("Manifested", Codec.STRING), (component, value) -> component.setManifestedString(value), component -> component.getManifestedString()).add().append(new KeyedCodec<String>("CreditedSpaceRealmSites", Codec.STRING), (component, value) -> component.setCreditedSpaceRealmSitesString(value), component -> component.getCreditedSpaceRealmSitesString()).add().append(new KeyedCodec<Long>("DevilDaoLastTouchedMillis", Codec.LONG), (component, value) -> component.devilDaoLastTouchedMillis = value, component -> component.devilDaoLastTouchedMillis).add().append(new KeyedCodec<String>("ElementsExperienced", Codec.STRING), (component, value) -> component.setElementsExperiencedString(value), component -> component.getElementsExperiencedString()).add().append(new KeyedCodec<Long>("SetAsideMillis", Codec.LONG), (component, value) -> component.setAsideMillis = value, component -> component.setAsideMillis).add().append(new KeyedCodec<Long>("EnlightenmentMillis", Codec.LONG), (component, value) -> component.enlightenmentMillis = value, component -> component.enlightenmentMillis).add().append(new KeyedCodec<Integer>("EnlightenmentCount", Codec.INTEGER), (component, value) -> component.enlightenmentCount = value, component -> component.enlightenmentCount).add().build();
   private float heavenly;
   private String heavenlyAnnouncedRank = "";
   /**
    * The public setter and setPersonalString both drop zero or negative amounts, and insertion
    * order fixes the order getPersonalString writes.
    */
   private final Map<String, Float> personal = new LinkedHashMap<>();
   /**
    * These insertion-ordered sets keep the persisted comma lists in first-added order, and a
    * repeated add is ignored.
    */
   private final Set<String> manifested = new LinkedHashSet<>();
   private final Set<String> creditedSpaceRealmSites = new LinkedHashSet<>();
   private long devilDaoLastTouchedMillis;
   private final Set<String> elementsExperienced = new LinkedHashSet<>();
   private long setAsideMillis;
   private long enlightenmentMillis;
   private int enlightenmentCount;

   /**
    * Fetched from the plugin instance returned by Cultivation.get() on each call rather than
    * cached here.
    */
   public static ComponentType<EntityStore, DaoComprehensionComponent> getComponentType() {
      return Cultivation.get().getDaoComprehensionComponentType();
   }

   public DaoComprehensionComponent() {
   }

   /**
    * Copies each collection element by element into this instance's own collections, so the copy
    * and the original can change independently; strings are shared since they are immutable.
    */
   public DaoComprehensionComponent(DaoComprehensionComponent other) {
      this.heavenly = other.heavenly;
      this.heavenlyAnnouncedRank = other.heavenlyAnnouncedRank;
      this.personal.putAll(other.personal);
      this.manifested.addAll(other.manifested);
      this.creditedSpaceRealmSites.addAll(other.creditedSpaceRealmSites);
      this.devilDaoLastTouchedMillis = other.devilDaoLastTouchedMillis;
      this.elementsExperienced.addAll(other.elementsExperienced);
      this.setAsideMillis = other.setAsideMillis;
      this.enlightenmentMillis = other.enlightenmentMillis;
      this.enlightenmentCount = other.enlightenmentCount;
   }

   @Override
   @Nullable
   public Component<EntityStore> clone() {
      return new DaoComprehensionComponent(this);
   }

   public float getHeavenly() {
      return this.heavenly;
   }

   public void setHeavenly(float value) {
      // Negative input is stored as zero, e.g. setHeavenly(-3.5f) leaves heavenly at 0.0.
      this.heavenly = Math.max(0.0F, value);
   }

   @javax.annotation.Nonnull
   public String getHeavenlyAnnouncedRank() {
      return this.heavenlyAnnouncedRank;
   }

   public void setHeavenlyAnnouncedRank(@Nullable String rankName) {
      // Null is normalised to the empty string so the getter's non-null promise holds for setter
      // input.
      this.heavenlyAnnouncedRank = rankName == null ? "" : rankName;
   }

   public float getPersonalComprehension(@javax.annotation.Nonnull String key) {
      // A missing key reads as 0.0, which matches the setter removing a key instead of storing
      // zero.
      return this.personal.getOrDefault(key, 0.0F);
   }

   public void setPersonalComprehension(@javax.annotation.Nonnull String key, float value) {
      // A zero or negative value clears the entry, so setting 0.0 for a stored key also drops it
      // from getComprehendedKeys.
      if (value <= 0.0F) {
         this.personal.remove(key);
      } else {
         this.personal.put(key, value);
      }
   }

   @javax.annotation.Nonnull
   public Set<String> getComprehendedKeys() {
      // This is a read-only view over the live key set, so later map changes show through it, but
      // callers cannot add or remove keys.
      return Collections.unmodifiableSet(this.personal.keySet());
   }

   public boolean isManifested(@javax.annotation.Nonnull String key) {
      return this.manifested.contains(key);
   }

   public boolean addManifested(@javax.annotation.Nonnull String key) {
      // Returns false when the key was already present, so a caller can tell a first addition from
      // a repeat.
      return this.manifested.add(key);
   }

   public boolean removeManifested(@javax.annotation.Nonnull String key) {
      return this.manifested.remove(key);
   }

   public int getManifestedCount() {
      return this.manifested.size();
   }

   @javax.annotation.Nonnull
   public Set<String> getManifestedKeys() {
      return Collections.unmodifiableSet(this.manifested);
   }

   public boolean isSpaceRealmSiteCredited(@javax.annotation.Nonnull String siteId) {
      return this.creditedSpaceRealmSites.contains(siteId);
   }

   public boolean addCreditedSpaceRealmSite(@javax.annotation.Nonnull String siteId) {
      // Same add semantics: false means the site id was already credited.
      return this.creditedSpaceRealmSites.add(siteId);
   }

   public long getDevilDaoLastTouchedMillis() {
      return this.devilDaoLastTouchedMillis;
   }

   public void setDevilDaoLastTouchedMillis(long millis) {
      this.devilDaoLastTouchedMillis = millis;
   }

   public boolean hasExperiencedElement(@javax.annotation.Nonnull String elementName) {
      return this.elementsExperienced.contains(elementName);
   }

   public boolean addExperiencedElement(@javax.annotation.Nonnull String elementName) {
      return this.elementsExperienced.add(elementName);
   }

   public long getSetAsideMillis() {
      return this.setAsideMillis;
   }

   public void setSetAsideMillis(long millis) {
      this.setAsideMillis = millis;
   }

   public long getEnlightenmentMillis() {
      return this.enlightenmentMillis;
   }

   public void setEnlightenmentMillis(long millis) {
      this.enlightenmentMillis = millis;
   }

   public int getEnlightenmentCount() {
      return this.enlightenmentCount;
   }

   public void setEnlightenmentCount(int count) {
      // Negative counts clamp to zero, e.g. setEnlightenmentCount(-2) stores 0.
      this.enlightenmentCount = Math.max(0, count);
   }

   public void incrementEnlightenmentCount() {
      this.enlightenmentCount++;
   }

   // Persisted as "key=value,key=value,..."
   private String getPersonalString() {
      StringBuilder sb = new StringBuilder();

      // Walks entries in insertion order and puts a comma before every entry but the first. For
      // example, {a=1.5, b=2.0} gives "a=1.5,b=2.0", and an empty map gives the empty string.
      for (Map.Entry<String, Float> e : this.personal.entrySet()) {
         if (sb.length() > 0) {
            sb.append(',');
         }

         sb.append(e.getKey()).append('=').append(e.getValue());
      }

      return sb.toString();
   }

   private void setPersonalString(@Nullable String value) {
      // Clearing first makes a load replace rather than merge, so null or blank input leaves the
      // map empty.
      this.personal.clear();
      if (value != null && !value.isBlank()) {
         for (String entry : value.split(",")) {
            // 61 is the character code of '=', so eq is the first '=' in the entry, and eq > 0
            // rejects entries with no '=' or an empty key part. A key holding ',' or '=' therefore
            // cannot be read back as written.
            int eq = entry.indexOf(61);
            if (eq > 0) {
               String key = entry.substring(0, eq).trim();
               if (!key.isEmpty()) {
                  // A bad pair is skipped on its own without stopping the load. For example, "
                  // a=1.5,b=x,=2,c=-1" yields only a=1.5: b fails parsing, "=2" has eq 0, and c is
                  // not positive.
                  try {
                     float amount = Float.parseFloat(entry.substring(eq + 1));
                     if (amount > 0.0F) {
                        this.personal.put(key, amount);
                     }
                  } catch (NumberFormatException ignored) {
                  }
               }
            }
         }

      }
   }

   private String getManifestedString() {
      // Members are joined with no escaping, so a member containing a comma would split into two
      // on reload.
      return String.join(",", this.manifested);
   }

   private void setManifestedString(@Nullable String value) {
      this.manifested.clear();
      if (value != null && !value.isBlank()) {
         // Splits on commas, trims each part and skips empty ones; e.g. " x, ,y,x" becomes {x, y},
         // with the repeated x collapsing in the set.
         for (String key : value.split(",")) {
            String trimmed = key.trim();
            if (!trimmed.isEmpty()) {
               this.manifested.add(trimmed);
            }
         }

      }
   }

   private String getCreditedSpaceRealmSitesString() {
      return String.join(",", this.creditedSpaceRealmSites);
   }

   private void setCreditedSpaceRealmSitesString(@Nullable String value) {
      this.creditedSpaceRealmSites.clear();
      if (value != null && !value.isBlank()) {
         // Parses the same way as setManifestedString: trimmed, non-empty, de-duplicated.
         for (String key : value.split(",")) {
            String trimmed = key.trim();
            if (!trimmed.isEmpty()) {
               this.creditedSpaceRealmSites.add(trimmed);
            }
         }

      }
   }

   private String getElementsExperiencedString() {
      return String.join(",", this.elementsExperienced);
   }

   private void setElementsExperiencedString(@Nullable String value) {
      this.elementsExperienced.clear();
      if (value != null && !value.isBlank()) {
         // Parses the same way as setManifestedString: trimmed, non-empty, de-duplicated.
         for (String name : value.split(",")) {
            String trimmed = name.trim();
            if (!trimmed.isEmpty()) {
               this.elementsExperienced.add(trimmed);
            }
         }

      }
   }
}
