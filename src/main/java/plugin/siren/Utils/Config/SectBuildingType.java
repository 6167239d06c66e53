/*
 * Describes one kind of sect building. It is either decoded from the catalogue by CODEC or built
 * in code through the four-argument constructor, and it is read back through getters that guard
 * the stored values. The two permission settings stay as text and are turned into LandPermissions
 * by LandPermissions.parse on each call. getTranslationKey builds the display key from the guarded
 * id.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import plugin.siren.Utils.Land.LandPermissions;

/**
 * One entry of the sect building catalogue: what a plot of that kind does for meditation, the
 * sect level it needs, whether the sect Dao presses on it from the start, and the land
 * permissions a newly claimed plot of that kind starts with.
 */
public class SectBuildingType {

    /**
     * Keys match the field names one to one. The two permission keys are plain strings, so a typo
     * in them is only met when the getters parse them, not while decoding.
     */
    public static final BuilderCodec<SectBuildingType> CODEC =
            BuilderCodec.builder(SectBuildingType.class, SectBuildingType::new)
                    .append(new KeyedCodec<>("Id", Codec.STRING),
                            (t, v) -> t.Id = v, t -> t.Id).add()
                    .append(new KeyedCodec<>("MeditationMultiplier", Codec.FLOAT),
                            (t, v) -> t.MeditationMultiplier = v, t -> t.MeditationMultiplier).add()
                    .append(new KeyedCodec<>("RequiredSectLevel", Codec.INTEGER),
                            (t, v) -> t.RequiredSectLevel = v, t -> t.RequiredSectLevel).add()
                    .append(new KeyedCodec<>("DaoActiveByDefault", Codec.BOOLEAN),
                            (t, v) -> t.DaoActiveByDefault = v, t -> t.DaoActiveByDefault).add()
                    // Comma-separated LandAction ids ("all" or blank allowed).
                    .append(new KeyedCodec<>("DefaultOutsiderPermissions", Codec.STRING),
                            (t, v) -> t.DefaultOutsiderPermissions = v, t -> t.DefaultOutsiderPermissions).add()
                    .append(new KeyedCodec<>("DefaultMemberPermissions", Codec.STRING),
                            (t, v) -> t.DefaultMemberPermissions = v, t -> t.DefaultMemberPermissions).add()
                    .build();

    private String Id = "";
    private float MeditationMultiplier = 1.0f;
    private int RequiredSectLevel = 1;
    private boolean DaoActiveByDefault = true;
    private String DefaultOutsiderPermissions = "";
    /**
     * Members default to "all" and outsiders to an empty string. A catalogue entry that leaves out
     * both keys therefore has these two strings parsed.
     */
    private String DefaultMemberPermissions = "all";

    /**
     * Used by CODEC as its factory; every field keeps the default above until a key is decoded
     * into it.
     */
    public SectBuildingType() {
    }

    /**
     * Sets only the four meditation and level values; both permission strings keep their defaults.
     */
    public SectBuildingType(String id, float meditationMultiplier, int requiredSectLevel, boolean daoActiveByDefault) {
        this.Id = id;
        this.MeditationMultiplier = meditationMultiplier;
        this.RequiredSectLevel = requiredSectLevel;
        this.DaoActiveByDefault = daoActiveByDefault;
    }

    public String getId() {
        // A null id becomes "", so getTranslationKey never puts "null" into a key.
        return Id == null ? "" : Id;
    }

    public float getMeditationMultiplier() {
        // Negative multipliers read as 0.
        return Math.max(0f, MeditationMultiplier);
    }

    public int getRequiredSectLevel() {
        // Negative levels read as 0, even though the field default is 1.
        return Math.max(0, RequiredSectLevel);
    }

    public boolean isDaoActiveByDefault() {
        return DaoActiveByDefault;
    }

    public LandPermissions getDefaultOutsiderPermissions() {
        // Each call parses the stored string again; no parsed value is kept on this object. The
        // member getter below works the same way.
        return LandPermissions.parse(DefaultOutsiderPermissions);
    }

    public LandPermissions getDefaultMemberPermissions() {
        return LandPermissions.parse(DefaultMemberPermissions);
    }

    public String getTranslationKey() {
        // For an id of "forge" this gives "server.cultivation.sect.building.forge". A null id
        // leaves the key ending in "building.".
        return "server.cultivation.sect.building." + getId();
    }
}
