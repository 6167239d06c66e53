/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.ui.builder;

import com.google.gson.JsonObject;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * What the client shows of one page or HUD: the .ui documents appended (their element ids), the children
 * appended into containers, the values set and the event bindings. Applying commands checks each selector
 * against the documents, as the client does, and prints what changed.
 */
public final class UIState {
    private static final String DOCUMENT_ROOT = "Common/UI/Custom/";
    private static final String SET_MARK = "\0set ";
    private static final Pattern SEGMENT = Pattern.compile("#(\\w+)((?:\\[\\d+])*)(?:\\.([\\w.]+))?");
    private static final Pattern INDEX = Pattern.compile("\\[(\\d+)]");
    /** The element name under which a document instance's root element is kept (what "#List[0]" names). */
    private static final String ROOT_ELEMENT = "";
    private static final Pattern ELEMENT_ID = Pattern.compile("#([A-Za-z_]\\w*)");
    private static final Pattern IMPORT = Pattern.compile("\"([^\"]+\\.ui)\"");
    private static final Map<String, Set<String>> DOCUMENT_IDS = new ConcurrentHashMap<>();

    /** A document instance: its element ids and the children appended into its containers (by element name). */
    private static final class Node {
        final String document;
        final String path;
        final Set<String> ids = new HashSet<>();
        final Map<String, List<Node>> children = new HashMap<>();

        Node(String document, String path) {
            this.document = document;
            this.path = path;
        }

        /** Where children appended into the element go, e.g. "#List[0] #Steps" or "#Map[2]" for a root element. */
        String key(String name) {
            return name.equals(ROOT_ELEMENT) ? path : path + " #" + name;
        }
    }

    /** The element name in the document instance owner (ROOT_ELEMENT: that document's root element). */
    private record Target(Node owner, String name) {
    }

    private final String label;
    private Node root = new Node("", "");
    private final List<String> rootDocuments = new ArrayList<>();
    private final Map<String, String> values = new LinkedHashMap<>();
    private final List<UIEventBuilder.Binding> bindings = new ArrayList<>();

    /** kind is "page" or "hud"; owner the player's name. */
    public UIState(String kind, String owner) {
        this.label = "[" + kind + " " + owner + "]";
    }

    public String label() {
        return label;
    }

    /**
     * Applies commands and bindings. fresh: start from nothing and print everything; otherwise print only what
     * changed. A missing document or an unknown element is printed and thrown as IllegalStateException.
     */
    public synchronized void apply(@Nullable UICommandBuilder commands, @Nullable UIEventBuilder events, boolean fresh) {
        if (fresh) {
            root = new Node("", "");
            rootDocuments.clear();
            values.clear();
            bindings.clear();
        }
        Map<String, String> oldValues = new HashMap<>(values);
        List<String> oldRoot = new ArrayList<>(rootDocuments);
        Map<String, List<String>> oldChildren = snapshot();
        List<String> lines = new ArrayList<>();
        try {
            if (commands != null) {
                for (UICommandBuilder.Command command : commands.commands()) {
                    applyCommand(command, lines, oldValues, fresh ? null : oldRoot, oldChildren);
                }
            }
            if (events != null) {
                for (UIEventBuilder.Binding binding : events.bindings()) {
                    resolve(binding.selector());
                    bindings.add(binding);
                }
            }
        } catch (IllegalStateException e) {
            if (!rootDocuments.isEmpty() || !lines.isEmpty()) flush(fresh, oldValues, lines);
            HytaleServer.print(label + " error: " + e.getMessage());
            throw e;
        }
        flush(fresh, oldValues, lines);
    }

    private void flush(boolean fresh, Map<String, String> oldValues, List<String> lines) {
        lines.replaceAll(line -> {
            if (!line.startsWith(SET_MARK)) return line;
            String selector = line.substring(SET_MARK.length());
            String value = values.get(selector);
            return value == null || value.equals(oldValues.get(selector)) ? null : "  " + selector + " = " + value;
        });
        lines.removeIf(Objects::isNull);
        if (fresh) HytaleServer.print(label + " " + String.join(", ", rootDocuments));
        else if (!lines.isEmpty()) HytaleServer.print(label + " update");
        for (String line : lines) HytaleServer.print(line);
    }

