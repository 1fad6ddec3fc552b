/*
 * Reads a drawable's id by reflection: it loads the nested R$drawable class of the given package
 * and reads the named public static int field.
 */
package com.meldelix.core.util;

/**
 * Looks up resource ids by name through an app's generated R class.
 */
public final class ResourceIdUtil {

    private ResourceIdUtil() {
    }

    /**
     * Returns the drawable id called name in the R of the app whose package is className
     * (e.g. "com.example", "icon").
     * Throws when the class or the field does not exist.
     */
    public static int getResourceId(String className, String name) throws ReflectiveOperationException {
        // getInt(null) reads a static field; any missing or inaccessible class or field surfaces
        // as a ReflectiveOperationException.
        return Class.forName(className + ".R$drawable").getField(name).getInt(null);
    }
}
