/*
 * Hosts one of three full-screen ad views, chosen by the "activityType" intent extra: 1 shows a
 * BrameNoAd view handed in, 2 builds a RhythmLandingPageView, and 3 builds a NativeVideoPlayerView
 * that plays a URL. The live objects for each mode are fetched from ActivityIPCHelper by the
 * "ipckey" extra. onCreate places the view in a RelativeLayout root and starts it, and the
 * lifecycle callbacks pause, resume or dismiss it. closeActivity picks either an immediate finish
 * or an animated exit through finishActivity. Each entry point catches its exceptions and forwards
 * them to rhythmVideoAd.reportException when that ad is known.
 */
package com.brameno.ad.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.brameno.ad.sdk.util.ActivityIPCHelper;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.view.ClickHandler;
import com.brameno.ad.sdk.view.NativeVideoPlayerView;
import com.brameno.ad.sdk.view.RhythmLandingPageView;
import com.brameno.ad.sdk.view.RhythmLandingPageViewListener;
import com.brameno.ad.sdk.view.RhythmTransition.Transition;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;
import com.brameno.ad.sdk.view.VideoAdActivityListener;

import java.util.HashMap;

public class BrameNoAdActivity extends Activity implements VideoAdActivityListener {

    /**
     * Set only in mode 1; being non-null is what makes onBackPressed, onPause, onResume and
     * onDestroy treat the activity as hosting an ad view.
     */
    private BrameNoAd videoView = null;
    /**
     * Target for exception reports: in mode 1 it is the same object as videoView, and in modes 2
     * and 3 it is taken from the RhythmVideoAdInternal parameter, so it stays null if no parameter
     * arrived.
     */
    BrameNoAd rhythmVideoAd = null;
    private View activityView = null;
    private RhythmLandingPageView rhythmLandingPageView = null;
    private RhythmLandingPageViewListener rhythmLandingPageViewListener = null;
    private NativeVideoPlayerView nativeMediaPlayerView = null;
    protected int entryTransition = Transition.slideUp;
    protected int exitTransition = Transition.slideDown;
    /**
     * Duration in milliseconds, used for both the entry and the exit animation.
     */
    protected int transitionDuration = 500;
    /**
     * Stays false until the first onResume completes, so later onResume calls can tell a return
     * from the background apart from the first showing.
     */
    private boolean activityStarted =  false;
    /**
     * With "appear" (compared case-insensitively), mode 1 gets no entry animation and closes with
     * a plain finish; any other value enables both animations.
     */
    private String animationDisplay = "appear";

    RelativeLayout relativeLayout;
    private int activityType;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
	        View contentView = null;
	        super.onCreate(savedInstanceState);
	        relativeLayout = new RelativeLayout(this);
	        // Defaults to -1 when the extra is missing, which matches no case below, so no content
	        // view is added.
	        activityType = getIntent().getIntExtra("activityType", -1);

	        if (getIntent().hasExtra("animationDisplay")) {
	            animationDisplay = getIntent().getStringExtra("animationDisplay");
	        }

	        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	        relativeLayout.setLayoutParams(rl);
	        setBacgroundColor(Color.BLACK);

