/*
 * Task with no result that may throw any checked exception.
 */
package com.welnovan.sdk.internal;

@FunctionalInterface
public interface AsyncVoidTask {
    void run() throws Exception;
}
