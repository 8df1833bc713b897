/*
 * Shows the bundled English imprint page in a WebView inflated from fragment_imprint, and supplies
 * the title and navigation item id that FragmentWrapper asks for.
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

public class ImprintFragment extends FragmentWrapper {

    public static ImprintFragment newInstance() {
        Bundle args = new Bundle();
        ImprintFragment fragment = new ImprintFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_imprint, container, false);

        final WebView webView = rootView.findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/shared/policies/en/imprint.html");

        return rootView;
    }


    @Override
    public @StringRes
    int getTitle() {
        return R.string.fragment_title_imprint;
    }

    @Override
    public @IdRes
    int setNavItem() {
        return R.id.nav_imprint;
    }


}
