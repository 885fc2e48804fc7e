/*
 * Maps resource names to the integer ids in the application's generated R class, grouped by the
 * simple names of its nested classes such as layout or id. setup reads PapayaConfig.packageName
 * and rebuilds the whole table. Until setup has run, every lookup answers 0. Each lookup takes the
 * same lock that setup holds while it rebuilds.
 */
package com.jalvedex.base;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Resource ids by name, read from the application's R class once the package name is known.
 */
public class RR {
    /**
     * Keyed by nested class name and then by field name. It is also the lock shared by setup and
     * get.
     */
    private static final HashMap<String, HashMap<String, Integer>> ids = new HashMap<String, HashMap<String, Integer>>();

    public static void setup() {
        synchronized (ids) {
            ids.clear();
            try {
                // Only public int fields are kept, so int arrays and other field types are
                // skipped. A failure partway leaves the types read before it in the table.
                for (Class<?> type : Class.forName(PapayaConfig.packageName + ".R").getClasses()) {
                    HashMap<String, Integer> values = new HashMap<String, Integer>();
                    for (Field field : type.getFields())
                        if (field.getType() == int.class)
                            values.put(field.getName(), field.getInt(null));
                    ids.put(type.getSimpleName(), values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static int get(String type, String name) {
        synchronized (ids) {
            HashMap<String, Integer> values = ids.get(type);
            Integer id = values == null ? null : values.get(name);
            // Gives 0 when the type or the name is unknown, so callers get 0 rather than null.
            return id == null ? 0 : id;
        }
    }

    public static int layout(String name) {
        return get("layout", name);
    }

    public static int id(String name) {
        return get("id", name);
    }

    public static int drawable(String name) {
        return get("drawable", name);
    }

    public static int string(String name) {
        return get("string", name);
    }

    public static int anim(String name) {
        return get("anim", name);
    }

    private RR() {}
}
