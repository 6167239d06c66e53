package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One trait a Life-Bound item can roll when it is bound. Armor traits roll only on armor, the
 * others only on everything else. A trait grants {@code Amount-Per-Level} per item level (capped
 * at {@code Max-Amount}) and, optionally, names a technique that awakens at {@code Unlock-Level}.
 */
public class LifeBoundTrait {

    public static final BuilderCodec<LifeBoundTrait> CODEC =
            BuilderCodec.builder(LifeBoundTrait.class, LifeBoundTrait::new)
                    .append(new KeyedCodec<>("Id", Codec.STRING),
                            (t, v) -> t.Id = v, t -> t.Id).add()
                    .append(new KeyedCodec<>("Armor", Codec.BOOLEAN),
                            (t, v) -> t.Armor = v, t -> t.Armor).add()
                    .append(new KeyedCodec<>("Weight", Codec.FLOAT),
                            (t, v) -> t.Weight = v, t -> t.Weight).add()
                    .append(new KeyedCodec<>("BenefitKey", Codec.STRING),
                            (t, v) -> t.BenefitKey = v, t -> t.BenefitKey).add()
                    .append(new KeyedCodec<>("AmountPerLevel", Codec.FLOAT),
                            (t, v) -> t.AmountPerLevel = v, t -> t.AmountPerLevel).add()
                    .append(new KeyedCodec<>("MaxAmount", Codec.FLOAT),
                            (t, v) -> t.MaxAmount = v, t -> t.MaxAmount).add()
                    .append(new KeyedCodec<>("UnlockTechnique", Codec.STRING),
                            (t, v) -> t.UnlockTechnique = v, t -> t.UnlockTechnique).add()
                    .append(new KeyedCodec<>("UnlockLevel", Codec.INTEGER),
                            (t, v) -> t.UnlockLevel = v, t -> t.UnlockLevel).add()
                    .build();

    private String Id = "";
    private boolean Armor;
    private float Weight = 1.0f;
    private String BenefitKey = "";
    private float AmountPerLevel;
    private float MaxAmount;
    private String UnlockTechnique = "";
    private int UnlockLevel;

    public LifeBoundTrait() {
    }

    public LifeBoundTrait(String id, boolean armor, float weight, String benefitKey, float amountPerLevel,
                          float maxAmount, String unlockTechnique, int unlockLevel) {
        this.Id = id;
        this.Armor = armor;
        this.Weight = weight;
        this.BenefitKey = benefitKey;
        this.AmountPerLevel = amountPerLevel;
        this.MaxAmount = maxAmount;
        this.UnlockTechnique = unlockTechnique;
        this.UnlockLevel = unlockLevel;
    }

    public String getId() {
        return Id == null ? "" : Id;
    }

    public boolean isArmor() {
        return Armor;
    }

    public float getWeight() {
        return Math.max(0f, Weight);
    }

    public String getBenefitKey() {
        return BenefitKey == null ? "" : BenefitKey;
    }

    /** What the trait grants at {@code level}: Amount-Per-Level per level, capped at Max-Amount. */
    public float getAmount(int level) {
        float amount = Math.max(0, level) * AmountPerLevel;
        return MaxAmount > 0f ? Math.min(amount, MaxAmount) : amount;
    }

    public String getUnlockTechnique() {
        return UnlockTechnique == null ? "" : UnlockTechnique;
    }

    /** Whether the trait names a technique and {@code level} has reached its unlock level. */
    public boolean hasUnlockedTechnique(int level) {
        return !getUnlockTechnique().isBlank() && level >= UnlockLevel;
    }
}
