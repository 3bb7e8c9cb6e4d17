/*
 * Loads one URL into the web view of a given RhythmSkipView. It does nothing when that web view is
 * null or Util.isNull holds for the URL, and reports any exception with the loadTemplate tag.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.util.Util;

final class SkipTemplateLoader implements Runnable 
{
	final RhythmSkipView skipView;
	final String url;
			
	SkipTemplateLoader(final RhythmSkipView webView, final String url)
	{		
		this.skipView = webView;
		this.url = url;
	}

	@Override
	public final void run()
	{
		try{
			if(skipView.webview!=null && !Util.isNull(url)) 
			{
				skipView.webview.loadUrl(url);
			}		
		}catch(Exception e)
		{
			if (skipView.rhythmVideoAdInternal != null && skipView.rhythmVideoAdInternal.rhythmVideoAd != null) 
			{
				skipView.rhythmVideoAdInternal.rhythmVideoAd.reportException(e, "&Function=loadTemplate");
			}
		}
	}
}
