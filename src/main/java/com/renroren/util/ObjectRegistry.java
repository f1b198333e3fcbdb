/*
 * Hands out int ids for stored objects, which are claimed once through take. Registries are shared
 * per name in a static map, and a null name selects a separate default registry. put stores a
 * value under the next id, and take returns and removes it.
 */
package com.renroren.util;

import android.util.SparseArray;

import java.util.HashMap;

public class ObjectRegistry {

    private final SparseArray<Object> values;
    /**
     * Ids start at 1 and grow per registry, so the first put returns 1; ids are not reused after
     * take.
     */
    private int nextId = 1;

    private static final HashMap<String, ObjectRegistry> instances = new HashMap<>();
    private static ObjectRegistry defaultInstance = null;

    private ObjectRegistry() {
        this.values = new SparseArray<Object>();
    }

    private int generateId() {
        return nextId++;
    }

    public static ObjectRegistry getDefault() {
        return ObjectRegistry.getInstance(null);
    }

    public static ObjectRegistry getInstance(String name) {

        ObjectRegistry registry;

        if (name != null) {
            registry = instances.get(name);
            if (registry == null) {
                registry = new ObjectRegistry();
                instances.put(name, registry);
            }
        } else {

            if (defaultInstance == null) {
                defaultInstance = new ObjectRegistry();
            }

            registry = defaultInstance;
        }

        return registry;
    }

    public <T> T take(int id) {
        // Unknown or already taken ids yield null. The cast is unchecked, so a wrong T shows up as
        // a ClassCastException where the caller uses the value.
        T value = (T)this.values.get(id);
        this.values.remove(id);
        return value;
    }

    public int put(Object value) {
        int id = generateId();
        this.values.put(id, value);
        return id;
    }
}
