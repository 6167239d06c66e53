/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

/** Records the event bindings a page declares: which element, on what event, sends what data. */
public class UIEventBuilder {
    record Binding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
    }

    private final List<Binding> bindings = new ArrayList<>();

    public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector) {
        return addEventBinding(type, selector, new EventData(), true);
    }

    public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector, EventData data) {
        return addEventBinding(type, selector, data, true);
    }

    public UIEventBuilder addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.add(new Binding(type, UIState.normalize(selector), data, locksInterface));
        return this;
    }

    List<Binding> bindings() {
        return bindings;
    }
}
