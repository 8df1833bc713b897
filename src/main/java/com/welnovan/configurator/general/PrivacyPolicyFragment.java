/*
 * Shows the bundled privacy policy asset in a WebView inside a fragment. The layout is shared with
 * the privacy dialog, where the WebView stays hidden until the user asks to read more, so here it
 * is made visible right away.
 */
package com.welnovan.configurator.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welnovan.configurator.R;

public class PrivacyPolicyFragment extends FragmentWrapper {
    @Override
    public String getTitle() {
        // The title comes from the application object, so unlike ServiceCenterFragment it does not
        // need setContext to be called first.
        return ConfiguratorApp.getApp().getString(R.string.navigation_item_privacy_policy);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_privacy_policy, container, false);
        WebView wv = (WebView) v.findViewById(R.id.webview);
        wv.setVisibility(View.VISIBLE);
        wv.loadUrl("file:///android_asset/privacy-policy-configurator.html");
        return v;
    }

}
