/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component;

import java.util.List;

import javax.annotation.Nullable;

/** The entities a system visits in one pass, addressed by index. */
public final class ArchetypeChunk<ECS_TYPE> {
    private final List<Ref<ECS_TYPE>> refs;

    ArchetypeChunk(List<Ref<ECS_TYPE>> refs) {
        this.refs = refs;
    }

    public int size() {
        return refs.size();
    }

    public Ref<ECS_TYPE> getReferenceTo(int index) {
        return refs.get(index);
    }

    @Nullable
    public <T extends Component<ECS_TYPE>> T getComponent(int index, ComponentType<ECS_TYPE, T> type) {
        return refs.get(index).getComponent(type);
    }
}
