/*
 * Describes one manual entry that the codec reads and writes under four keys. Its string getters
 * turn null into an empty string, so callers can test with isEmpty instead of checking for null.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One configured cultivation manual: the item that carries it, the technique and/or skill-tree
 * node it teaches (empty for none, {@code "*"} as techniqueId for a technique rolled when read),
 * and its loot weight.
 */
public class ManualEntry {

    public static final BuilderCodec<ManualEntry> CODEC =
            BuilderCodec.builder(ManualEntry.class, ManualEntry::new)
                    .append(new KeyedCodec<>("ItemId", Codec.STRING),
                            (e, v) -> e.ItemId = v, e -> e.ItemId).add()
                    .append(new KeyedCodec<>("TechniqueId", Codec.STRING),
                            (e, v) -> e.TechniqueId = v, e -> e.TechniqueId).add()
                    .append(new KeyedCodec<>("SkillNodeId", Codec.STRING),
                            (e, v) -> e.SkillNodeId = v, e -> e.SkillNodeId).add()
                    .append(new KeyedCodec<>("Weight", Codec.FLOAT),
                            (e, v) -> e.Weight = v, e -> e.Weight).add()
                    .build();

    private String ItemId = "";
    private String TechniqueId = "";
    private String SkillNodeId = "";
    /**
     * The weight is 1 when the entry is built by the no-argument constructor.
     */
    private float Weight = 1.0f;

    public ManualEntry() {
    }

    public ManualEntry(String itemId, String techniqueId, String skillNodeId, float weight) {
        this.ItemId = itemId;
        this.TechniqueId = techniqueId;
        this.SkillNodeId = skillNodeId;
        this.Weight = weight;
    }

    public String getItemId() {
        // The item id is also trimmed, so surrounding spaces are dropped; the technique and
        // skill-node ids keep theirs.
        return ItemId == null ? "" : ItemId.trim();
    }

    public String getTechniqueId() {
        return TechniqueId == null ? "" : TechniqueId;
    }

    public String getSkillNodeId() {
        return SkillNodeId == null ? "" : SkillNodeId;
    }

    public float getWeight() {
        // Returned without clamping, so a zero or negative weight from the file reaches callers as
        // written.
        return Weight;
    }
}
