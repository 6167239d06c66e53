package plugin.siren.Utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.codec.Codec;

import javax.annotation.Nullable;

/**
 * A number codec for values typed into page inputs: accepts a JSON number or a numeric string
 * (surrounding blanks and a decimal comma allowed), and reads anything else — blank, text, NaN,
 * infinity — as {@code null} instead of failing.
 */
public final class LenientDoubleCodec implements Codec<Double> {

    public static final LenientDoubleCodec INSTANCE = new LenientDoubleCodec();

    private LenientDoubleCodec() {
    }

    @Override
    public JsonElement encode(Double value) {
        return new JsonPrimitive(value);
    }

    @Nullable
    @Override
    public Double decode(JsonElement json) {
        if (json == null || !json.isJsonPrimitive()) return null;
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        double value;
        if (primitive.isNumber()) {
            value = primitive.getAsDouble();
        } else if (primitive.isString()) {
            String text = primitive.getAsString().trim().replace(',', '.');
            if (text.isEmpty()) return null;
            try {
                value = Double.parseDouble(text);
            } catch (NumberFormatException notANumber) {
                return null;
            }
        } else {
            return null;
        }
        return Double.isFinite(value) ? value : null;
    }
}
