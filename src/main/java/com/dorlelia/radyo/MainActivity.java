/*
 * Lets the app open its own links: at launch and on each new intent, an https URL whose host is
 * exactly kanal.example is loaded into the bridge WebView, and the radio player plugin is
 * registered before the bridge starts.
 */
package com.dorlelia.radyo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration has to come before super.onCreate, because the bridge collects its plugins
        // while it is being created.
        registerPlugin(RadyoCalarPlugin.class);
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    // Bağlantıyla açılan sitenin adresini WebView'da yükler
    private void handleIntent(Intent intent) {
        Uri url = intent == null ? null : intent.getData();
        if (url != null && "https".equalsIgnoreCase(url.getScheme())
                && "kanal.example".equals(url.getHost()) && getBridge() != null) {
            getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(url.toString()));
        }
    }
}
