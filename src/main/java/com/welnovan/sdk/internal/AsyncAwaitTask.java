/*
 * Task that returns a T and may throw any checked exception.
 */
package com.welnovan.sdk.internal;

@FunctionalInterface
public interface AsyncAwaitTask<T> {
    T run() throws Exception;
}
