/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Ref;

/** Which entities a system visits. */
public interface Query<ECS_TYPE> {
    boolean test(Ref<ECS_TYPE> ref);

    @SafeVarargs
    static <ECS_TYPE> Query<ECS_TYPE> and(Query<ECS_TYPE>... queries) {
        Query<ECS_TYPE>[] parts = queries.clone();
        return ref -> {
            for (Query<ECS_TYPE> part : parts) {
                if (!part.test(ref)) return false;
            }
            return true;
        };
    }

    static <ECS_TYPE> Query<ECS_TYPE> not(Query<ECS_TYPE> query) {
        return ref -> !query.test(ref);
    }

    static <ECS_TYPE> Query<ECS_TYPE> any() {
        return ref -> true;
    }
}
