/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.logger;

import java.io.PrintStream;
import java.util.logging.Level;

/** A named logger with a fluent {@code at(level).withCause(t).log(format, args)} form, printing to standard error. */
public final class HytaleLogger {
    private static final HytaleLogger ROOT = new HytaleLogger("Server");
    /** Lowest level printed; FINE and below are quiet unless the host lowers it. */
    public static volatile Level threshold = Level.INFO;

    private final String name;

    private HytaleLogger(String name) {
        this.name = name;
    }

    public static HytaleLogger getLogger() {
        return ROOT;
    }

    public static HytaleLogger get(String name) {
        return new HytaleLogger(name);
    }

    public Api at(Level level) {
        return new Api(name, level, null);
    }

    public Api atInfo() {
        return at(Level.INFO);
    }

    public Api atWarning() {
        return at(Level.WARNING);
    }

    public Api atSevere() {
        return at(Level.SEVERE);
    }

    public Api atFine() {
        return at(Level.FINE);
    }

    /** One log statement being built. */
    public static final class Api {
        private final String name;
        private final Level level;
        private final Throwable cause;

        Api(String name, Level level, Throwable cause) {
            this.name = name;
            this.level = level;
            this.cause = cause;
        }

        public Api withCause(Throwable cause) {
            return new Api(name, level, cause);
        }

        public void log(String message) {
            print(message);
        }

        public void log(String format, Object... args) {
            print(args.length == 0 ? format : String.format(format, args));
        }

        private void print(String message) {
            if (level.intValue() < threshold.intValue()) return;
            PrintStream out = System.err;
            out.println("[" + level.getName() + "] [" + name + "] " + message);
            if (cause != null) cause.printStackTrace(out);
        }
    }
}
