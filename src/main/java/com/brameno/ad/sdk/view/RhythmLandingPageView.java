/*
 * Shows an ad landing page as a white panel: a RhythmWebView sits above a bottom toolbar that
 * holds back and forward arrows, a spinner and a Close button. The constructor posts the web view
 * settings and the layout build to the UI thread, and setUp posts the load of the intent's url
 * extra the same way. AppWebViewClient toggles the spinner and arrows around each load and lets
 * the shared RhythmVideoAdInternal veto navigations. Close and destroyLandingPageWebView detach
 * the views and null the web view field.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.BrameNoAdActivity;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

public final class RhythmLandingPageView extends FrameLayout {
	/**
	 * Null until the constructor's runnable runs and again after destroyLandingPageWebView; each
	 * use here either checks it or sits in a try block.
	 */
	public RhythmWebView rhythmWebView = null;
	
	protected ProgressBar activityIndicator;
	protected Button leftArrow;
	protected Button rightArrow;
	private Context context = null;
	private RelativeLayout toolbar = null;
	private RhythmVideoAdInternal mRhythmVideoAdInternal = null;

	public RhythmLandingPageView(Context context, RhythmVideoAdInternal rhythmVideoAdInternal) {
		super(context);
		this.context = context;
		this.mRhythmVideoAdInternal = rhythmVideoAdInternal;
		setBackgroundColor(android.graphics.Color.WHITE);

		// runOnUiThread runs this at once on the UI thread and queues it otherwise, so a setUp
		// made afterwards from the same thread runs after this setup.
		performOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					rhythmWebView = new RhythmWebView(context,mRhythmVideoAdInternal);
					rhythmWebView.setWebViewClient(new AppWebViewClient());

					rhythmWebView.setWebChromeClient(new WebChromeClient() {

						public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
							try{
								rhythmWebView.onShowCustomView(view,callback);
							}
							catch(Exception e){
								if (mRhythmVideoAdInternal != null && mRhythmVideoAdInternal.rhythmVideoAd != null) {
									mRhythmVideoAdInternal.rhythmVideoAd.reportException(e);
								}
							}
						}

						public void onHideCustomView() 
						{
							try{
								if(rhythmWebView!=null)								
									rhythmWebView.onHideCustomView();
							}
							catch(Exception e){
								if (mRhythmVideoAdInternal != null && mRhythmVideoAdInternal.rhythmVideoAd != null) {
									mRhythmVideoAdInternal.rhythmVideoAd.reportException(e);
								}
							}
						}
					});
					rhythmWebView.setHorizontalScrollBarEnabled(false);
					rhythmWebView.setVerticalScrollBarEnabled(true);
					rhythmWebView.getSettings().setNeedInitialFocus(false);
					String customUserAgent = rhythmWebView.getSettings().getUserAgentString();
					rhythmWebView.getSettings().setUserAgentString(customUserAgent);
					rhythmWebView.getSettings().setJavaScriptEnabled(true);
					rhythmWebView.getSettings().setLoadWithOverviewMode(true);
					rhythmWebView.getSettings().setSupportMultipleWindows(true);
					// setMediaPlaybackRequiresUserGesture exists only from API 17; on those
					// devices page media may start without a tap.
					if(android.os.Build.VERSION.SDK_INT >= 17)
					{
						rhythmWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
					}
					// Building the layout inside this try means a failure there is reported with
					// the setSettings tag.
					getMainLayout();
				} catch (Exception e) {
					if (mRhythmVideoAdInternal != null && mRhythmVideoAdInternal.rhythmVideoAd != null) {
						mRhythmVideoAdInternal.rhythmVideoAd.reportException(e, "&Function=setSettings");
					}
				}
			}
		});
	}

	public final void setUp(final Intent intent) {
		performOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {					
					// Loads only when the web view exists and Util.isNull is false for the trimmed
					// extra; a missing extra ends in an exception that is caught and reported with
					// the setUp tag.
					String url = intent.getStringExtra("url");
					RLog.d("=================setUp landingPage=="+url.trim());
					url = url.trim();
					if(rhythmWebView != null && !Util.isNull(url)) {
						rhythmWebView.loadUrl(intent.getStringExtra("url").trim());
					}
				} catch (Exception e) {
					if (mRhythmVideoAdInternal != null && mRhythmVideoAdInternal.rhythmVideoAd != null) {
						mRhythmVideoAdInternal.rhythmVideoAd.reportException(e, "&Function=setUp");
					}
				}
			}
		});
	}

	/**
	 * For a context that is not an Activity the runnable is dropped, so no web view is built and
	 * setUp loads nothing.
	 */
	private void performOnUiThread(Runnable run) {
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(run);
		}
	}

	private final class AppWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			RLog.d("=================onPageStarted=="+url);
			try {
				activityIndicator.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				if (mRhythmVideoAdInternal != null && mRhythmVideoAdInternal.rhythmVideoAd != null) {
					mRhythmVideoAdInternal.rhythmVideoAd.reportException(e);
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			RLog.d("=================shouldOverrideUrlLoading=="+url);
			// Returning true stops WebView from loading the URL: if
			// shouldStartLoadForRequestWithURL returns false the page stays put, and with no
			// RhythmVideoAdInternal WebView navigates by itself.
			return mRhythmVideoAdInternal != null && !mRhythmVideoAdInternal.shouldStartLoadForRequestWithURL(url);		
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				RLog.d("=================onPageFinished=="+url);
				// Arrows follow the history after each load: on the first page both stay disabled,
				// and after following one link the back arrow turns on.
				leftArrow.setEnabled(view.canGoBack());
				rightArrow.setEnabled(view.canGoForward());
				activityIndicator.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				if (mRhythmVideoAdInternal != null && mRhythmVideoAdInternal.rhythmVideoAd != null) {
					mRhythmVideoAdInternal.rhythmVideoAd.reportException(e);
				}
			}
		}
	}

	/**
	 * Adds a full-width RelativeLayout to this frame holding the toolbar and the layout returned
	 * by the web view's getLayout, not the web view itself.
	 */
	private View getMainLayout() {

		getToolBar();

		RelativeLayout mainLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		mainLayout.setLayoutParams(mainLayoutParams);

		this.addView(mainLayout);

		if (toolbar != null) {
			mainLayout.addView(toolbar);
		}

		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
				- (toolbar != null ? toolbar.getHeight() : 0));

		rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		if (toolbar != null) {
			// ABOVE uses id 5030, set at the end of getToolBar, so the web view area lies between
			// the top edge and the toolbar.
			rp.addRule(RelativeLayout.ABOVE, toolbar.getId());
		}

		rhythmWebView.setLayoutParams(rp);
		rhythmWebView.getLayout().setLayoutParams(rp);

		RelativeLayout webViewInnerRelativeLayout = rhythmWebView.getLayout();
		if (webViewInnerRelativeLayout != null) {
			mainLayout.addView(webViewInnerRelativeLayout);
		}

		mainLayout.setBackgroundColor(Color.WHITE);

		return mainLayout;
	}


	private View getToolBar() {
		// Sizes are pixels: 50 dp times the density, e.g. 100 px at density 2.0, or 50 px when
		// there are no resources.
		int dimension = 50;

		if (getResources() != null) {
			final float scale = getResources().getDisplayMetrics().density;
			dimension = (int) (50 * scale);
		}			
		toolbar = new RelativeLayout(context);

		RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		toolbar.setLayoutParams(toolbarLayoutParams);
		toolbar.setMinimumHeight(dimension);
		toolbar.setBackgroundColor(0xFF585757);

		leftArrow = new ArrowView(context, true);
		leftArrow.setId(100);


		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
				dimension, dimension);
		llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		llp.addRule(RelativeLayout.CENTER_VERTICAL);
		llp.leftMargin = 20;
		llp.rightMargin = 20;
		leftArrow.setLayoutParams(llp);

		toolbar.addView(leftArrow);

		leftArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(rhythmWebView!=null)	
					rhythmWebView.goBack();
			}
		});

		rightArrow = new ArrowView(context, false);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				dimension, dimension);
		// Id 100, given to the back arrow, anchors this arrow to its right.
		rlp.addRule(RelativeLayout.RIGHT_OF, 100);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		rlp.leftMargin = 20;
		rlp.rightMargin = 20;
		rightArrow.setLayoutParams(rlp);

		toolbar.addView(rightArrow);
		rightArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(rhythmWebView!=null)	
					rhythmWebView.goForward();
			}
		});

		// Both arrows start disabled until onPageFinished reads the web view history.
		leftArrow.setEnabled(false);
		rightArrow.setEnabled(false);

		Button closeButton = new Button(context);
		closeButton.setId(101);
		RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, dimension - 10);
		clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		clp.addRule(RelativeLayout.CENTER_VERTICAL);
		closeButton.setLayoutParams(clp);
		closeButton.setText("Close");
		toolbar.addView(closeButton);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// The context must be a BrameNoAdActivity. Any other type throws
					// ClassCastException, which is caught and reported. The web view is torn down
					// before the activity handles back.
					BrameNoAdActivity rhythmVideoAdActivity = (BrameNoAdActivity)getContext();
					if(rhythmVideoAdActivity!=null)
					{
						destroyLandingPageWebView();	
						rhythmVideoAdActivity.onBackPressed();
					}
				}
				catch(Exception e){
					if (mRhythmVideoAdInternal != null && mRhythmVideoAdInternal.rhythmVideoAd != null) {
						mRhythmVideoAdInternal.rhythmVideoAd.reportException(e);
					}
				}
			}


		});

		activityIndicator = new ProgressBar(context);
		activityIndicator.setIndeterminate(true);

		RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams(
				(int) (dimension / 1.5), (int) (dimension / 1.5));
		alp.addRule(RelativeLayout.LEFT_OF, 101);
		alp.addRule(RelativeLayout.CENTER_VERTICAL);
		alp.leftMargin = 20;
		alp.rightMargin = 20;
		activityIndicator.setLayoutParams(alp);
		toolbar.addView(activityIndicator);
		activityIndicator.setVisibility(View.INVISIBLE);
		toolbar.setId(5030);
		return toolbar;
	}

	/**
	 * A transparent button that paints a triangle, defined in a 10 by 10 box that PathShape scales
	 * to the drawable bounds.
	 */
	private static final class ArrowView extends Button {

		private final ShapeDrawable arrow;

		public ArrowView(Context context, boolean left) {
			super(context);

			Path path = new Path();

			path.moveTo(0, 0);
			path.lineTo(10, 5);
			path.lineTo(0, 10);
			path.lineTo(0, 0);

			// Mirroring maps x to 10 - x, so the right-pointing points (0,0), (10,5), (0,10)
			// become (10,0), (0,5), (10,10).
			if (left) {
				Matrix m = new Matrix();
				m.setScale(-1, 1);
				m.postTranslate(10, 0);
				path.transform(m);
			}

			arrow = new ShapeDrawable(new PathShape(path, 10, 10));
			arrow.getPaint().setColor(Color.WHITE);

			setBackgroundColor(android.graphics.Color.TRANSPARENT);

		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// The arrow fills the middle third: a 90 px square gets bounds 30 to 60 on each axis.
			arrow.setBounds(getWidth() / 3, getHeight() / 3,
					getWidth() * 2 / 3, getHeight() * 2 / 3);
		}

		@Override
		protected void onDraw(Canvas canvas) {

			// The color tracks the enabled state on each draw; the Button's own onDraw is not
			// called, so no text is painted.
			if (isEnabled()) {
				arrow.getPaint().setColor(Color.WHITE);
			} else {
				arrow.getPaint().setColor(Color.GRAY);
			}
			arrow.draw(canvas);
		}

	}

	/**
	 * Removes every child, cleans the web view and drops it; after that, repeat calls do nothing
	 * and the arrows stop navigating.
	 */
	public void destroyLandingPageWebView()
	{
		if(rhythmWebView!=null)
		{						
			removeAllViews();
			Util.cleanWebView(rhythmWebView);
			rhythmWebView = null;
		}	
	}
	
}
