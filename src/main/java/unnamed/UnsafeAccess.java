/*
 * Gets the JVM's sun.misc.Unsafe instance by reflectively reading its private static field, and
 * exposes field offsets and volatile object reads. A failure at class load becomes
 * ExceptionInInitializerError, so any class that uses UNSAFE fails to load.
 */
package unnamed;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Field offsets and volatile reads through sun.misc.Unsafe.
 */
public final class UnsafeAccess {
    public static final Unsafe UNSAFE;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            // Passing null to get works because the field is static.
            UNSAFE = (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static long fieldOffset(Field field) {
        return UNSAFE.objectFieldOffset(field);
    }

    public static Object getObjectVolatile(Object object, long offset) {
        return UNSAFE.getObjectVolatile(object, offset);
    }
}
