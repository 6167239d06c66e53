package plugin.siren.Utils.Realm;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Persisted container for materialised Secret Realm sites.
 */
public class SecretRealmsData {
    /**
     * Codec for {@link SecretRealmsData}.
     */
    public static final BuilderCodec<SecretRealmsData> CODEC = BuilderCodec.builder(SecretRealmsData.class, SecretRealmsData::new)
            .append(
                    new KeyedCodec<SecretRealmSite[]>("Realms", ArrayCodec.ofBuilderCodec(SecretRealmSite.CODEC, SecretRealmSite[]::new)),
                    (data, value) -> data.Realms = value,
                    data -> data.Realms
            ).add()
            .build();

    /** All persisted realm sites. Defaults to an empty array. */
    private SecretRealmSite[] Realms = new SecretRealmSite[0];

    /**
     * @return array of sites serialised by this container
     */
    public SecretRealmSite[] getRealms() {
        return Realms;
    }

    /**
     * @param realms sites to persist
     */
    public void setRealms(SecretRealmSite[] realms) {
        this.Realms = realms;
    }
}
