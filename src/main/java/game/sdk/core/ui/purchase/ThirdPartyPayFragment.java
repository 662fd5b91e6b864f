/*
 * Fills the fragment with a WebView that has JavaScript on and loads the address passed in its
 * arguments under "url".
 */
package game.sdk.core.ui.purchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * The third-party pay page given by the "url" argument.
 */
public class ThirdPartyPayFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view rather than handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // The arguments must hold a "url" string before the view is created.
        webView.loadUrl(getArguments().getString("url"));
        return webView;
    }
}
