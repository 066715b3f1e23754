/*
 * Shows one web page inside the app and runs the link's script rules after every page finishes
 * loading, including pages reached by following links. The back key steps back through the page
 * history before it leaves the screen.
 */
package net.synoto.android.render;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import net.synoto.lothianbuses.R;

/**
 * In-app web page for links tagged Link.HandleExternal=0. Extras: "Uri", the page, and
 * "LinkJSRules" (the link's Link.JSRules), script run on each page once it has loaded.
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_layout);

        final String jsRules = getIntent().getStringExtra("LinkJSRules");

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // The client is installed before loadUrl, so onPageFinished also fires for the first page.
        // With this client set, followed links load in this view rather than being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A missing or empty LinkJSRules extra skips evaluation, so the page loads
                // unchanged.
                if (jsRules != null && !jsRules.isEmpty()) {
                    view.evaluateJavascript(jsRules, null);
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("Uri"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
