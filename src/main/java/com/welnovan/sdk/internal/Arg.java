/*
 * Pairs a reflection argument value with the parameter type Mirror should match, which defaults to
 * the value's runtime class. as() replaces that type in place and returns the same Arg, so it
 * chains after from().
 */
package com.welnovan.sdk.internal;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public final class Arg<T> {
    private final T object;
    private TypeToken<T> type;
    private Class<T> rawType;

    /**
     * The object must be non-null, since its runtime class is read here.
     */
    private Arg(T object){
        this.object = object;
        this.type = (TypeToken<T>) TypeToken.get(object.getClass());
        this.rawType = (Class<T>) object.getClass();
    }

    public static <T> Arg<T> from(T object){
        return new Arg<>(object);
    }

    public Arg<T> as(Class<T> clazz){
        this.rawType = clazz;
        this.type = TypeToken.get(clazz);
        return this;
    }

    public Class<T> getRawType() {
        return this.rawType;
    }

    public Type getType() {
        return this.type.getType();
    }

    public T getObject(){
        return this.object;
    }
}
