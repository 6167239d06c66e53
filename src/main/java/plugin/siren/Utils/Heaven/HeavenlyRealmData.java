/*
 * Stores one integer, zero by default, and reads and writes it through a builder codec under the
 * key CarvedGeometryVersion.
 */
package plugin.siren.Utils.Heaven;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class HeavenlyRealmData {

    /**
     * Decoding makes an instance with the no-argument constructor and then applies the setter
     * lambda to the keyed integer; encoding reads the field back through the getter lambda.
     */
    public static final BuilderCodec<HeavenlyRealmData> CODEC = BuilderCodec.builder(
            HeavenlyRealmData.class,
            HeavenlyRealmData::new)
            .append(
                    new KeyedCodec<>("CarvedGeometryVersion", Codec.INTEGER),
                    (data, value) -> data.CarvedGeometryVersion = value,
                    data -> data.CarvedGeometryVersion)
            .add()
            .build();

    private int CarvedGeometryVersion = 0;

    public int getCarvedGeometryVersion() { return CarvedGeometryVersion; }
    public void setCarvedGeometryVersion(int value) { this.CarvedGeometryVersion = value; }
}
