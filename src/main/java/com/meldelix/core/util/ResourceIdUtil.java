package com.meldelix.core.util;

/**
 * Looks up resource ids by name through an app's generated R class.
 */
public final class ResourceIdUtil {

    private ResourceIdUtil() {
    }

    /**
     * Returns the drawable id called name in className's R (e.g. "com.example.R", "icon").
     * Throws when the class or the field does not exist.
     */
    public static int getResourceId(String className, String name) throws ReflectiveOperationException {
        return Class.forName(className + "$drawable").getField(name).getInt(null);
    }
}
