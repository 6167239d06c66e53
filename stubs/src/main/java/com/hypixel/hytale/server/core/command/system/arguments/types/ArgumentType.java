/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

/** Parses one command-line token into a value; throws IllegalArgumentException on bad input. */
public final class ArgumentType<T> {
    private final String name;
    private final Function<String, T> parser;

    public ArgumentType(String name, Function<String, T> parser) {
        this.name = name;
        this.parser = parser;
    }

    public String getName() {
        return name;
    }

    public T parse(String token) {
        return parser.apply(token);
    }
}
