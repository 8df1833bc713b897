/*
 * Base fragment that, once attached, caches the host Context, the ConfiguratorApp instance and its
 * Preferences for subclasses; these fields stay null until onAttach runs.
 */
package com.welnovan.configurator.general;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.welnovan.configurator.preferences.Preferences;

public abstract class FragmentWrapper extends Fragment implements WelnovanFragment {

    protected Context context;
    protected Preferences preferences;
    protected ConfiguratorApp application;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // Throws ClassCastException if the application class is not ConfiguratorApp.
        this.application = (ConfiguratorApp) context.getApplicationContext();
        this.preferences = application.getPreferences();
    }

}
