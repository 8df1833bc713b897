/*
 * Declares a package-private no-argument, no-result action that can be written as a lambda.
 */
package com.welnovan.configurator.general.radar;

@FunctionalInterface
interface Callback {
    void call();
}
