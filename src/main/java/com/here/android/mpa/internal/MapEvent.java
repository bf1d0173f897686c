package com.here.android.mpa.internal;

/**
 * A named map layer or event; two events with the same name are equal.
 */
public class MapEvent {
    private final String name;

    public MapEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MapEvent && name.equals(((MapEvent) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
