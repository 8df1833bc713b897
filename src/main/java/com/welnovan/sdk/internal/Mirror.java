/*
 * Invokes constructors and methods by class name or on an instance through reflection, bypassing
 * access checks with setAccessible. Arguments come as Arg values, which mapArg splits into
 * parallel value and type arrays. Those types must match the declared parameter types exactly. The
 * silent variants turn any failure into null, while the others rethrow.
 */
package com.welnovan.sdk.internal;

import android.util.Pair;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class Mirror {
    public static Object construct(String className, Arg<?> ... args) throws Exception {
        Pair<Object[], Class<?>[]> pair = mapArg(args);

        Class<?> clazz = Class.forName(className);
        // getDeclaredConstructor matches declared types exactly. A subclass instance must
        // therefore be passed with its declared parameter type through Arg.as.
        Constructor<?> constructor = clazz.getDeclaredConstructor(pair.second);
        constructor.setAccessible(true);
        return constructor.newInstance(pair.first);
    }

    /**
     * Expects a static, no-argument getInstance declared on the named class itself.
     */
    public static Object instance(String className) throws Exception {
        return callStatic(className, "getInstance");
    }

    public static Object instanceSilent(String className) {
        try {
            return instance(className);
        } catch(Exception e) {
            return null;
        }
    }

    public static Object callStatic(String className, String methodName, Arg<?> ... args) throws Exception {
        return call(Class.forName(className), methodName, args);
    }

    public static <T> T call(Object instance, String methodName, Arg<?> ... args) throws Exception {
        Pair<Object[], Class<?>[]> pair = mapArg(args);
        return invokeMethod(instance, methodName, pair.first, pair.second);
    }

    public static <T> T callSilent(Object instance, String methodName, Arg<?> ... args) {
        try {
            return call(instance, methodName, args);
        } catch (Exception e) {
            return null;
        }
    }

    private static <T> T invokeMethod(Object instance, String methodName, Object[] args, Class<?>[] classes) throws Exception {
        // A Class argument selects a static method, and invoke then ignores the receiver.
        // getDeclaredMethod finds only methods declared on that class, not inherited ones.
        Class<?> targetClass = instance instanceof Class<?> ? (Class<?>) instance : instance.getClass();
        Method method = targetClass.getDeclaredMethod(methodName, classes);
        method.setAccessible(true);
        // The cast is unchecked, so a wrong expected type fails later, at the caller's assignment.
        return (T) method.invoke(instance, args);
    }

    private static Pair<Object[], Class<?>[]> mapArg(Arg<?>[] args) {
        List<Object> objects = new ArrayList<>();
        List<Class<?>> classes = new ArrayList<>();

        // Values and types are appended in the same order, so index i of both arrays describes
        // argument i.
        for(Arg arg : args) {
            objects.add(arg.getObject());
            classes.add(arg.getRawType());
        }

        Class<?>[] classesArray = classes.toArray(new Class<?>[classes.size()]);
        return new Pair<>(objects.toArray(), classesArray);
    }
}
