/*
 * Shows a page in a WebView and lets the user send it to the system print service. The address
 * comes from the url extra of the launching intent; without that extra, pageUrl keeps its initial
 * value. The pdf and print handlers both end in printPage, which builds a print adapter from the
 * WebView's current content.
 */
package galnotia.yemoney;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import galnotia.yemoney.network.AppUtils;

public class WebActivity1 extends AppCompatActivity {

	private WebView webView;
	private TextView pdfTextView;
	private String pageUrl="";

	/**
	 * Nothing in this class assigns loadMode, so it keeps its initial value and the settings block
	 * in onCreate runs on each creation.
	 */
	private String loadMode="";

	
	@SuppressLint("NewApi")
	private void printPage(WebView webView)
	{
	        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
	        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

	        String jobName = getString(R.string.app_name) + " تصدير";

	        // getSystemService may return null, so the job is sent only when a print manager
	        // exists.
	        if(printManager != null)
	        	printManager.print(jobName, printAdapter, null);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web1); 
		AppUtils.setupSyncActionBar(this, "الطباعة والتصدير", "");
		 Bundle bundle = getIntent().getExtras();
		 
		 
		 if (bundle != null && bundle.get("url") != null )
			 pageUrl = bundle.getString("url");
		 webView = (WebView) findViewById(R.id.webView); 
		 pdfTextView = (TextView)findViewById(R.id.txtpdf); 
		
		 // JavaScript starts off and is switched on again inside the settings block below, so the
		 // later call decides.
		 webView.getSettings().setJavaScriptEnabled(false); 
		
		 webView.canGoBack();

		 webView.setWebViewClient(new WebViewClient() {
				
				
				@Override
				public void onLoadResource(WebView wview, String url) {
						 
						
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					 
			     }
	
				 @Override  
				 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {  
					     super.onReceivedError(view, errorCode, description, failingUrl);  
					
						
					 }  
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {  
				     // Each link loads in this same WebView instead of an outside browser;
				     // returning true marks the navigation as handled.
				     view.loadUrl(url);  
				     return true;  
				}
				});

		 if (!loadMode.equals("1")){
			 // Overview mode with a wide viewport fits the page to the screen width. Pinch zoom
			 // stays available, while the on-screen zoom buttons are hidden.
			 webView.getSettings().setLoadWithOverviewMode(true);
	         webView.getSettings().setUseWideViewPort(true);

			 webView.getSettings().setSupportZoom(true);
			 webView.getSettings().setBuiltInZoomControls(true);
			 webView.getSettings().setDisplayZoomControls(false);
			 webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			 webView.setScrollbarFadingEnabled(false);
			 webView.getSettings().setJavaScriptEnabled(true);
			 webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			
		 }

		 webView.loadUrl(pageUrl);
	
	}
	public void pdf(View v){

			// createPrintDocumentAdapter needs API 19, but this check requires a newer level, so
			// on KitKat itself nothing happens.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
				printPage(webView);
			}
	}

	public void print(View v){
		// Same as pdf; the view argument is not used there.
		pdf(null);
	}
}
