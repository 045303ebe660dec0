/* Stand-in for the Firebase client's snapshot of a node of the JSON file (see FirebaseDatabase). */
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final Object node;

    DataSnapshot(Object node) {
        this.node = node;
    }

    /** An object as a Map of its children in key order; a leaf as Long, Double, String or Boolean; null when missing. */
    public Object getValue() {
        return value(node);
    }

    /** A new instance filled through the setters named after the node's keys; other keys are ignored. */
    public <T> T getValue(Class<T> valueType) {
        if (node == null) {
            return null;
        }
        try {
            T instance = valueType.getConstructor().newInstance();
            if (!(node instanceof JSONObject)) {
                return instance;
            }
            JSONObject object = (JSONObject) node;
            for (Method method : valueType.getMethods()) {
                String name = method.getName();
                if (name.startsWith("set") && method.getParameterCount() == 1) {
                    String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                    if (object.has(key)) {
                        method.invoke(instance, value(object.opt(key)));
                    }
                }
            }
            return instance;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot convert the node to " + valueType.getName(), e);
        }
    }

    private static Object value(Object node) {
        if (node instanceof JSONObject) {
            // Always a Map in key order here; Firebase promises no order and may give a List.
            Map<String, Object> children = new TreeMap<>();
            for (Iterator<String> keys = ((JSONObject) node).keys(); keys.hasNext(); ) {
                String key = keys.next();
                children.put(key, value(((JSONObject) node).opt(key)));
            }
            return children;
        }
        if (node instanceof Integer) {
            return ((Integer) node).longValue();
        }
        return node == JSONObject.NULL ? null : node;
    }
}
