/*
 * Shows the same bundled privacy policy page, using the same layout as the dialog, as a full
 * navigation screen with its own title and nav item id for FragmentWrapper.
 */
package com.welnovan.configurator.general.terms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.FragmentWrapper;

public class PrivacyPolicyFragment extends FragmentWrapper {

    public static PrivacyPolicyFragment newInstance() {
        Bundle args = new Bundle();
        PrivacyPolicyFragment fragment = new PrivacyPolicyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the fragment
        // framework attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_privacy_policy, container, false);

        final WebView webView = rootView.findViewById(R.id.webview);
        // The WebView is made visible at once here, whereas the dialog does this only after read
        // more is tapped.
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl("file:///android_asset/shared/policies/en/configurator.html");

        return rootView;
    }


    @Override
    public @StringRes
    int getTitle() {
        return R.string.fragment_title_privacy_notice;
    }

    @Override
    public @IdRes
    int setNavItem() {
        return R.id.nav_privacy_policy;
    }


}
