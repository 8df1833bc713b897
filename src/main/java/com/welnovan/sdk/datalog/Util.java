/*
 * Reflection helpers that look up a method or constructor among a class's own declared members,
 * make it accessible and call it with no argument or with exactly one. A null cls (for methods) or
 * a null param (for constructors) selects the no-argument form. Lookup and invocation errors
 * propagate unchanged to the caller.
 */
package com.welnovan.sdk.datalog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

class Util {
    static Object invokeMethod(Object instance, String methodName, Object param, Class<?> cls) throws Exception {
        if (cls != null) {
            // getDeclaredMethod only sees methods declared on the runtime class itself, not
            // inherited ones, and it matches the parameter type exactly.
            Method declaredMethod = instance.getClass().getDeclaredMethod(methodName, cls);
            declaredMethod.setAccessible(true);
            return declaredMethod.invoke(instance, param);
        }

        Method declaredMethod = instance.getClass().getDeclaredMethod(methodName);
        declaredMethod.setAccessible(true);
        return declaredMethod.invoke(instance);
    }

    public static Object createInstance(String className, Object param, Class<?> cls) throws Exception {
        if (param != null) {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(cls);
            constructor.setAccessible(true);
            return constructor.newInstance(param);
        }

        Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
