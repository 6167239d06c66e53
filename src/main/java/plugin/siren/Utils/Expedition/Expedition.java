package plugin.siren.Utils.Expedition;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * An expedition — a timed assignment of a beast species for a cultivator. The expedition
 * completes when {@link #endMillis} is reached; ready state is computed lazily via
 * {@link #isReady(long)}.
 */
public class Expedition {
  public static final BuilderCodec<Expedition> CODEC =
      BuilderCodec.builder(Expedition.class, Expedition::new)
          .append(new KeyedCodec<>("OwnerUuid", Codec.STRING),
              (e, v) -> e.ownerUuid = v, e -> e.ownerUuid).add()
          .append(new KeyedCodec<>("TypeId", Codec.STRING),
              (e, v) -> e.typeId = v, e -> e.typeId).add()
          .append(new KeyedCodec<>("SpeciesRoleId", Codec.STRING),
              (e, v) -> e.speciesRoleId = v, e -> e.speciesRoleId).add()
          .append(new KeyedCodec<>("BeastGlobalLevel", Codec.INTEGER),
              (e, v) -> e.beastGlobalLevel = v, e -> e.beastGlobalLevel).add()
          .append(new KeyedCodec<>("StartMillis", Codec.LONG),
              (e, v) -> e.startMillis = v, e -> e.startMillis).add()
          .append(new KeyedCodec<>("EndMillis", Codec.LONG),
              (e, v) -> e.endMillis = v, e -> e.endMillis).add()
          .append(new KeyedCodec<>("Claimed", Codec.BOOLEAN),
              (e, v) -> e.claimed = v, e -> e.claimed).add()
          .append(new KeyedCodec<>("DeliveredAmount", Codec.INTEGER),
              (e, v) -> e.deliveredAmount = v, e -> e.deliveredAmount).add()
          .append(new KeyedCodec<>("ManualRolled", Codec.BOOLEAN),
              (e, v) -> e.manualRolled = v, e -> e.manualRolled).add()
          .append(new KeyedCodec<>("ManualItemId", Codec.STRING),
              (e, v) -> e.manualItemId = v, e -> e.manualItemId).add()
          .append(new KeyedCodec<>("XpGranted", Codec.BOOLEAN),
              (e, v) -> e.xpGranted = v, e -> e.xpGranted).add()
          .build();

  /** Owning cultivator UUID, in string form. */
  private String ownerUuid = "";
  /** Expedition type id. */
  private String typeId = "";
  /** Beast species in use during this expedition. */
  private String speciesRoleId = "";
  /** Beast global level snapshot. */
  private int beastGlobalLevel;
  private long startMillis;
  private long endMillis;
  /** Set true once the rewards have been claimed. */
  private boolean claimed;
  /** Resolved drop amount. */
  private int deliveredAmount;
  /** True once a manual-harvest expedition has rolled its drop. */
  private boolean manualRolled;
  /** Item id of the manual roll. */
  private String manualItemId = "";
  /** True once beast XP has been granted for this expedition. */
  private boolean xpGranted;

  public Expedition() {}

  public Expedition(String ownerUuid, String typeId, String speciesRoleId, int beastGlobalLevel,
                    long startMillis, long endMillis) {
    this.ownerUuid = ownerUuid;
    this.typeId = typeId;
    this.speciesRoleId = speciesRoleId;
    this.beastGlobalLevel = beastGlobalLevel;
    this.startMillis = startMillis;
    this.endMillis = endMillis;
  }

  public String getOwnerUuid() { return ownerUuid; }
  public String getTypeId() { return typeId; }
  public String getSpeciesRoleId() { return speciesRoleId; }
  public int getBeastGlobalLevel() { return beastGlobalLevel; }
  public long getStartMillis() { return startMillis; }
  public long getEndMillis() { return endMillis; }

  public boolean isReady(long nowMillis) {
    return nowMillis >= endMillis;
  }

  public long remainingMillis(long nowMillis) {
    return Math.max(0L, endMillis - nowMillis);
  }

  public boolean isClaimed() { return claimed; }
  public void setClaimed(boolean claimed) { this.claimed = claimed; }

  public int getDeliveredAmount() { return deliveredAmount; }
  public void setDeliveredAmount(int deliveredAmount) { this.deliveredAmount = deliveredAmount; }

  public boolean isManualRolled() { return manualRolled; }
  public void setManualRolled(boolean manualRolled) { this.manualRolled = manualRolled; }

  public String getManualItemId() { return manualItemId; }
  public void setManualItemId(String manualItemId) {
    this.manualItemId = manualItemId == null ? "" : manualItemId;
  }

  public boolean isXpGranted() { return xpGranted; }
  public void setXpGranted(boolean xpGranted) { this.xpGranted = xpGranted; }
}
