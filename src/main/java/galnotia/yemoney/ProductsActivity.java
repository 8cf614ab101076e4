/*
 * Shows the server's products page, at AppUtils.serverUrl plus "products", in a WebView with
 * JavaScript enabled.
 */
package galnotia.yemoney;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class ProductsActivity extends AppCompatActivity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // browser is the same view as webView, found again by the same id.
        WebView browser=(WebView)findViewById(R.id.webView);
        browser.setWebViewClient(new WebViewClient() {
            // Page load errors reach this override, which does nothing, so no extra message is
            // shown.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        browser.loadUrl(galnotia.yemoney.network.AppUtils.serverUrl + "products");
    }
}
