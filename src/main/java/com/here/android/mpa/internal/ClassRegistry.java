package com.here.android.mpa.internal;

public class ClassRegistry {
    /**
     * Initialises the class, so its static block registers its converters.
     */
    public static void register(Class<?> type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
