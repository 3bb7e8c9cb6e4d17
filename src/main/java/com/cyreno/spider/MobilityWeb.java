package com.cyreno.spider;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page named by the String extra "website" (privacy policy, copyright / company
 * site) in a WebView; links followed on it stay in the WebView, and Back goes back through them.
 */
public class MobilityWeb extends Activity
{
	private WebView webView;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		webView = new WebView( this );
		webView.setWebViewClient( new WebViewClient() );
		setContentView( webView );

		String website = getIntent().getStringExtra( "website" );
		if( website != null )
			webView.loadUrl( website );
	}

	@Override
	public void onBackPressed() {
		if( webView.canGoBack() )
			webView.goBack();
		else
			super.onBackPressed();
	}
}
