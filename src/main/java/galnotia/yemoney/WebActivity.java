/*
 * Shows a server page in a JavaScript-enabled WebView with pull-to-refresh. The page is the
 * intent's "murl" extra if it is set, otherwise the server login page. The WebViewClient switches
 * between the page and an error text, stops the refresh spinner once a page finishes, and keeps
 * link navigation inside the view.
 */
package galnotia.yemoney;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import galnotia.yemoney.network.AppUtils;

public class WebActivity extends AppCompatActivity {

	SwipeRefreshLayout swipeContainer;
	TextView errorView;
	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web); 
		 swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
		 errorView = (TextView)findViewById(R.id.txt_main_error);
		 
		webView = (WebView) findViewById(R.id.webView); 
		webView.getSettings().setJavaScriptEnabled(true); 
		
		webView.canGoBack();
		webView.setWebViewClient(new WebViewClient() {
			
			
			@Override
			public void onLoadResource(WebView wview, String url) {
					 
					// Each loaded resource shows the page again and hides the error, so a reload
					// that works after an error brings the page back.
					webView.setVisibility(View.VISIBLE);
					errorView.setVisibility(View.GONE);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				  swipeContainer.setRefreshing(false);
		     }
			 @Override  
			 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {  
				     super.onReceivedError(view, errorCode, description, failingUrl);  
				     errorView.setText("خطأ:" + description);
				     errorView.setVisibility(View.VISIBLE);
				     webView.setVisibility(View.GONE);
					
				 }  
			// Returning true after loading the URL here keeps every link inside this WebView and
			// not in an outside browser.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {  
			     view.loadUrl(url);  
			     return true;  
			}
			});
		String url=  AppUtils.serverUrl + "login";
		
	     Bundle bundle = getIntent().getExtras();
	     // The default is replaced only when the extra exists and is not null.
	     if (bundle != null && bundle.get("murl") != null)
	    	 url = bundle.getString("murl");
	     
	     webView.loadUrl(url);
		 
	     swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	            @Override
	            public void onRefresh() {
	            	// The reload ends in onPageFinished, which clears the spinner that the swipe
	            	// turned on.
	            	webView.reload();
	            }
	     });
	}

}
