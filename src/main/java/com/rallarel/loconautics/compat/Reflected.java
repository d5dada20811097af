/*
 * Looks up classes and public zero-argument methods by name at runtime, so other code can detect
 * and query block entities from mods that may be absent. Every lookup catches failures and returns
 * null. Callers chain classOf or blockEntity, then present to drop absent types, is for instance
 * checks, and call, number or callStatic to read values. Resolved methods, including misses, are
 * cached per class and method name in a shared concurrent map.
 */
package com.rallarel.loconautics.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Reflection helpers for cross-block integration without hard mod dependencies. */
public final class Reflected {

    /**
     * Each key is the class name, '#', then the method name; an empty Optional records a failed
     * lookup so it is not retried.
     */
    private static final Map<String, Optional<Method>> METHODS = new ConcurrentHashMap<>();

    private Reflected() {}

    public static @Nullable Class<?> classOf(String name) {
        try {
            // Passing false skips static initialisation, so probing a class runs none of its code.
            return Class.forName(name, false, Reflected.class.getClassLoader());
        } catch (Throwable t) {
            return null;
        }
    }

    public static @Nullable Class<? extends BlockEntity> blockEntity(String name) {
        Class<?> c = classOf(name);
        return c != null && BlockEntity.class.isAssignableFrom(c)
            ? (Class<? extends BlockEntity>) c
            : null;
    }

    @SafeVarargs
    public static List<Class<? extends BlockEntity>> present(Class<? extends BlockEntity>... classes) {
        List<Class<? extends BlockEntity>> out = new ArrayList<>();
        for (Class<? extends BlockEntity> c : classes) {
            if (c != null) {
                out.add(c);
            }
        }
        return out;
    }

    public static boolean is(@Nullable Class<?> type, Object value) {
        return type != null && type.isInstance(value);
    }

    private static @Nullable Method method(Class<?> type, String name) {
        // getMethod finds only public methods with no parameters, including inherited ones.
        return METHODS.computeIfAbsent(type.getName() + "#" + name, k -> {
            try {
                Method m = type.getMethod(name);
                try {
                    m.setAccessible(true);
                } catch (RuntimeException ignored) {}
                return Optional.of(m);
            } catch (Throwable t) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    public static @Nullable Object call(@Nullable Object target, String name) {
        if (target == null) {
            return null;
        }
        Method m = method(target.getClass(), name);
        if (m == null) {
            return null;
        }
        try {
            return m.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    public static @Nullable Double number(@Nullable Object target, String name) {
        // Any numeric return, such as an int 3, becomes 3.0; non-numbers and failed calls give
        // null.
        return call(target, name) instanceof Number n ? n.doubleValue() : null;
    }

    public static @Nullable Object callStatic(@Nullable Class<?> type, String name) {
        if (type == null) {
            return null;
        }
        Method m = method(type, name);
        if (m == null) {
            return null;
        }
        try {
            return m.invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }
}
