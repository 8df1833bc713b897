/*
 * Contract for the app's fragments: each one supplies a title string resource and a navigation
 * item id, and may override any of the callbacks, whose defaults do nothing or return false.
 */
package com.welnovan.configurator.general;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

import java.util.List;

public interface WelnovanFragment {

    @StringRes
    int getTitle();

    @IdRes
    int setNavItem();

    default boolean isSubFragment() {
        return false;
    }

    default void update() {

    }

    default boolean onBackPressed() {
        return false;
    }

    default void onCloudDataChanged() {

    }

    default void onLoginStateChanged(boolean isLoggedIn) {

    }

    default void onConnectionStateChanged(boolean isConnected) {

    }

    default void onSynchronizeDone(String userId) {

    }

    default void onBlukiisAssigned(int count, List<String> assignedBlukiis) {

    }

    default void onCloudError() {

    }

}
