package com.dalrevex.utils;

import java.util.Locale;

/**
 * Fills an accessor template for one field.
 */
public final class CodeGenerator {

    private CodeGenerator() {
    }

    /**
     * The template's six %s slots take, in order: Name, name, Name, name, name, name, where Name is
     * the field name with its first letter upper-cased.
     */
    public static String generateCode(String template, String name) {
        String upper = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
        return String.format(template, upper, name, upper, name, name, name);
    }
}
