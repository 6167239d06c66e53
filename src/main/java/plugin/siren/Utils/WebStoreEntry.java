/*
 * Pairs a product string with an array of UUID strings, serialized by CODEC as "Product" and a
 * string-array field "Uuids".
 */
package plugin.siren.Utils;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class WebStoreEntry {

    public static final BuilderCodec<WebStoreEntry> CODEC = BuilderCodec.builder(WebStoreEntry.class, WebStoreEntry::new)
        .append(new KeyedCodec<>("Product", Codec.STRING),
            (entry, value) -> entry.Product = value,
            entry -> entry.Product)
        .add()
        .append(new KeyedCodec<>("Uuids", new ArrayCodec<>(Codec.STRING, String[]::new)),
            (entry, value) -> entry.Uuids = value,
            entry -> entry.Uuids)
        .add()
        .build();

    private String Product = "";
    private String[] Uuids = new String[0];

    public WebStoreEntry() {
    }

    /**
     * Keeps the given array reference itself, so later changes to the caller's array show through
     * getUuids.
     */
    public WebStoreEntry(String product, String[] uuids) {
        this.Product = product;
        this.Uuids = uuids;
    }

    public String getProduct() {
        return this.Product;
    }

    public String[] getUuids() {
        // A null array, for example from the constructor, is returned as a new empty array.
        // Otherwise the stored array itself is returned, so caller edits change this entry.
        return this.Uuids == null ? new String[0] : this.Uuids;
    }

}
