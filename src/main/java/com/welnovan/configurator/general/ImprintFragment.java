/*
 * Navigation page whose title comes from the app's string resources and whose layout holds a
 * WebView showing the imprint page.
 */
package com.welnovan.configurator.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welnovan.configurator.R;

public class ImprintFragment extends FragmentWrapper {
    @Override
    public String getTitle() {
        return ConfiguratorApp.getApp().getString(R.string.navigation_item_imprint);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_imprint, container, false);
        WebView webView = view.findViewById(R.id.webview);
        // Loads imprint.html from the app's packaged assets folder, so no network access is
        // needed.
        webView.loadUrl("file:///android_asset/imprint.html");
        return view;
    }
}