	        switch (activityType) 
	        {
	            case 1:
	                {
	                Intent intent = getIntent();
	                if(intent == null) {
	                    RLog.e("getIntent returned null");
	                } else {
	                    String key = intent.getStringExtra("ipckey");
	                    // The object passed by the caller is expected at index 0; a wrong type
	                    // there throws ClassCastException, which the outer catch reports.
	                    Object[] parameters = ActivityIPCHelper.getParams(key);
	                    if(parameters != null && parameters.length > 0) {
	                        BrameNoAd rv = (BrameNoAd)parameters[0];
	                        videoView = rv;
	                        rhythmVideoAd = videoView;
	                        contentView = videoView;
	                    } else {
	                        RLog.e("getVideoView expected 1 parameter");
	                    }
	                }

	                activityView = contentView;

	                if (activityView != null) {
	                    // The ad view may still be attached to the caller's layout, and a view
	                    // that has a parent cannot be added to another one.
	                    ViewGroup parentView = (ViewGroup)activityView.getParent();
	                    if (parentView != null) {
	                        parentView.removeView(activityView);
	                    }
	                }
	            }
	                break;

	            case 2:
	                Intent intent = getIntent();

	                String key = intent.getStringExtra("ipckey");
	                Object[] parameters = ActivityIPCHelper.getParams(key);
	                if (parameters != null && parameters.length > 0) {
	                    rhythmLandingPageViewListener = (RhythmLandingPageViewListener) parameters[0];
	                    // The same parameter object serves both as the dismissal listener and as
	                    // the ad internals that supply rhythmVideoAd.
	                    RhythmVideoAdInternal rhythmEvent = (RhythmVideoAdInternal) parameters[0];
	                    if (rhythmEvent != null ) {
	                        rhythmVideoAd = rhythmEvent.rhythmVideoAd;
	                    }
	                    rhythmLandingPageView = new RhythmLandingPageView(this, rhythmEvent);
	                    activityView =  rhythmLandingPageView;
	                } else {
	                    RLog.e("getContentView expected 1 parameter");
	                    // Without a landing page there is nothing to show, so no content view is set
	                    finish();
	                    return;
	                }
	                break;
	            case 3:
	                String uriStr = getIntent().getStringExtra("url");
	                nativeMediaPlayerView = new NativeVideoPlayerView(this, uriStr);
	                activityView = nativeMediaPlayerView;

	                Intent playerCloseIntent = getIntent();
	                if(playerCloseIntent == null) {
	                    RLog.e("getIntent returned null");
	                }

	                // Reuses the key and parameters variables declared in case 2, since all cases
	                // share one switch scope.
	                key = playerCloseIntent.getStringExtra("ipckey");
	                parameters = ActivityIPCHelper.getParams(key);

	                if(parameters != null && parameters.length > 0) {
	                    rhythmLandingPageViewListener = (RhythmLandingPageViewListener)parameters[0];
	                    RhythmVideoAdInternal rhythmEvent = (RhythmVideoAdInternal) parameters[0];
	                    if (rhythmEvent != null ) {
	                        rhythmVideoAd = rhythmEvent.rhythmVideoAd;
	                    }
	                } else {
	                    RLog.e("setPageListener expected 1 parameter");
	                }
	                break;
	        }

	        // When no view was built, the failure is reported with the mode number, e.g. "null
	        // contentView: 3".
	        if (activityView != null) {
	            relativeLayout.addView(activityView);
	        } else if(rhythmVideoAd != null) {
	            rhythmVideoAd.reportException(new Throwable("null contentView: " + activityType));
	        }

	        // The landing page always slides in; other modes animate only when animationDisplay is
	        // not "appear".
	        if (!animationDisplay.equalsIgnoreCase("appear") || activityType == 2) {
	            Animation entryAnimation = Transition.getEntryAnimation(entryTransition);
	            entryAnimation.setDuration(transitionDuration);
	            relativeLayout.startAnimation(entryAnimation);
	        }

	        contentView = relativeLayout;

