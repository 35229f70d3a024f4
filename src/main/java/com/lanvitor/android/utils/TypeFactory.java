/*
 * Pairs a Class with a way to create its instances; GlobalPool stores the factory under that
 * class.
 */
package com.lanvitor.android.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 某一类型实例的工厂。匿名子类 {@code new TypeFactory<Foo>() {...}} 从泛型父类得到其类型。
 */
public abstract class TypeFactory<T> implements Instantiable<T> {
    private final Class<T> type;

    @SuppressWarnings("unchecked")
    protected TypeFactory() {
        // Reads T from the direct generic superclass, so this works only for subclasses that name
        // the type argument, such as new TypeFactory<Foo>() {}. A raw subclass throws
        // IllegalStateException.
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new IllegalStateException("TypeFactory needs its type argument");
        }
        Type argument = ((ParameterizedType) superclass).getActualTypeArguments()[0];
        // A parameterized argument such as List<String> is reduced to its raw List class.
        if (argument instanceof ParameterizedType) {
            argument = ((ParameterizedType) argument).getRawType();
        }
        this.type = (Class<T>) argument;
    }

    protected TypeFactory(Class<T> type) {
        this.type = type;
    }

    public Class<T> type() {
        return type;
    }

    /**
     * Takes the class explicitly, so no reflection is needed and generic call sites can use it.
     */
    public static <T> TypeFactory<T> get(Class<T> type, final Instantiable<T> instantiable) {
        return new TypeFactory<T>(type) {
            @Override
            public T newInstance() {
                return instantiable.newInstance();
            }
        };
    }
}
