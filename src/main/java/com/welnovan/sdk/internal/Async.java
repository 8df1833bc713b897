/*
 * Runs a task on a fresh single-thread executor for each call. await blocks the caller until the
 * result arrives or the timeout passes. It returns null on timeout, rejection, interruption or
 * task failure. process submits the task and returns at once.
 */
package com.welnovan.sdk.internal;

import com.welnovan.sdk.logging.BlkiLog;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

public final class Async {
    public static final long TIMEOUT_DEFAULT = 3000; // ms
    public static final long TIMEOUT_LONG = 30000; // ms

    public static <T> T await(@Nonnull AsyncAwaitTask<T> task, long timeout) {
        Preconditions.checkNotNull(task);

        final ExecutorService executor = Executors.newSingleThreadExecutor();

        try {
            // Task exceptions are wrapped in AsyncException and reach get() as an
            // ExecutionException, which the catch below logs.
            final Future<T> promise = executor.submit(() -> {
                try {
                    return task.run();
                } catch (final Exception e) {
                    throw new AsyncException(e);
                }
            });

            // Example: with TIMEOUT_LONG, a task still running after 30000 ms makes get throw
            // TimeoutException, so await returns null.
            return promise.get(timeout, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException | InterruptedException | ExecutionException | TimeoutException e) {
            BlkiLog.error(e);
        } finally {
            // shutdown does not interrupt a running task, so a timed-out task keeps running to
            // completion in the background.
            executor.shutdown();
        }

        return null;
    }

    public static <T> T await(AsyncAwaitTask<T> task) {
        return await(task, TIMEOUT_DEFAULT);
    }

    public static void process(AsyncVoidTask task){
        Preconditions.checkNotNull(task);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The returned Future is dropped, so an exception from the task stays inside it and is
            // not logged here.
            executor.submit(() -> {
                try {
                    task.run();
                } catch (final Exception e) {
                    throw new AsyncException(e);
                }
            });
        } catch (RejectedExecutionException e) {
            BlkiLog.error(e);
        } finally {
            executor.shutdown();
        }
    }
}
