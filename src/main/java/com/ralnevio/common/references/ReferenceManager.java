package com.ralnevio.common.references;

import com.ralnevio.common.utils.RegulaLog;

import java.lang.reflect.Method;

/**
 * Looks up and calls methods by reflection. A method that cannot be found is null, and calling a
 * null method, or a call that fails, gives null; the failure is logged.
 */
public final class ReferenceManager {
    public static Method getExecutionCallbackMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }

    public static Method getExecutionCallbackMethod(Object target, String name, Class<?>... parameterTypes) {
        return target == null ? null : getExecutionCallbackMethod(target.getClass(), name, parameterTypes);
    }

    public static Object executeCallback(Object target, Method method, Object... args) {
        if (method == null) return null;
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            RegulaLog.d(e);
            return null;
        }
    }
}
