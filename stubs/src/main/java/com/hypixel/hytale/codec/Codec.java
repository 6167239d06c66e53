/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.function.Function;

/** Turns a value into JSON and back. */
public interface Codec<T> {
    JsonElement encode(T value);

    T decode(JsonElement json);

    Codec<String> STRING = of(JsonPrimitive::new, JsonElement::getAsString);
    Codec<Boolean> BOOLEAN = of(JsonPrimitive::new, JsonElement::getAsBoolean);
    Codec<Integer> INTEGER = of(JsonPrimitive::new, JsonElement::getAsInt);
    Codec<Long> LONG = of(JsonPrimitive::new, JsonElement::getAsLong);
    Codec<Float> FLOAT = of(JsonPrimitive::new, JsonElement::getAsFloat);
    Codec<Double> DOUBLE = of(JsonPrimitive::new, JsonElement::getAsDouble);

    static <T> Codec<T> of(Function<T, JsonElement> encoder, Function<JsonElement, T> decoder) {
        return new Codec<>() {
            @Override
            public JsonElement encode(T value) {
                return encoder.apply(value);
            }

            @Override
            public T decode(JsonElement json) {
                return decoder.apply(json);
            }
        };
    }
}
