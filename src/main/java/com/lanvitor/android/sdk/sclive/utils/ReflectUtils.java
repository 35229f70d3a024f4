/*
 * Wraps Java reflection so that reflective failures become a warning logged under the SCS.Reflect
 * tag and a null or false result. Field lookups first try an explicit class's own fields, then
 * walk the target object's class chain up to, but not including, Object. Method lookups use only
 * the methods declared on the given class, matched by exact parameter types that may be derived
 * from the arguments' runtime classes. Each found member is made accessible before use.
 */
package com.lanvitor.android.sdk.sclive.utils;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {

    /**
     * Searches the class and then its superclasses, stopping before Object.
     */
    public static Field findField(Class<?> clazz, String name) {
        return findField(clazz, name, true);
    }

    /**
     * Any failure, including a null method or an exception thrown by the invoked method, is logged
     * and gives null, so null cannot tell a failure from a null return; the cast to T is
     * unchecked.
     */
    public static <T> T callMethod(Method method, Object base, Object... args) {
        T result = null;
        try {
            result = (T) method.invoke(base, args);
        } catch (Exception e) {
            Log.w("SCS.Reflect", "callMethod() | " + e.getMessage() + "/" + e.getClass().getSimpleName());
        }
        return result;
    }

    public static <T> T callMethodByObj(Object base, String methodName, Object... args) {
        // Parameter types come from the arguments' runtime classes, so an Integer argument will
        // not match an int parameter, and a lookup miss reaches callMethod as a null method.
        return callMethod(findMethodExact(base.getClass(), methodName, args), base, args);
    }

    public static <T> T callStaticMethod(Method method, Object... args) {
        return callMethod(method, null, args);
    }

    public static Method findMethodExact(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        Method method = null;
        try {
            // Only methods declared on clazz itself are searched, not inherited ones.
            method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
        } catch (NoSuchMethodException e) {
            // not found: null is returned
        }
        return method;
    }

    public static <T> T getField(Object base, String fieldName) {
        return getField(null, base, fieldName);
    }

    public static Class<?>[] getParameterTypes(Object... args) {
        Class<?>[] clazzs = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            // A null argument gives a null entry in the type array.
            clazzs[i] = args[i] != null ? args[i].getClass() : null;
        }
        return clazzs;
    }

    public static <T> T newInstance(Class<?> clazz) {
        // Null types and null arguments ask for the constructor with no parameters.
        return newInstance(clazz, null, null);
    }

    public static boolean setFiled(Object base, Object value, String fieldName) {
        return setFiled(null, base, value, fieldName);
    }

    /**
     * When superIfNotFind is false, or the failure is anything other than NoSuchFieldException,
     * the failure is logged and null is returned.
     */
    public static Field findField(Class<?> clazz, String name, boolean superIfNotFind) {
        Field f = null;
        try {
            f = clazz.getDeclaredField(name);
        } catch (Exception e) {
            if (superIfNotFind && e instanceof NoSuchFieldException) {
                Class<?> origin = clazz.getSuperclass();
                if (Object.class == origin) {
                    return null;
                } else {
                    return findField(origin, name, true);
                }
            } else {
                Log.w("SCS.Reflect", "getField() | " + e.getMessage() + "/" + e.getClass().getSimpleName());
            }
        }
        return f;
    }

    public static <T> T getField(Class<?> clazz, Object base, String fieldName) {
        T result = null;
        try {
            // An explicit clazz is checked only for its own fields, and base supplies the
            // class-chain fallback; a null base therefore works only when the field is found in
            // clazz, as with static fields.
            Field f = clazz != null ? findField(clazz, fieldName, false) : null;
            if (f == null) {
                f = findField(base.getClass(), fieldName);
            }
            if (f != null) {
                f.setAccessible(true);
                result = (T) f.get(base);
            }
        } catch (Exception e) {
            Log.w("SCS.Reflect", "getField() | " + e.getMessage() + "/" + e.getClass().getSimpleName());
        }
        return result;
    }

    public static <T> T newInstance(Class<?> target, Class<?>[] parameterTypes, Object[] args) {
        T result = null;
        try {
            Constructor<?> con = target.getDeclaredConstructor(parameterTypes);
            con.setAccessible(true);
            result = (T) con.newInstance(args);
        } catch (Exception e) {
            Log.w("SCS.Reflect", "newInstance() | " + e.getMessage() + "/" + e.getClass().getSimpleName());
        }
        return result;
    }

    public static boolean setFiled(Class<?> clazz, Object base, Object value, String fieldName) {
        // Unlike in getField, a null base that reaches the fallback lookup throws here instead of
        // being logged.
        Field field = clazz != null ? findField(clazz, fieldName, false) : null;
        if (field == null) {
            field = findField(base.getClass(), fieldName);
        }
        if (field != null) {
            try {
                field.setAccessible(true);
                // A value of the wrong type makes set throw; this is logged and false is returned.
                field.set(base, value);
                return true;
            } catch (Exception e) {
                Log.w("SCS.Reflect", "setFiled() | " + e.getMessage() + "/" + e.getClass().getSimpleName());
            }
        }
        return false;
    }

    public static Method findMethodExact(Class<?> clazz, String methodName, Object... args) {
        // callMethodByObj reaches this overload because its argument array is Object[], not
        // Class<?>[].
        return findMethodExact(clazz, methodName, getParameterTypes(args));
    }
}
