// Stand-in for Cloud Firestore (document database): a read copy of one document, mapped onto the app's beans.
package com.google.firebase.firestore;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reading a field of another type with getBoolean or getString throws ClassCastException here,
 * where Firestore throws a RuntimeException naming the field.
 */
public class DocumentSnapshot {
    private static final Object NO_VALUE = new Object();

    private final String id;
    /**
     * Null when the document does not exist.
     */
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data == null ? null : new HashMap<>(data);
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }

    public Boolean getBoolean(String field) {
        return data == null ? null : (Boolean) data.get(field);
    }

    public String getString(String field) {
        return data == null ? null : (String) data.get(field);
    }

    /**
     * A new object of the class (no-argument constructor) with each field set through its setter
     * ("isRed" also through setRed) or a public field; numbers are converted to the property's
     * type, a null leaves a primitive as it is, keys with neither are skipped. Null when the
     * document does not exist.
     */
    public <T> T toObject(Class<T> valueType) {
        if (data == null)
            return null;
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> field : data.entrySet())
                setProperty(object, field.getKey(), field.getValue());
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + valueType.getName(), e);
        }
    }

    private static void setProperty(Object object, String key, Object value) throws ReflectiveOperationException {
        String property = Character.toUpperCase(key.charAt(0)) + key.substring(1);
        boolean found = false;
        for (String setter : new String[]{"set" + property, key.matches("is[A-Z].*") ? "set" + key.substring(2) : null}) {
            for (Method method : object.getClass().getMethods()) {
                if (!method.getName().equals(setter) || method.getParameterCount() != 1)
                    continue;
                found = true;
                Object converted = convert(value, method.getParameterTypes()[0]);
                if (converted != NO_VALUE) {
                    method.invoke(object, converted);
                    return;
                }
            }
        }
        for (Field field : object.getClass().getFields()) {
            if (!field.getName().equals(key))
                continue;
            found = true;
            Object converted = convert(value, field.getType());
            if (converted != NO_VALUE) {
                field.set(object, converted);
                return;
            }
        }
        if (found && value != null)
            throw new RuntimeException("Failed to convert value of field " + key + " for " + object.getClass().getName() + ": " + value);
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null)
            return type.isPrimitive() ? NO_VALUE : null;
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        if (boxed.isInstance(value))
            return value;
        // A nested Map is never turned into a bean here, unlike Firestore's mapper, so such a
        // field fails unless its type accepts the Map itself.
        if (value instanceof Number) {
            Number number = (Number) value;
            // Any Number is narrowed here, so 3.7 becomes 3 and a Long beyond int range wraps
            // around; Firestore refuses a Double for an int and throws on an out-of-range Long.
            if (boxed == Integer.class)
                return number.intValue();
            if (boxed == Long.class)
                return number.longValue();
            if (boxed == Double.class)
                return number.doubleValue();
            if (boxed == Float.class)
                return number.floatValue();
            if (boxed == Short.class)
                return number.shortValue();
        }
        if (type.isEnum() && value instanceof String)
            return enumValue(type, (String) value);
        return NO_VALUE;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }
}
