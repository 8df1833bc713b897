/*
 * Provides reflection helpers that read or write a field, call a method, or build an instance by
 * class name. setAccessible forces access, so private members work too. Lookups use the
 * getDeclared variants on the runtime class only, so inherited members are not found. Any
 * reflection failure propagates as a checked Exception.
 */
package com.welnovan.configurator.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Util {

    public static Object getField(Object obj, String name) throws Exception {
        Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
    }

    public static void setField(Object obj, String name, Object value) throws Exception {
        Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(obj, value);
    }

    public static Object invokeMethod(Object obj, String methodName) throws Exception {
        // Passing a Class object calls a static method of that class with a null receiver. Any
        // other object calls an instance method declared on its own class.
        Object methodObject = (obj instanceof Class) ? obj : obj.getClass();
        Object methodOwner = (obj instanceof Class) ? null : obj;
        Method method = ((Class) methodObject).getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method.invoke(methodOwner);
    }

    public static Object invokeMethod(Object obj, String methodName, Object argument,Class<?> argumentClass) throws Exception {
        Object methodObject = (obj instanceof Class) ? obj : obj.getClass();
        Object methodOwner = (obj instanceof Class) ? null : obj;
        // A null argumentClass falls back to the no-argument overload and ignores argument.
        if (argumentClass != null) {
            Method method = ((Class) methodObject).getDeclaredMethod(methodName, argumentClass);
            method.setAccessible(true);
            return method.invoke(methodOwner, argument);
        }

        return invokeMethod(obj, methodName);
    }

    public static Object invokeMethod(Object obj, String methodName, Object[] arguments, Class<?>[] parameterTypes) throws Exception {
        // Unlike the other overloads, this one always treats obj as an instance, never as a Class.
        Method method = obj.getClass().getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(obj, arguments);
    }

    public static Object createInstance(String className, Object argument,Class<?> argumentClass) throws Exception {
        if(argumentClass != null) {
            // Class.forName resolves the fully qualified name. With argumentClass set, the
            // constructor whose single parameter is exactly that type is used.
            Constructor<?> c = Class.forName(className).getDeclaredConstructor(argumentClass);
            c.setAccessible(true);
            return c.newInstance(argument);
        }

        // Without argumentClass, the declared no-argument constructor is used.
        Constructor<?> c = Class.forName(className).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }
}
