package com.zaldenia.sdk.model.user;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaldenia.sdk.SPGameSdk;

import internal.sdk.core.HttpRequest;

/**
 * The user's page on the SDK server, for the logged-in user. The points mall screens show their
 * own pages the same way.
 */
public class UserActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(HttpRequest.url(page()) + "?uid=" + SPGameSdk.GAME_SDK.getTokenLogic().getUid(this));
    }

    protected String page() {
        return "user";
    }
}
