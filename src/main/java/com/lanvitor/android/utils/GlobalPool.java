/*
 * Keeps named pools of lazily created singletons. A pool is created on the first use of its name
 * and never removed; each pool maps a class to one factory and one cached instance, and every
 * access is synchronized.
 */
package com.lanvitor.android.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 按名称分组的单例池：每个类型注册一个工厂，首次get时创建并缓存实例
 */
public final class GlobalPool {
    private static final Map<String, GlobalPool> GROUPS = new HashMap<>();

    private final Map<Class<?>, TypeFactory<?>> factories = new HashMap<>();
    private final Map<Class<?>, Object> instances = new HashMap<>();

    private GlobalPool() {
    }

    public static synchronized GlobalPool group(String name) {
        GlobalPool pool = GROUPS.get(name);
        if (pool == null) {
            pool = new GlobalPool();
            GROUPS.put(name, pool);
        }
        return pool;
    }

    /**
     * 注册（或替换）类型的工厂，已创建的该类型实例随之作废
     */
    public synchronized void put(TypeFactory<?> factory) {
        // Dropping the cached instance makes the next get build from the new factory; holders of
        // the old instance keep it.
        factories.put(factory.type(), factory);
        instances.remove(factory.type());
    }

    /**
     * @return 该类型的单例；未注册工厂时为null
     */
    public synchronized <T> T get(Class<T> type) {
        // A factory that returns null caches null, so the next get calls the factory again. A
        // wrong type makes type.cast throw ClassCastException.
        Object instance = instances.get(type);
        if (instance == null) {
            TypeFactory<?> factory = factories.get(type);
            if (factory == null) {
                return null;
            }
            instance = factory.newInstance();
            instances.put(type, instance);
        }
        return type.cast(instance);
    }
}
