/*
 * Shows a Google Maps web page in a WebView for positions passed as intent extras. It shows a
 * route from the salesperson's position to the customer's, or only the customer's place when the
 * first position is missing or short. A progress bar is visible while each page loads.
 */
package geso.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import geso.best.pdabibica.R;

public class viewmap extends Activity
{
	WebView webview; 
	
	ProgressBar progressBar;  
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewmap);
		Intent myIntent = getIntent();
		String vitricuaDdkd = myIntent.getStringExtra("vitricuaDdkd");
		String vitricuaKh = myIntent.getStringExtra("vitricuaKh");
		WebView webview = (WebView) findViewById(R.id.webmapview);
		webview.setWebViewClient(new WebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);
		String url="";
		// With both positions present, the route URL uses saddr as the start and daddr as the
		// destination.
		if (vitricuaDdkd != null && vitricuaKh != null) {
			url = "http://maps.google.com/maps?saddr="+ vitricuaDdkd+ "&daddr="+ vitricuaKh;
		}
		Log.d("urlviewmap", url);
		// A missing salesperson position, or one under 10 characters, replaces the route with a
		// place page for the customer alone.
		if (vitricuaDdkd == null || vitricuaDdkd.length() < 10) { //vitri kh
			url = "https://www.google.com/maps/place/"+vitricuaKh; 
		}
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webview.setWebChromeClient(new WebChromeClient());
		 // This client replaces the plain one set earlier. It shows the progress bar when a page
		 // starts loading and hides it when the page finishes.
		 webview.setWebViewClient(new WebViewClient()
		    {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);

            }
		    });
		webview.loadUrl(url); 
	}

	private class Callback extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			return false;
		} }
}
