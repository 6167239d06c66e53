/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.codec.validation;

/** Checks a decoded value; a failing value is reported and the field keeps its default. */
@FunctionalInterface
public interface Validator<T> {
    boolean test(T value);
}
