/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.codec.validation;

import java.util.Set;
import java.util.function.Supplier;

/** Hands out a validator that accepts only the ids of one kind of asset. */
public final class ValidatorCache<T> {
    private final Supplier<Set<String>> ids;

    public ValidatorCache(Supplier<Set<String>> ids) {
        this.ids = ids;
    }

    public Validator<String> getValidator() {
        return id -> id != null && ids.get().contains(id);
    }
}
