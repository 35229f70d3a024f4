/*
 * Reflection helpers that find fields, methods and constructors by name, make them accessible, and
 * then read, write, invoke or instantiate through them. Every failure is logged under the
 * SCS.Reflect tag and returned as null or false rather than thrown. Field lookups first try an
 * optional given class with no climbing. They then try the object's own class and its superclasses
 * up to Object. Method lookups use only the exact declared signature of a single class.
 */
package com.lanvitor.scs.common;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {

    private static final String TAG="SCS.Reflect";

    public static <T> T callMethod(final Method method, final Object receiver, final Object... args) {
        try {
            // The cast to T is unchecked, so a wrong T only fails later at the caller. Any
            // invocation failure is logged and gives null, including a null method, an
            // inaccessible target or an exception thrown inside the target.
            return (T) method.invoke(receiver, args);
        } catch (final Exception e) {
            Log.w(TAG, "callMethod() | " + e.getMessage() + "/" + e.getClass().getSimpleName());
        }
        return null;
    }

    public static <T> T callMethodByObj(Object receiver,String key,Object...args) {
        // Parameter types come from the runtime classes of args, so only methods declared on the
        // receiver's own class match, and only with boxed or exact parameter types. A declared int
        // parameter is not matched by an Integer argument.
        Method method= findMethodExact(receiver.getClass(),key,args);
        return callMethod(method,receiver,args);
    }

    public static <T> T callStaticMethod(final Method method, final Object... args) {
        return callMethod(method, null, args);
    }

    public static Field findField(Class clazz,String name)
    {
        return findField(clazz, name,true);
    }

    public static Field findField(Class tag,String key,boolean recursion)
    {
        Field field = null;
        try {
            // getDeclaredField sees private fields but only those declared on this exact class,
            // which is why the superclass walk below exists.
            field = tag.getDeclaredField(key);//获取私有属性
        } catch (Exception e) {

            if(recursion && e instanceof NoSuchFieldException){
                //递归查找父类属性
                Class cls=tag.getSuperclass();
                // The walk stops before Object, so a field found nowhere ends as null from the
                // innermost call.
                if(Object.class!=cls){
                    return findField(cls,key,true);
                }
            } else {
                // Reached when recursion is off or the failure is not NoSuchFieldException. With
                // recursion off, a plain missing field is logged here too.
                Log.w(TAG, "getField() | " + e.getMessage() + "/" + e.getClass().getSimpleName());
            }
        }
        return field;
    }

    @SuppressWarnings({"TryWithIdenticalCatches", "unchecked"})
    public static Method findMethodExact(final Class<?> tag, final String method, final Class<?>... paramTypes) {
        try {
            // Inherited methods are not searched, and a missing method returns null without
            // logging.
            final Method m = tag.getDeclaredMethod(method, paramTypes);
            m.setAccessible(true);
            return m;
        } catch (final NoSuchMethodException ignored) {
        }
        return null;
    }

    /**获取对象字段的值*/
    public static <T> T getField(Object proxy,String key)
    {
        return getField(null,proxy,key);
    }

    /**传入一个类，指定反射获取该类中定义的字段值*/
    @SuppressWarnings("unchecked")
    public static <T> T getField(Class tag,Object proxy,String key)
    {
        T obj = null;
        try {
            Field field = null;
            // A given tag is searched on that class only. If it has no such field, lookup falls
            // back to the whole hierarchy of proxy's runtime class.
            if(tag!=null){field = findField(tag,key,false);}
            if(field==null){field = findField(proxy.getClass(),key);}//回退到对象所属类查找
            if(field!=null){
                field.setAccessible(true);//设置可访问（无视私有）
                obj=(T)field.get(proxy);
            }
        } catch (Exception e) {
            Log.w(TAG, "getField() | " + e.getMessage() + "/" + e.getClass().getSimpleName());
        }
        return obj;
    }

    /**设置对象字段的值*/
    public static boolean setFiled(Object proxy,Object obj,String name){return setFiled(null,proxy,obj,name);}

    /**设置对象字段的值*/
    public static boolean setFiled(Class tag, Object proxy,Object obj,String name){
        Field field = null;
        if(tag!=null){field = findField(tag,name,false);}
        if(field==null){field = findField(proxy.getClass(),name);}//回退到对象所属类查找
        if(field==null){return false;}
        try {
            field.setAccessible(true);//设置可访问（无视私有）
            field.set(proxy,obj);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "setFiled() | " + e.getMessage() + "/" + e.getClass().getSimpleName());
        }
        return false;
    }

    public static Method findMethodExact(final Class<?> klass, final String method, final Object... args) {
        return findMethodExact(klass, method, getParameterTypes(args));
    }

    public static Class<?>[] getParameterTypes(final Object... args) {
        final Class<?>[] clazz = new Class<?>[args.length];
        // A null argument leaves a null entry, since its type cannot be known.
        for (int i = 0; i < args.length; i++) clazz[i] = args[i] != null ? args[i].getClass() : null;
        return clazz;
    }

    /**通过反射创建一个实例*/
    public static <T> T newInstance(Class cls)
    {
        // Null argTypes and args select the no-argument constructor.
        return newInstance(cls,null,null);
    }

    /**
     * 通过反射创建一个实例
     * @param cls 类型
     * @param argTypes 构造方法参数
     * @param args 构造参数值
     * @param <T> 泛型
     * @return 实例或null
     */
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(Class cls,Class[] argTypes,Object[] args)
    {
        T t=null;
        try {
            //get方法无法获取私有构造，这里使用getDeclaredConstructor+setAccessible
            Constructor constructor= cls.getDeclaredConstructor(argTypes);
            constructor.setAccessible(true);//设置可访问（无视私有）
            t=(T)constructor.newInstance(args);
        } catch (Exception e) {
            Log.w(TAG, "newInstance() | " + e.getMessage() + "/" + e.getClass().getSimpleName());
        }
        return t;
    }
}
