// Part of the Firebase Realtime Database stand-in (not the vendor's code): turns app objects into the stored
// tree and back. POJOs map by their public fields; numbers are stored as Long or Double.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

class Values {

    /** App value to tree; null or an empty map means "no node". */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum) value).name();
        }
        Map<String, Object> map = new HashMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    // Any key becomes a String key through String.valueOf here, while Firebase
                    // itself rejects maps with non-String keys.
                    putIfPresent(map, String.valueOf(entry.getKey()), toTree(entry.getValue()));
                }
            } else {
                // Only public fields are read here; Firebase also reads public getters.
                for (Field field : value.getClass().getFields()) {
                    if (isMapped(field)) {
                        putIfPresent(map, field.getName(), toTree(field.get(value)));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot store " + value.getClass().getName(), e);
        }
        return map.isEmpty() ? null : map;
    }

    static Object copy(Object tree) {
        if (!(tree instanceof Map)) {
            return tree;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) tree).entrySet()) {
            map.put(entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }

    /** Tree to a value of the given type; null stays null. */
    static Object fromTree(Object tree, Type type) {
        if (tree == null) {
            return null;
        }
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (raw == Object.class) {
            return copy(tree);
        }
        if (raw == String.class) {
            // Any stored value becomes its text here, while Firebase itself fails when a
            // non-String value is read into a String.
            return String.valueOf(tree);
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return (Boolean) tree;
        }
        if (raw == int.class || raw == Integer.class) {
            return ((Number) tree).intValue();
        }
        if (raw == long.class || raw == Long.class) {
            return ((Number) tree).longValue();
        }
        if (raw == double.class || raw == Double.class) {
            return ((Number) tree).doubleValue();
        }
        if (raw == float.class || raw == Float.class) {
            return ((Number) tree).floatValue();
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class<Enum>) raw, (String) tree);
        }
        Map<String, Object> map = (Map<String, Object>) tree;
        try {
            if (Map.class.isAssignableFrom(raw)) {
                Type valueType = type instanceof ParameterizedType
                        ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
                Map<String, Object> result = new HashMap<>();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    result.put(entry.getKey(), fromTree(entry.getValue(), valueType));
                }
                return result;
            }
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object pojo = constructor.newInstance();
            // Only public fields are set here; Firebase also uses public setters.
            for (Field field : raw.getFields()) {
                Object value = map.get(field.getName());
                if (isMapped(field) && value != null) {
                    field.set(pojo, fromTree(value, field.getGenericType()));
                }
            }
            return pojo;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot read " + raw.getName(), e);
        }
    }

    private static boolean isMapped(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !Modifier.isFinal(modifiers);
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
