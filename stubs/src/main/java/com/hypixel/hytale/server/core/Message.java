/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Chat/UI text: raw text or a translation key with named parameters, styling, and inserted children. */
public class Message {
    private static final String LANG_DIR = "Server/Languages/en-US";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)}");
    private static volatile Map<String, String> translations;

    @Nullable
    private final String rawText;
    @Nullable
    private final String messageId;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final List<Message> children = new ArrayList<>();
    @Nullable
    private String color;
    private boolean bold;
    @Nullable
    private String link;

    private Message(@Nullable String rawText, @Nullable String messageId) {
        this.rawText = rawText;
        this.messageId = messageId;
    }

    public static Message raw(@Nullable String text) {
        return new Message(text == null ? "null" : text, null);
    }

    public static Message translation(@Nonnull String messageId) {
        return new Message(null, messageId);
    }

    public static Message empty() {
        return new Message("", null);
    }

    public static Message join(Message... parts) {
        Message message = empty();
        for (Message part : parts) message.insert(part);
        return message;
    }

    public Message param(String name, @Nullable String value) {
        params.put(name, value == null ? "null" : value);
        return this;
    }

    public Message param(String name, int value) {
        params.put(name, value);
        return this;
    }

    public Message param(String name, long value) {
        params.put(name, value);
        return this;
    }

    public Message param(String name, float value) {
        params.put(name, value);
        return this;
    }

    public Message param(String name, double value) {
        params.put(name, value);
        return this;
    }

    public Message param(String name, boolean value) {
        params.put(name, value);
        return this;
    }

    public Message param(String name, @Nullable Message value) {
        params.put(name, value == null ? "null" : value);
        return this;
    }

    public Message color(@Nullable String hexColor) {
        this.color = hexColor;
        return this;
    }

    public Message bold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public Message link(@Nullable String url) {
        this.link = url;
        return this;
    }

    public Message insert(Message child) {
        children.add(child);
        return this;
    }

    public Message insert(String text) {
        return insert(raw(text));
    }

    /** The text as a player reads it: the translation with its parameters filled, then the children. */
    public String toPlainString() {
        StringBuilder out = new StringBuilder();
        if (messageId != null) {
            String template = translations().get(messageId);
            out.append(template == null ? messageId : fill(template));
        } else {
            out.append(rawText);
        }
        for (Message child : children) out.append(child.toPlainString());
        return out.toString();
    }

    @Override
    public String toString() {
        return toPlainString();
    }

    private String fill(String template) {
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            Object value = params.get(matcher.group(1));
            String text = value == null ? matcher.group() : render(value);
            matcher.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String render(Object value) {
        if (value instanceof Message message) return message.toPlainString();
        if ((value instanceof Float || value instanceof Double) && !Double.isInfinite(((Number) value).doubleValue())) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d)) return String.valueOf((long) d);
        }
        return String.valueOf(value);
    }

    private static Map<String, String> translations() {
        Map<String, String> map = translations;
        if (map == null) {
            synchronized (Message.class) {
                if (translations == null) translations = loadTranslations();
                map = translations;
            }
        }
        return map;
    }

    /** Reads every Server/Languages/en-US/*.lang in the class path's folders and jars. */
    private static Map<String, String> loadTranslations() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(java.io.File.pathSeparator)) {
            if (!entry.isEmpty()) roots.add(Path.of(entry).toAbsolutePath().normalize());
        }
        for (ClassLoader loader : new ClassLoader[]{Thread.currentThread().getContextClassLoader(), Message.class.getClassLoader()}) {
            if (loader == null) continue;
            try {
                for (URL url : Collections.list(loader.getResources(LANG_DIR))) {
                    String spec = url.toString();
                    if (spec.startsWith("jar:")) roots.add(Path.of(URI.create(spec.substring(4, spec.indexOf("!/")))));
                    else if (spec.startsWith("file:")) roots.add(Path.of(url.toURI()).getParent().getParent().getParent());
                }
            } catch (IOException | java.net.URISyntaxException | IllegalArgumentException ignored) {
                // an unreadable class path entry holds no translations
            }
        }
        Map<String, String> map = new HashMap<>();
        for (Path root : roots) {
            try {
                if (Files.isDirectory(root)) {
                    readLangDir(root.resolve(LANG_DIR), map);
                } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (FileSystem jar = FileSystems.newFileSystem(root)) {
                        readLangDir(jar.getPath(LANG_DIR), map);
                    }
                }
            } catch (IOException | UncheckedIOException e) {
                HytaleServer.print("[lang] cannot read " + root + ": " + e.getMessage());
            }
        }
        return map;
    }

    private static void readLangDir(Path dir, Map<String, String> map) throws IOException {
        if (!Files.isDirectory(dir)) return;
        List<Path> files;
        try (Stream<Path> list = Files.list(dir)) {
            files = list.filter(p -> p.getFileName().toString().endsWith(".lang")).sorted().toList();
        }
        for (Path file : files) {
            String name = file.getFileName().toString();
            String prefix = name.substring(0, name.length() - ".lang".length()) + ".";
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String trimmed = line.strip();
                int eq = trimmed.indexOf('=');
                if (trimmed.isEmpty() || trimmed.startsWith("#") || eq <= 0) continue;
                map.putIfAbsent(prefix + trimmed.substring(0, eq).strip(), trimmed.substring(eq + 1).strip());
            }
        }
    }
}
