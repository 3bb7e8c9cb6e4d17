/*
 * Full-screen black FrameLayout that acts as the MediaPlayer listener for the VideoView in
 * videoView, which must be assigned before any callback arrives. onPrepared dismisses the loading
 * dialog and starts playback; onCompletion and onError both end the ad through onVideoComplete.
 */
package com.brameno.ad.sdk.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.brameno.ad.sdk.BrameNoAdActivity;
import com.brameno.ad.sdk.util.RLog;

public final class NativeVideoPlayerView extends FrameLayout implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	public VideoView 	videoView 		= 	null;
	public MediaController mediaControls 	=	null;
	public ProgressDialog progressDialog;
	public int position = 0;
	public Context context = null;
	public String bridgeUrl = "";

	public NativeVideoPlayerView(Context context, String bridgeUrl) {
		super(context);
		this.context = context;
		this.bridgeUrl = bridgeUrl;
		// RelativeLayout params, so the view fills a RelativeLayout parent.
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.setBackgroundColor(Color.BLACK);
		this.setLayoutParams(rp);

		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Loading...");
		// The back key cannot dismiss the spinner. It is only created here, and onPrepared is what
		// dismisses it.
		progressDialog.setCancelable(false);
	}

	/**
	 * The view's context must be a BrameNoAdActivity, or the cast throws. Ending stops playback
	 * and closes the ad through the activity's back handling.
	 */
	private void onVideoComplete() {
		BrameNoAdActivity rhythmVideoAdActivity = (BrameNoAdActivity)this.getContext();
		if(rhythmVideoAdActivity != null) {
			if(progressDialog != null) progressDialog.dismiss();
			videoView.stopPlayback();
			rhythmVideoAdActivity.onBackPressed();
		}
	}

	@Override
    public final void onCompletion(MediaPlayer mp) {
		RLog.d("=====MediaPlayer onCompletion===== ");
        onVideoComplete();
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
		RLog.d("=====MediaPlayer onError===== ");
		onVideoComplete();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and the ad is closed only once.
        return true;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
		RLog.d("=====MediaPlayer onPrepared===== ");
		progressDialog.dismiss();
		// Focus is requested after start so the playing view receives key input.
		videoView.start();
        videoView.requestFocus();
    }
    
}