    /** oldRoot is null when the whole page is new (its root documents are then printed in the header). */
    private void applyCommand(UICommandBuilder.Command command, List<String> lines, Map<String, String> oldValues,
                              @Nullable List<String> oldRoot, Map<String, List<String>> oldChildren) {
        String selector = command.selector();
        switch (command.kind()) {
            case APPEND -> {
                if (selector == null) {
                    root.ids.addAll(documentIds(command.document()));
                    if (oldRoot != null && !oldRoot.contains(command.document())) lines.add("  + " + command.document());
                    rootDocuments.add(command.document());
                    return;
                }
                Target target = container(selector);
                String key = target.owner().key(target.name());
                List<Node> list = target.owner().children.computeIfAbsent(target.name(), k -> new ArrayList<>());
                int index = list.size();
                Node child = new Node(command.document(), key + "[" + index + "]");
                child.ids.addAll(documentIds(command.document()));
                list.add(child);
                List<String> old = oldChildren.get(key);
                if (old == null || old.size() <= index || !old.get(index).equals(command.document())) {
                    lines.add("  " + selector + "[" + index + "] <- " + command.document());
                }
            }
            case CLEAR -> {
                Target target = container(selector);
                target.owner().children.remove(target.name());
                values.keySet().removeIf(key -> key.startsWith(selector + "["));
                bindings.removeIf(binding -> binding.selector().startsWith(selector + "["));
            }
            case SET -> {
                resolve(selector);
                String value = render(command.value());
                values.put(selector, value);
                // Printed once the update is applied, so a value set twice shows only as it ends.
                if (!lines.contains(SET_MARK + selector)) lines.add(SET_MARK + selector);
            }
        }
    }

    /** Whether the element is disabled or hidden, so the client sends nothing from it. */
    public synchronized boolean isInactive(String selector) {
        String element = normalize(selector);
        return "true".equals(values.get(element + ".Disabled")) || "false".equals(values.get(element + ".Visible"));
    }

