/*
 * Reads a static int field by class and field name through reflection, including private fields.
 */
package com.velvenia.utils;

import java.lang.reflect.Field;
import java.util.Optional;

public class ReflectionUtils {
    private ReflectionUtils() {}

    /**
     * Empty when the class or field is missing or not readable.
     */
    public static Optional<Integer> readStaticInt(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            // The null target only works for static fields. An instance field or a non-int field
            // throws, which is caught and gives empty.
            return Optional.of(field.getInt(null));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Optional.empty();
        }
    }
}
