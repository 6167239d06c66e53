/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** Records the commands that build or change a page: documents appended, children cleared, values set. */
public class UICommandBuilder {
    enum Kind { APPEND, CLEAR, SET }

    record Command(Kind kind, @Nullable String selector, @Nullable String document, @Nullable Object value) {
    }

    private final List<Command> commands = new ArrayList<>();

    /** Appends a .ui document (path under Common/UI/Custom/) at the root. */
    public UICommandBuilder append(String document) {
        commands.add(new Command(Kind.APPEND, null, document, null));
        return this;
    }

    /** Appends a .ui document as the next child of the container element. */
    public UICommandBuilder append(String selector, String document) {
        commands.add(new Command(Kind.APPEND, UIState.normalize(selector), document, null));
        return this;
    }

    /** Removes the children appended into the container element. */
    public UICommandBuilder clear(String selector) {
        commands.add(new Command(Kind.CLEAR, UIState.normalize(selector), null, null));
        return this;
    }

    public UICommandBuilder set(String selector, @Nullable String value) {
        return put(selector, value);
    }

    public UICommandBuilder set(String selector, @Nullable Message value) {
        return put(selector, value);
    }

    public UICommandBuilder set(String selector, boolean value) {
        return put(selector, value);
    }

    public UICommandBuilder set(String selector, int value) {
        return put(selector, value);
    }

    public UICommandBuilder set(String selector, float value) {
        return put(selector, value);
    }

    public UICommandBuilder set(String selector, double value) {
        return put(selector, value);
    }

    public UICommandBuilder set(String selector, List<DropdownEntryInfo> entries) {
        return put(selector, List.copyOf(entries));
    }

    /** Sets a structured value (an Anchor, a PatchStyle...). */
    public UICommandBuilder setObject(String selector, @Nullable Object value) {
        return put(selector, value);
    }

    private UICommandBuilder put(String selector, @Nullable Object value) {
        commands.add(new Command(Kind.SET, UIState.normalize(selector), null, value));
        return this;
    }

    List<Command> commands() {
        return commands;
    }
}
