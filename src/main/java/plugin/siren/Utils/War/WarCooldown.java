/*
 * Holds one sect's immunity from sieges as a name and an expiry instant in epoch milliseconds;
 * CODEC maps the two fields to the keys "SectName" and "ExpiryMillis", which lets WarsData store
 * arrays of them.
 */
package plugin.siren.Utils.War;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * A sect's immunity from sieges, expiring at the given epoch milliseconds.
 */
public class WarCooldown {

    /**
     * Decoding builds the object through the no-argument constructor and then runs each setter
     * lambda, so any field not set keeps its default: an empty name and expiry 0.
     */
    public static final BuilderCodec<WarCooldown> CODEC = BuilderCodec.builder(WarCooldown.class, WarCooldown::new)
            .append(new KeyedCodec<>("SectName", Codec.STRING),
                    (c, v) -> c.sectName = v, c -> c.sectName).add()
            .append(new KeyedCodec<>("ExpiryMillis", Codec.LONG),
                    (c, v) -> c.expiryMillis = v, c -> c.expiryMillis).add()
            .build();

    private String sectName = "";
    private long expiryMillis;

    /** Codec-only constructor. */
    public WarCooldown() {
    }

    /**
     * Package-private, so code outside this package gets instances only through decoding; both
     * values are stored as given.
     */
    WarCooldown(String sectName, long expiryMillis) {
        this.sectName = sectName;
        this.expiryMillis = expiryMillis;
    }

    public String getSectName() { return sectName; }

    public long getExpiryMillis() { return expiryMillis; }
}
