/*
 * Holds a catalog of web-store entries and a sync time, which CODEC reads and writes under the
 * keys Entries and Last-Sync-Millis.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/** Catalog of web-store entries plus the last sync timestamp. */
public class WebStoreData {

    /**
     * Starts empty so a new instance has no entries rather than null.
     */
    private WebStoreEntry[] Entries = new WebStoreEntry[0];
    private long LastSyncMillis;

    /**
     * The codec lambdas read and write the fields directly, bypassing the getters and setters.
     */
    public static final BuilderCodec<WebStoreData> CODEC = BuilderCodec.builder(WebStoreData.class, WebStoreData::new)
        .append(
            new KeyedCodec<>("Entries", ArrayCodec.ofBuilderCodec(WebStoreEntry.CODEC, WebStoreEntry[]::new)),
            (data, value) -> data.Entries = value,
            data -> data.Entries
        ).add()
        .append(
            new KeyedCodec<>("Last-Sync-Millis", Codec.LONG),
            (data, value) -> data.LastSyncMillis = value,
            data -> data.LastSyncMillis
        ).add()
        .build();

    /**
     * Guards against setEntries(null); otherwise returns the live field, so edits to the array
     * change this object.
     */
    public WebStoreEntry[] getEntries() { return this.Entries == null ? new WebStoreEntry[0] : this.Entries; }
    public void setEntries(WebStoreEntry[] entries) { this.Entries = entries; }
    public long getLastSyncMillis() { return this.LastSyncMillis; }
    public void setLastSyncMillis(long value) { this.LastSyncMillis = value; }
}