    /** The event data sent when the element is activated or changed (value: what the user typed or chose), or null if unbound. */
    @Nullable
    public synchronized JsonObject event(String selector, @Nullable String value) {
        String element = normalize(selector);
        UIEventBuilder.Binding binding = null;
        CustomUIEventBindingType wanted = value != null ? CustomUIEventBindingType.ValueChanged : CustomUIEventBindingType.Activating;
        for (int i = bindings.size() - 1; i >= 0; i--) {
            UIEventBuilder.Binding candidate = bindings.get(i);
            if (!candidate.selector().equals(element)) continue;
            if (binding == null || (candidate.type() == wanted && binding.type() != wanted)) binding = candidate;
        }
        if (binding == null) return null;
        if (value != null) values.put(element + ".Value", value);
        long elementKeys = binding.data().entries().keySet().stream().filter(key -> key.startsWith("@")).count();
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> entry : binding.data().entries().entrySet()) {
            if (!entry.getKey().startsWith("@")) {
                json.addProperty(entry.getKey(), entry.getValue());
                continue;
            }
            String source = normalize(entry.getValue());
            boolean typed = value != null && (elementKeys == 1 || source.equals(element + ".Value"));
            if (typed) values.put(source, value);
            String current = values.get(source);
            if (current != null) json.addProperty(entry.getKey(), current);
        }
        return json;
    }

    /** The documents appended into each container, by the container's key. */
    private Map<String, List<String>> snapshot() {
        Map<String, List<String>> out = new HashMap<>();
        Deque<Node> pending = new ArrayDeque<>(List.of(root));
        while (!pending.isEmpty()) {
            Node node = pending.pop();
            node.children.forEach((name, list) -> {
                out.put(node.key(name), list.stream().map(child -> child.document).toList());
                pending.addAll(list);
            });
        }
        return out;
    }

    private Target container(String selector) {
        if (selector.contains(".")) throw new IllegalStateException("not a container selector: " + selector);
        return resolve(selector);
    }

    /**
     * Finds the element a selector names: "#A #B.Prop", "#List[2] #Child.Prop", "#Map[1][3].Prop"; each id must be
     * in the documents appended. "#A[i]" is the root element of the i-th document appended into #A, and each
     * further "[j]" the j-th document appended into that root element.
     */
    private Target resolve(String selector) {
        String[] segments = selector.split(" ");
        Node scope = root;
        Target target = null;
        for (int i = 0; i < segments.length; i++) {
            Matcher matcher = SEGMENT.matcher(segments[i]);
            if (!matcher.matches() || (matcher.group(3) != null && i < segments.length - 1)) {
                throw new IllegalStateException("bad selector: " + selector);
            }
            String name = matcher.group(1);
            Node owner = find(scope, name);
            if (owner == null) throw new IllegalStateException("no element #" + name + " for selector '" + selector + "' in " + describe(scope));
            String element = name;
            String path = "#" + name;
            Matcher index = INDEX.matcher(matcher.group(2));
            while (index.find()) {
                int n = Integer.parseInt(index.group(1));
                List<Node> list = owner.children.getOrDefault(element, List.of());
                if (n >= list.size()) {
                    throw new IllegalStateException(path + " has " + list.size() + " children, selector '" + selector + "' asks for [" + n + "]");
                }
                owner = list.get(n);
                element = ROOT_ELEMENT;
                path += "[" + n + "]";
            }
            scope = owner;
            target = new Target(owner, element);
        }
        if (target == null) throw new IllegalStateException("empty selector");
        return target;
    }

    /** The document instance in scope (itself or any child appended below it) that holds the element id. */
    @Nullable
    private static Node find(Node scope, String name) {
        Deque<Node> pending = new ArrayDeque<>(List.of(scope));
        while (!pending.isEmpty()) {
            Node node = pending.poll();
            if (node.ids.contains(name)) return node;
            node.children.values().forEach(pending::addAll);
        }
        return null;
    }

    private String describe(Node scope) {
        return scope == root ? (rootDocuments.isEmpty() ? "an empty page" : String.join(", ", rootDocuments)) : scope.document;
    }

    static String render(@Nullable Object value) {
        if (value instanceof Message message) return message.toPlainString();
        if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            for (Object item : list) items.add(render(item));
            return "[" + String.join(", ", items) + "]";
        }
        return String.valueOf(value);
    }

    static String normalize(String selector) {
        return selector.strip().replaceAll("\\s+", " ");
    }

    /** The element ids of a document under Common/UI/Custom/ on the class path, with those of the documents it imports. */
    static Set<String> documentIds(String path) {
        Set<String> cached = DOCUMENT_IDS.get(path);
        if (cached != null) return cached;
        Set<String> ids = new HashSet<>();
        collectIds(path, ids, new HashSet<>());
        DOCUMENT_IDS.put(path, Set.copyOf(ids));
        return ids;
    }

    private static void collectIds(String path, Set<String> ids, Set<String> visited) {
        if (!visited.add(path)) return;
        String text = read(path);
        Matcher id = ELEMENT_ID.matcher(text);
        while (id.find()) ids.add(id.group(1));
        Matcher imported = IMPORT.matcher(text);
        while (imported.find()) collectIds(resolvePath(path, imported.group(1)), ids, visited);
    }

    private static String resolvePath(String from, String relative) {
        Deque<String> parts = new ArrayDeque<>();
        String base = from.contains("/") ? from.substring(0, from.lastIndexOf('/')) : "";
        for (String part : (base + "/" + relative).split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) parts.pollLast();
            else parts.addLast(part);
        }
        return String.join("/", parts);
    }

    private static String read(String path) {
        String resource = DOCUMENT_ROOT + path;
        for (ClassLoader loader : new ClassLoader[]{Thread.currentThread().getContextClassLoader(), UIState.class.getClassLoader()}) {
            if (loader == null) continue;
            try (InputStream in = loader.getResourceAsStream(resource)) {
                if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        throw new IllegalStateException("UI document not found on the class path: " + resource);
    }
}
