// Stand-in for the Firebase Realtime Database snapshot: a small in-process replacement for the members that
// the app calls; not the vendor's code. Holds a copy of the tree at one path (null when the node is absent).
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map) value).isEmpty();
    }

    /** The plain value: String, Long, Double, Boolean, a Map of those, or null. */
    public Object getValue() {
        return Values.copy(value);
    }

    /** Fills a new instance of the class from the stored tree (public fields by name), or null if absent. */
    public <T> T getValue(Class<T> valueType) {
        // Only public fields are filled here, whereas Firebase also maps getters and setters.
        return (T) Values.fromTree(value, valueType);
    }
}
