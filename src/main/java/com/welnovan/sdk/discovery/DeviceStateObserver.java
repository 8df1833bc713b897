/*
 * Tracks whether the screen is off or the app is in the background or foreground, and reports that
 * state to one listener. init builds the single instance once, and the constructor works out the
 * starting state and reports it through onInitialState. Only after that does it hook up lifecycle
 * events and a screen on/off broadcast receiver. Every later event goes through changeStateTo,
 * which updates mCurrentState and calls onStateChanged only when the value really changes.
 * terminate clears the listener, undoes both registrations and resets the singleton so init can
 * build a new one; it should get the same kind of context that init got.
 */
package com.welnovan.sdk.discovery;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.welnovan.sdk.common.FeatureValidator;
import com.welnovan.sdk.logging.BlkiLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Singleton class that monitors the device state
 * (screen off, app in background, app in foreground)
 */
class DeviceStateObserver implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    /**
     * Null until init runs and again after terminate, so getInstance can return null.
     */
    private static DeviceStateObserver mInstance;

    /**
     * Source retention means only lint checks these values; at runtime they are plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE.SCREEN_OFF,
            STATE.BACKGROUND,
            STATE.FOREGROUND})
    @interface STATE {
        int SCREEN_OFF = 0;
        int BACKGROUND = 1;
        int FOREGROUND = 2;
    }

    /**
     * Set once in the constructor; after that only changeStateTo writes it.
     */
    private @STATE
    int mCurrentState;

    private OnDeviceStateListener mDeviceStateListener;

    /**
     * A second call does not use the new context or listener: it logs an error and returns the
     * instance that already exists.
     */
    static DeviceStateObserver init(Context context, OnDeviceStateListener deviceStateListener) {
        if (mInstance == null) {
            BlkiLog.debug("init");
            mInstance = new DeviceStateObserver(context, deviceStateListener);
        } else {
            BlkiLog.error("init: singleton has been already initialized");
        }
        return mInstance;
    }

    static DeviceStateObserver getInstance() {
        return mInstance;
    }

    int getState() {
        return mCurrentState;
    }

    /**
     * Used to listen for device state changes
     */
    interface OnDeviceStateListener {
        void onInitialState(@STATE int state);

        void onStateChanged(@STATE int prev, @STATE int state);
    }

    /**
     * Screen-off is checked before foreground. For example, screen on and app not in front gives
     * BACKGROUND, while screen off gives SCREEN_OFF whatever the app is doing.
     */
    private DeviceStateObserver(Context context, OnDeviceStateListener deviceStateListener) {
        BlkiLog.verbose("LifecycleEvent constructor DeviceStateObserver");
        mDeviceStateListener = deviceStateListener;
        FeatureValidator validator = new FeatureValidator(context);
        if (!validator.isScreenOn()) {
            mCurrentState = STATE.SCREEN_OFF;
        } else {
            if (validator.isAppOnForeground()) {
                mCurrentState = STATE.FOREGROUND;
            } else {
                mCurrentState = STATE.BACKGROUND;
            }
        }
        BlkiLog.debug("DeviceStateObserver.initial State: " + stateToString(mCurrentState));
        // The listener is called before any registration, so onInitialState always comes before
        // any onStateChanged. A null listener would throw here.
        mDeviceStateListener.onInitialState(mCurrentState);

        registerLifecycleCallback(context);
        registerReceiver(context);
    }

    void terminate(Context context) {
        BlkiLog.debug("terminate");
        // The listener is cleared first so that any event still arriving makes changeStateTo do
        // nothing.
        mDeviceStateListener = null;
        unregisterLifecycleCallback(context);
        unregisterReceiver(context);
        mInstance = null;
    }

    private BroadcastReceiverScreenState mScreenStateBroadcastReceiver;

    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The null check stops the same observer from registering a second receiver.
        if (mScreenStateBroadcastReceiver == null) {
            mScreenStateBroadcastReceiver = new BroadcastReceiverScreenState();
            context.registerReceiver(mScreenStateBroadcastReceiver, filter);
        }
    }

    private void unregisterReceiver(Context context) {
        if (mScreenStateBroadcastReceiver != null) {
            context.unregisterReceiver(mScreenStateBroadcastReceiver);
            mScreenStateBroadcastReceiver = null;
        }
    }

    private class BroadcastReceiverScreenState extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) { return; }

            BlkiLog.verbose("LifecycleEvent onReceive=" + intent.getAction());
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                    // Screen-on only raises SCREEN_OFF to BACKGROUND; FOREGROUND comes later from
                    // a resume callback. If the state is already FOREGROUND or BACKGROUND, it
                    // stays as it is.
                    if (mCurrentState == STATE.SCREEN_OFF) {
                        changeStateTo(STATE.BACKGROUND);
                    }
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    // Screen-off applies from any state.
                    changeStateTo(STATE.SCREEN_OFF);
                    break;
            }
        }
    }

    /**
     * Observes the activity lifecycle if the context is an AppCompatActivity,
     * otherwise registers application-wide activity lifecycle callbacks.
     */

    private void registerLifecycleCallback(Context context) {
        // The failed cast is used as the type test. An AppCompatActivity means only that
        // activity's lifecycle drives the state. Any other context falls back to callbacks for
        // every activity of the application. If neither fits, only the screen broadcasts change
        // the state.
        try {
            AppCompatActivity activity = (AppCompatActivity) context;
            activity.getLifecycle().addObserver(this);
        } catch (ClassCastException ignored) {
            // This register UI application state
            try {
                Application app = (Application) context.getApplicationContext();
                app.registerActivityLifecycleCallbacks(this);
            } catch (ClassCastException e) {
                BlkiLog.warn("Context is invalid");
            }
        }
    }

    /**
     * This repeats the branch choice of registerLifecycleCallback, so it only removes what was
     * added when it gets the same kind of context.
     */
    private void unregisterLifecycleCallback(Context context) {
        try {
            AppCompatActivity activity = (AppCompatActivity) context;
            activity.getLifecycle().removeObserver(this);
        } catch (ClassCastException ignored) {
            try {
                Application app = (Application) context.getApplicationContext();
                app.unregisterActivityLifecycleCallbacks(this);
            } catch (ClassCastException e) {
                BlkiLog.warn("Context is invalid");
            }
        }
    }

    private void changeStateTo(@STATE int state) {
        BlkiLog.debug("changeStateTo: " + stateToString(state));

        // Events are dropped when there is no listener, for example after terminate, and also when
        // the state would not change. So a repeated FOREGROUND produces only one callback.
        if (mDeviceStateListener != null) {
            int prevState = mCurrentState;
            if (prevState != state) {
                mCurrentState = state;
                mDeviceStateListener.onStateChanged(prevState, mCurrentState);
            }
        }
    }

    //	************************* Activity Lifecycle *********************************

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        BlkiLog.verbose("LifecycleEvent onCreate");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        BlkiLog.verbose("LifecycleEvent onDestroy");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        BlkiLog.verbose("LifecycleEvent onStart");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        BlkiLog.verbose("LifecycleEvent onStop");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        BlkiLog.debug("LifecycleEvent onResume");
        // This is the AppCompatActivity path: resuming that activity marks the app as in the
        // foreground.
        changeStateTo(STATE.FOREGROUND);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        BlkiLog.debug("LifecycleEvent onPause");
        changeStateTo(STATE.BACKGROUND);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        BlkiLog.verbose("LifecycleEvent onActivityCreated (class=" + activity + ")");
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        BlkiLog.verbose("LifecycleEvent onActivityDestroyed (class=" + activity + ")");
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        BlkiLog.verbose("LifecycleEvent onActivityStarted (class=%s isTaskRoot=%s)", activity, activity.isTaskRoot());
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        BlkiLog.verbose("LifecycleEvent onActivityStopped (class=%s isTaskRoot=%s)", activity, activity.isTaskRoot());
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        BlkiLog.verbose("LifecycleEvent onActivityResumed (class=%s isTaskRoot=%s)", activity, activity.isTaskRoot());

        BlkiLog.debug("LifecycleEvent onActivityResumed (class=%s isTaskRoot=%s)", activity.getClass().getName(), activity.isTaskRoot());
        // This is the application-wide path: any activity resuming sets FOREGROUND.
        changeStateTo(STATE.FOREGROUND);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        BlkiLog.verbose("LifecycleEvent onActivityPaused (class=%s isTaskRoot=%s)", activity.getClass().getName(), activity.isTaskRoot());

        BlkiLog.debug("LifecycleEvent onActivityPaused  (class=%s isTaskRoot=%s)", activity.getClass().getName(), activity.isTaskRoot());
        // Any activity pausing sets BACKGROUND. Moving from one activity to another pauses the
        // first before the second resumes, so the listener sees BACKGROUND and then FOREGROUND.
        changeStateTo(STATE.BACKGROUND);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, Bundle outState) {
    }

    //	************************* Support *********************************

    static String stateToString(@STATE int state) {
        // Any int outside the three constants maps to "UNDEFINED" instead of throwing.
        switch (state) {
            case STATE.BACKGROUND:
                return "BACKGROUND";
            case STATE.FOREGROUND:
                return "FOREGROUND";
            case STATE.SCREEN_OFF:
                return "SCREEN_OFF";
            default:
                return "UNDEFINED";
        }
    }
}
