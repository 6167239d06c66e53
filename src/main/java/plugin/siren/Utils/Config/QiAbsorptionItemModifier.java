package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One entry of the Spirit Vein config's Qi-Absorption-Item-Modifiers: while a meditating player
 * holds the item with this id in the active hotbar slot, Spirit Vein Qi is drawn this many times
 * as fast.
 */
public class QiAbsorptionItemModifier {

    public static final BuilderCodec<QiAbsorptionItemModifier> CODEC = BuilderCodec.builder(QiAbsorptionItemModifier.class, QiAbsorptionItemModifier::new)
            .append(new KeyedCodec<>("Item-Id", Codec.STRING), (c, s) -> c.ItemId = s, c -> c.ItemId).add()
            .append(new KeyedCodec<>("Multiplier", Codec.FLOAT), (c, f) -> c.Multiplier = f, c -> c.Multiplier).add()
            .build();

    private String ItemId = "";
    private float Multiplier = 1f;

    public QiAbsorptionItemModifier() {
    }

    public QiAbsorptionItemModifier(String itemId, float multiplier) {
        this.ItemId = itemId;
        this.Multiplier = multiplier;
    }

    public String getItemId() { return ItemId; }

    public float getMultiplier() { return Multiplier; }
}
