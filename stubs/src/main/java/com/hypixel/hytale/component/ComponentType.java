/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;

import javax.annotation.Nullable;

/** The registered handle of a component class; also a query matching entities that hold it. */
public final class ComponentType<ECS_TYPE, T extends Component<ECS_TYPE>> implements Query<ECS_TYPE> {
    private final int index;
    private final String id;
    private final Class<T> type;
    private final Supplier<T> factory;
    @Nullable
    private final BuilderCodec<T> codec;

    ComponentType(int index, String id, Class<T> type, Supplier<T> factory, @Nullable BuilderCodec<T> codec) {
        this.index = index;
        this.id = id;
        this.type = type;
        this.factory = factory;
        this.codec = codec;
    }

    public int getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    public Class<T> getTypeClass() {
        return type;
    }

    public T newInstance() {
        return factory.get();
    }

    @Nullable
    public BuilderCodec<T> getCodec() {
        return codec;
    }

    @Override
    public boolean test(Ref<ECS_TYPE> ref) {
        return ref.getComponent(this) != null;
    }

    @Override
    public String toString() {
        return id;
    }
}
