/*
 * Reads the app's version name and code from the package manager once, in the constructor, and
 * then serves the stored values through two getters without looking them up again.
 */
package com.welnovan.configurator.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welnovan.sdk.logging.BlkiLog;

public class AppVersionProvider {

    private final Context context;
    private String versionName;
    private int versionCode;

    public AppVersionProvider(Context context) {
        this.context = context;

        getVersionNameAndCodeFromPackageManager();
        addAdminSuffixIfAdminBuild();
    }

    public String getAppVersion(){
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    private void getVersionNameAndCodeFromPackageManager() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            BlkiLog.error(ex.toString());
            versionName = "Unknown Version";
        }
    }

    private void addAdminSuffixIfAdminBuild() {
    }

}
