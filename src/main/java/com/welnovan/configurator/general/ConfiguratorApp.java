/*
 * Application object that builds the app's shared helpers once in onCreate and hands them out
 * through getters, so screens and services reach them via the application context. The startup
 * order matters: Preferences comes first because the SDK stage, log helper, migrator and feedback
 * manager read it. Then the helpers are built, the main receiver is started and registered, and
 * the stored preferences are migrated last. onTerminate unregisters the receiver only if
 * registration succeeded.
 */
package com.welnovan.configurator.general;

import android.app.Application;
import android.content.IntentFilter;
import android.os.Build;

import com.welnovan.configurator.broadcasts.Broadcaster;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.feedback.FeedbackManager;
import com.welnovan.configurator.logging.LogHelper;
import com.welnovan.configurator.permissions.PermissionHelper;
import com.welnovan.configurator.preferences.PreferenceMigrator;
import com.welnovan.configurator.preferences.Preferences;
import com.welnovan.configurator.util.AppVersionProvider;
import com.welnovan.sdk.common.FeatureValidator;
import com.welnovan.sdk.internal.SdkEnv;
import com.welnovan.sdk.logging.BlkiLog;

public class ConfiguratorApp extends Application {

    /**
     * Public static flag; within this class it is only declared with false.
     */
    public static boolean isPermissionRequestWaiting = false;

    private Preferences preferences;
    private PermissionHelper permissionHelper;
    private Broadcaster broadcaster;
    private MainReceiver mainReceiver;
    private boolean mainReceiverRegistered;
    private AppVersionProvider appVersionProvider;
    private FeatureValidator featureValidator;
    private PreferenceMigrator preferenceMigrator;
    private LogHelper logHelper;
    private FeedbackManager feedbackManager;

    /**
     * Every helper field is assigned in onCreate, so these getters return null until it has run.
     */
    public Preferences getPreferences() {
        return preferences;
    }

    public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }

    public LogHelper getLogHelper() {
        return logHelper;
    }

    public Broadcaster getBroadcaster() {
        return broadcaster;
    }

    public MainReceiver getMainReceiver() {
        return mainReceiver;
    }

    public AppVersionProvider getAppVersionProvider() {
        return appVersionProvider;
    }

    public FeedbackManager getFeedbackManager() {
        return feedbackManager;
    }

    public FeatureValidator getFeatureValidator() {
        return featureValidator;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new Preferences(this);
        logHelper = new LogHelper(this, preferences);
        BlkiLog.info("onCreate");
        BlkiLog.info("Android SDK Version: %d", Build.VERSION.SDK_INT);

        initializeSDKStage();
        initializeDependencies();
        registerMainReceiver();
        migratePreferences();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        BlkiLog.info("onTerminate");
        unregisterMainReceiver();
    }

    private void initializeSDKStage() {
        // Runs before initializeDependencies, so the helpers built there already see the
        // configured stage in the SDK's global STAGE.
        SdkEnv.STAGE = preferences.getEnvironment();
    }

    private void initializeDependencies() {
        permissionHelper = new PermissionHelper();
        broadcaster = new Broadcaster(this);
        featureValidator = new FeatureValidator(this);
        appVersionProvider = new AppVersionProvider(this);
        preferenceMigrator = new PreferenceMigrator(this, preferences);
        feedbackManager = new FeedbackManager(this, preferences);

        // Built last because it needs the permission helper created above.
        mainReceiver = new MainReceiver(this, preferences, permissionHelper);
    }

    private void registerMainReceiver() {
        BlkiLog.info("registerMainReceiver");
        IntentFilter filter = MainReceiver.getIntentFilterActions();
        // Registration happens only if start succeeds; otherwise the flag stays false and
        // onTerminate skips unregistering.
        if (mainReceiver.start(this)) {
            registerReceiver(mainReceiver, filter);
            mainReceiverRegistered = true;
        } else {
            BlkiLog.error("We had trouble to start MainReceiver.");
        }
    }

    private void unregisterMainReceiver() {
        BlkiLog.info("unregisterMainReceiver");
        // The flag avoids calling unregisterReceiver on a receiver that was never registered,
        // which Android rejects with an IllegalArgumentException.
        if (mainReceiverRegistered) unregisterReceiver(mainReceiver);
    }

    private void migratePreferences() {
        preferenceMigrator.migrate();
    }

}
