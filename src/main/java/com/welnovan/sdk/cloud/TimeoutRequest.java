package com.welnovan.sdk.cloud;

import android.util.Log;

import com.welnovan.sdk.logging.BlkiLog;

import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;

/**
 * TimeoutRequest
 *
 * Invokes a request method of a client api by reflection in a separate thread and joins this thread
 * with a timeout. If the request takes too long a TimeoutException is thrown, while the request itself
 * may still be running in the background.
 */
class TimeoutRequest<T> {
    // default timeout (in millis)
    static final long TIMEOUT_SHORT = 3 * 1000L;

    // longer timeout (in millis)
    static final long TIMEOUT_LONG = 30 * 1000L;

    // client api which contains the request method
    private ClientApiBase mApi;
    // request method (string)
    private String mRequest;
    // request parameters
    private Object[] mParams;
    // request parameter types
    private Class<?>[] mParamTypes;

    TimeoutRequest(ClientApiBase api, String request, Object[] params, Class<?>[] paramTypes) {
        mApi = api;
        mRequest = request;
        mParams = params;
        mParamTypes = paramTypes;
    }

    T run() throws Exception {
        return run(TIMEOUT_SHORT);
    }

    /**
     * millis is handed to Thread.join. A value of 0 waits without limit, and a negative value
     * throws IllegalArgumentException.
     */
    T run(long millis) throws Exception {
        String request = mRequest;
        // For doRequest, the first parameter is the action name. It is added to the log label,
        // e.g. "doRequest(ACTION_GETSECUREBEACONS)".
        if(request.equals("doRequest")) {
            request += "(" + mParams[0] + ")";
        }

        BlkiLog.verbose("run start: " + request);

        TimeoutRequestRunnable<T> runnable = new TimeoutRequestRunnable<T>();
        Thread t = new Thread(runnable);
        t.start();

        t.join(millis);
        if (t.isAlive()) {
            // reached timeout while no response
            BlkiLog.warn("run: " + request + " timeout after " + millis + " millis");
            throw new ClientApiBase.TimeoutException();
        }

        // A failure on the worker thread is rethrown on the calling thread. With no exception, the
        // result may be null, as for Void requests.
        Exception ex = runnable.getException();
        if (null != ex) {
            BlkiLog.warn("run: " + request + ", ex=" + Log.getStackTraceString(ex));
            throw ex;
        }

        BlkiLog.verbose("run successful: " + request);
        return runnable.getResult();
    }

    public class TimeoutRequestRunnable<T> implements Runnable {
        private T mResult = null;
        private Exception mException = null;

        @Override
        public void run() {
            try {
                BlkiLog.verbose("TimeoutRequestRunnable.run: " + mRequest);
                // The method is looked up by name and parameter types on mApi, so both must match
                // the target method exactly.
                mResult = (T)Util.invokeMethod(mApi, mRequest, mParams, mParamTypes);
            } catch (InvocationTargetException ex) {
                // exceptions thrown by the request method arrive wrapped as target exception
                if (ex.getTargetException() instanceof SocketTimeoutException)
                {
                    // socket timeouts are reported as request timeouts
                    mException = new ClientApiBase.TimeoutException();
                }
                else
                {
                    // Callers get a plain Exception here. Any UnauthorizedException or
                    // BadRequestException from the request is its cause, not its type.
                    mException = new Exception(ex.getTargetException());
                }

            } catch (SocketTimeoutException ex) {
                // A socket timeout raised outside the invoked method is also reported as a request
                // timeout.
                mException = new ClientApiBase.TimeoutException();
            } catch (Exception ex) {
                mException = ex;
            }
        }

        public T getResult() {
            return mResult;
        }

        public Exception getException() {
            return mException;
        }
    }
}
