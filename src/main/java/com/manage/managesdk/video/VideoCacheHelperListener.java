/*
 * Callbacks for cache errors with a code, file readiness, playable URIs and cache misses.
 */
package com.manage.managesdk.video;

import android.net.Uri;

public interface VideoCacheHelperListener {
	
	void onCacheError(int code);
	
	void onFileReady();
	
	void onFileReadyToPlay(Uri filePath, Uri srcUri);

	void onNoCacheFileFound();
}
