/*
 * Reflection helpers for the common package, used by WelnovanController to build SDK components
 * through constructors that need not be public. Each helper looks up declared members on the exact
 * class, calls setAccessible, and lets lookup or invocation exceptions propagate to the caller.
 */
package com.welnovan.sdk.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

class Util {

    /**
     * Two nulls compare equal, and a null and a non-null never do.
     */
    static boolean isEqualString(String aValue1, String aValue2) {
        if (aValue1 == null) {
            return aValue2 == null;
        }
        return aValue1.equals(aValue2);
    }

    static Object invokeMethod(Object aInstance, String aMethodName) throws Exception{

        Method pvMethod = aInstance.getClass().getDeclaredMethod(aMethodName);
        pvMethod.setAccessible(true);

        return pvMethod.invoke(aInstance);

    }

    static Object invokeMethod(Object aInstance, String aMethodName, Object aParameterValue, Class<?> aType) throws Exception{

        // A null type falls back to the no-argument overload and drops aParameterValue.
        if(aType != null) {

            Method pvMethod = aInstance.getClass().getDeclaredMethod(aMethodName, aType);
            pvMethod.setAccessible(true);

            return pvMethod.invoke(aInstance, aParameterValue);

        }else{

            return invokeMethod(aInstance, aMethodName);

        }

    }

    static Object invokeMethod(Object aInstance, String aMethodName, Object[] aParameterValues, Class<?>[] aTypes) throws Exception{

        Method pvMethod = aInstance.getClass().getDeclaredMethod(aMethodName, aTypes);
        pvMethod.setAccessible(true);

        return pvMethod.invoke(aInstance, aParameterValues);

    }

    static Object createInstance(String aClassName) throws Exception{

        Constructor<?> pvConstructor = Class.forName(aClassName).getDeclaredConstructor();
        pvConstructor.setAccessible(true);

        return pvConstructor.newInstance();

    }

    static Object createInstance(String aClassName, Object aParameter, Class<?> aType) throws Exception{

        // A null parameter selects the no-argument constructor and aType is ignored, so a null
        // cannot be passed to a one-argument constructor this way.
        if(aParameter != null) {

            Constructor<?> pvConstructor = Class.forName(aClassName).getDeclaredConstructor(aType);
            pvConstructor.setAccessible(true);

            return pvConstructor.newInstance(aParameter);

        }else{

            return createInstance(aClassName);

        }

    }

    static Object createInstance(String aClassName, Object[] aParameterValues, Class<?>[] aTypes) throws Exception{

        // The types array must match the declared constructor parameter types exactly and in
        // order, and the values are passed in that same order.
        Constructor<?> pvConstructor = Class.forName(aClassName).getDeclaredConstructor(aTypes);

        pvConstructor.setAccessible(true);

        return pvConstructor.newInstance(aParameterValues);

    }

}
