/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.codec.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.validation.Validator;
import com.hypixel.hytale.logger.HytaleLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/** A codec for an object made by a factory and filled field by field through setters and getters. */
public class BuilderCodec<T> implements Codec<T> {
    private final Class<T> type;
    @Nullable
    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;
    private final String documentation;

    private BuilderCodec(Builder<T> builder) {
        this.type = builder.type;
        this.factory = builder.factory;
        this.fields = List.copyOf(builder.fields);
        this.documentation = builder.documentation;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) {
        return new Builder<>(type, factory);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory, BuilderCodec<? super T> parent) {
        Builder<T> builder = new Builder<>(type, factory);
        for (Field<? super T, ?> field : parent.fields) builder.fields.add(inherit(field));
        return builder;
    }

    /** The codec of an abstract base whose fields subclasses inherit. */
    public static <T> Builder<T> abstractBuilder(Class<T> type) {
        return new Builder<>(type, null);
    }

    @SuppressWarnings("unchecked")
    private static <T, S, F> Field<T, F> inherit(Field<S, F> field) {
        return new Field<>(field.key, (BiConsumer<T, F>) field.setter, (Function<T, F>) field.getter, field.validators);
    }

    public Class<T> getType() {
        return type;
    }

    public String getDocumentation() {
        return documentation;
    }

    public T newInstance() {
        if (factory == null) throw new IllegalStateException(type.getName() + " is abstract");
        return factory.get();
    }

    @Override
    public JsonElement encode(T value) {
        if (value == null) return JsonNull.INSTANCE;
        JsonObject object = new JsonObject();
        for (Field<T, ?> field : fields) field.encodeInto(value, object);
        return object;
    }

    @Override
    public T decode(JsonElement json) {
        T value = newInstance();
        decodeInto(json, value);
        return value;
    }

    /** Sets on the value each field that the JSON holds; the others keep their defaults. */
    public void decodeInto(JsonElement json, T value) {
        if (json == null || !json.isJsonObject()) return;
        JsonObject object = json.getAsJsonObject();
        for (Field<T, ?> field : fields) field.decodeFrom(object, value);
    }

    private record Field<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter, List<Validator<? super F>> validators) {
        void encodeInto(T value, JsonObject object) {
            F fieldValue = getter.apply(value);
            if (fieldValue != null) object.add(key.getKey(), key.getCodec().encode(fieldValue));
        }

        void decodeFrom(JsonObject object, T value) {
            JsonElement element = object.get(key.getKey());
            if (element == null || element.isJsonNull()) {
                if (key.isRequired()) HytaleLogger.getLogger().atWarning().log("Missing required key %s", key.getKey());
                return;
            }
            F fieldValue;
            try {
                fieldValue = key.getCodec().decode(element);
            } catch (RuntimeException e) {
                HytaleLogger.getLogger().atWarning().log("Bad value for %s: %s", key.getKey(), element);
                return;
            }
            for (Validator<? super F> validator : validators) {
                if (!validator.test(fieldValue)) {
                    HytaleLogger.getLogger().atWarning().log("Invalid value for %s: %s", key.getKey(), element);
                    return;
                }
            }
            setter.accept(value, fieldValue);
        }
    }

    public static class Builder<T> {
        private final Class<T> type;
        @Nullable
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();
        private String documentation = "";

        Builder(Class<T> type, @Nullable Supplier<T> factory) {
            this.type = type;
            this.factory = factory;
        }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, key, setter, getter);
        }

        public <F> Builder<T> addField(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return append(key, setter, getter).add();
        }

        public Builder<T> documentation(String text) {
            this.documentation = text;
            return this;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(this);
        }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> parent;
        private final KeyedCodec<F> key;
        private final BiConsumer<T, F> setter;
        private final Function<T, F> getter;
        private final List<Validator<? super F>> validators = new ArrayList<>();

        FieldBuilder(Builder<T> parent, KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            this.parent = parent;
            this.key = key;
            this.setter = setter;
            this.getter = getter;
        }

        public FieldBuilder<T, F> documentation(String text) {
            return this;
        }

        public FieldBuilder<T, F> addValidator(Validator<? super F> validator) {
            validators.add(validator);
            return this;
        }

        public Builder<T> add() {
            parent.fields.add(new Field<>(key, setter, getter, List.copyOf(validators)));
            return parent;
        }
    }
}
