/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.codec;

/** A codec stored under a key of a JSON object. */
public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;
    private final boolean required;

    public KeyedCodec(String key, Codec<T> codec) {
        this(key, codec, false);
    }

    public KeyedCodec(String key, Codec<T> codec, boolean required) {
        this.key = key;
        this.codec = codec;
        this.required = required;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getCodec() {
        return codec;
    }

    public boolean isRequired() {
        return required;
    }
}
