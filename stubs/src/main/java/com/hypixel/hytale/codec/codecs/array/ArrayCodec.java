/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.codec.codecs.array;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.function.IntFunction;

/** A JSON array of values of one codec. */
public class ArrayCodec<T> implements Codec<T[]> {
    private final Codec<T> element;
    private final IntFunction<T[]> factory;

    public ArrayCodec(Codec<T> element, IntFunction<T[]> factory) {
        this.element = element;
        this.factory = factory;
    }

    public static <T> ArrayCodec<T> ofBuilderCodec(BuilderCodec<T> element, IntFunction<T[]> factory) {
        return new ArrayCodec<>(element, factory);
    }

    @Override
    public JsonElement encode(T[] values) {
        JsonArray array = new JsonArray();
        if (values != null) {
            for (T value : values) array.add(element.encode(value));
        }
        return array;
    }

    @Override
    public T[] decode(JsonElement json) {
        JsonArray array = json.getAsJsonArray();
        T[] values = factory.apply(array.size());
        for (int i = 0; i < values.length; i++) values[i] = element.decode(array.get(i));
        return values;
    }
}