	        if (contentView != null) {
	            setContentView(contentView);				

	            // Each mode is started only after setContentView, so its view is already attached
	            // to the window.
	            if(activityType == 1) {

	                videoView.setVideoactivityListener(this);
	                videoView.injectStartAd();
	            } else if(activityType == 2) {
	                rhythmLandingPageView.setUp(getIntent());
	            } else {
	                try {
	                    nativeMediaPlayerView.progressDialog.show();
	                    // The played address is the "url" query parameter taken from the player
	                    // view's bridgeUrl.
	                    String videoUrl = ClickHandler.getQueryParameters(nativeMediaPlayerView.bridgeUrl, "url");
	                    nativeMediaPlayerView.videoView = new VideoView(nativeMediaPlayerView.context);
	                    FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	                    videoParams.gravity = Gravity.CENTER;
	                    nativeMediaPlayerView.videoView.setLayoutParams(videoParams);
	                    nativeMediaPlayerView.addView(nativeMediaPlayerView.videoView);
	                    nativeMediaPlayerView.mediaControls = new MediaController(nativeMediaPlayerView.context);
	                    nativeMediaPlayerView.videoView.setMediaController(nativeMediaPlayerView.mediaControls);
	                    nativeMediaPlayerView.videoView.setVideoURI(Uri.parse(videoUrl));
	                    // The player view itself receives the prepared, completion and error
	                    // callbacks of the VideoView.
	                    nativeMediaPlayerView.videoView.setOnPreparedListener(nativeMediaPlayerView);
	                    nativeMediaPlayerView.videoView.setOnCompletionListener(nativeMediaPlayerView);
	                    nativeMediaPlayerView.videoView.setOnErrorListener(nativeMediaPlayerView);
	                } catch (Exception e) {
	                    RLog.d("=====videoView Exception===== " + e);
	                    if (rhythmVideoAd != null) {
	                        rhythmVideoAd.reportException(e);
	                    }
	                    nativeMediaPlayerView.progressDialog.dismiss();
	                    closeActivity();
	                }
	            }
	        }
	    } catch (Exception e) {
	        if (rhythmVideoAd != null) {
	            rhythmVideoAd.reportException(e);
	        }
	    }
	}

	
	@Override
    public void onBackPressed() {
        try {
            if (videoView == null) {
                if (rhythmLandingPageViewListener != null && activityType == 2) {
                    if (rhythmLandingPageView.rhythmWebView != null && rhythmLandingPageView.rhythmWebView.canGoBack()) {
                        if (rhythmLandingPageView.rhythmWebView != null) {
                            rhythmLandingPageView.rhythmWebView.goBack();
                        }
                    } else {
                        bringDownLandingPage(true);
                    }
                } else {
                    closeActivity();
                }
                return;
            }
            if (videoView.rhythmVideoAdInternal != null) {
                RhythmVideoAdInternal adInternal = videoView.rhythmVideoAdInternal;
                try {
                    adInternal.handleClick("sdk://onDeviceBackButtonPressed");
                } catch (Exception e) {
                    // If reporting the first error throws too, that second error is reported
                    // through videoView and dispatched as AD_ERROR with alternating key and value
                    // strings.
                    try {
                        if (adInternal.rhythmVideoAd != null) {
                            adInternal.rhythmVideoAd.reportException(e);
                        }
                    } catch (Exception reportError) {
                        videoView.reportException(reportError);
                        videoView.dispatchError(NoAdReason.AD_ERROR.toString(),
                                new String[]{"Reason", "Exception", "Exception", reportError.getClass().getName(),
                                "ExceptionMessage", reportError.getMessage()});
                    }
                }
            }
        } catch (Exception e) {
            if (rhythmVideoAd != null) {
                rhythmVideoAd.reportException(e);
            }
        }
    }

    /**
     * With shouldResume true the activity closes through closeActivity; with false only the
     * landing page's web view is destroyed and the activity stays open.
     */
    private void bringDownLandingPage(boolean shouldResume) {
        rhythmLandingPageViewListener.didDismissLandingPageView(shouldResume);
        if (shouldResume)
            closeActivity();
        else
            destroyLandingPage();
    }

    @Override
    protected void onPause()
    {
        try {
            // Leaving the activity while the landing page shows dismisses it and tells the
            // listener not to resume the video.
            if (rhythmLandingPageViewListener != null && activityType == 2) {
                RLog.d("==================== bringing down landing page on onPause and the video should nor resume play");
                bringDownLandingPage(false);
            }

            if (videoView != null) {
                videoView.pauseAd();
            }

            if (nativeMediaPlayerView != null && nativeMediaPlayerView.videoView != null) {
                RLog.d("=====Native player paused===== ");
                // The position is saved so that onResume can seek back to it.
                nativeMediaPlayerView.position = nativeMediaPlayerView.videoView.getCurrentPosition();
                nativeMediaPlayerView.videoView.pause();
            }

            super.onPause();
        } catch (Exception e) {
            if (rhythmVideoAd != null) {
                rhythmVideoAd.reportException(e);
            }
        }
    }


    @Override
    protected void onResume() {
        try {
            // Skipped on the first onResume because activityStarted is still false.
            if (videoView != null && activityStarted)
            {
                videoView.resumeAd();
            }

            // A return to the landing page after it was paused ends the activity and tells the
            // listener to resume.
            if (rhythmLandingPageViewListener != null && activityStarted
                    && activityType == 2) {
                rhythmLandingPageViewListener.didDismissLandingPageView(true);
                finish();
            }

            if (nativeMediaPlayerView != null && nativeMediaPlayerView.videoView != null && activityStarted) {
                RLog.d("=====Native player resume===== ");
                nativeMediaPlayerView.videoView.seekTo(nativeMediaPlayerView.position);
            }
            // Set after the checks so that the first onResume is never treated as a return.
            activityStarted = true;
            super.onResume();
        } catch (Exception e) {
            if (rhythmVideoAd != null) {
                rhythmVideoAd.reportException(e);
            }
        }
    }

    @Override
    public void closeActivity() {
        try {
            if(activityType == 3) {
                if (rhythmLandingPageViewListener != null) {
                    rhythmLandingPageViewListener.didDismissLandingPageView(true);
                }
                finish();
            } else if(activityType == 2) {
                destroyLandingPage();
                finishActivity();
            } else if (!animationDisplay.equalsIgnoreCase("appear")) {
                finishActivity();
            } else {
                // The hosted view is removed before finishing, with no exit animation.
                relativeLayout.removeAllViews();
                finish();
            }
        } catch (Exception e) {
            if (rhythmVideoAd != null) {
                rhythmVideoAd.reportException(e);
            }
        }
    }

	/**
	 * The views are removed first, so only the root's background plays the exit animation; finish
	 * is deferred to onAnimationEnd, keeping the activity open for transitionDuration (500 ms by
	 * default).
	 */
	private void finishActivity() {
        relativeLayout.clearAnimation();
        relativeLayout.removeAllViews();

        Animation exitAnimation = Transition.getExitAnimation(exitTransition);
        exitAnimation.setDuration(transitionDuration);
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animationParam) {
                RLog.d("==================== animation started");
            }

            @Override
            public void onAnimationRepeat(Animation animationParam) {
            }

            @Override
            public void onAnimationEnd(Animation animationParam) {
                try {
                    relativeLayout.clearAnimation();
                    // Hiding the root after clearAnimation keeps it from showing again at its
                    // resting position before finish takes effect.
                    relativeLayout.setVisibility(View.INVISIBLE);
                    RLog.d("==================== on animation end exit");
                    finish();
                } catch (Exception e) {
                    if (rhythmVideoAd != null) {
                        rhythmVideoAd.reportException(e);
                    }
                }
            }
        });

        relativeLayout.startAnimation(exitAnimation);
    }

    /**
     * Safe to call in modes where no landing page was built, since it checks for null.
     */
    private void destroyLandingPage() {
        if (rhythmLandingPageView != null) {
            rhythmLandingPageView.destroyLandingPageWebView();
        }
    }

	/**
	 * Colours the root layout, so it must be called after relativeLayout is created in onCreate.
	 */
	protected final void setBacgroundColor(int color) {
        relativeLayout.setBackgroundColor(color);
    }

	@Override
    protected void onDestroy() {
        try {
            super.onDestroy();

            // In mode 1 the ad's stored event is dispatched on teardown; an empty map is supplied
            // first so the dispatch never gets a null info map.
            if (activityType == 1 && videoView != null) {
                if (videoView.rhythmEventInfo == null) {
                    videoView.rhythmEventInfo = new HashMap<>();
                }
                videoView.dispatchEvent(videoView.event, videoView.rhythmEventInfo);
            }
        } catch (Exception e) {
            if (rhythmVideoAd != null) {
                rhythmVideoAd.reportException(e);
            }
        }
    }


}
