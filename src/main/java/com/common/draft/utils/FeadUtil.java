package com.common.draft.utils;

import java.lang.reflect.Field;
import java.util.Collection;

import org.springframework.util.ReflectionUtils;

public final class FeadUtil {

    private FeadUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Reads the field of that name in the target's class or its superclasses; null when there is
     * no such field.
     */
    public static Object getFieldValueByName(String name, Object target) {
        Field field = findField(name, target);
        return field == null ? null : ReflectionUtils.getField(field, target);
    }

    /**
     * Sets the field of that name in the target's class or its superclasses; a class without it is
     * left unchanged.
     */
    public static void setFieldValueByName(String name, Object value, Object target) {
        Field field = findField(name, target);
        if (field != null) {
            ReflectionUtils.setField(field, target, value);
        }
    }

    private static Field findField(String name, Object target) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        if (field != null) {
            ReflectionUtils.makeAccessible(field);
        }
        return field;
    }
}
