/*
 * Caches a video from a URL as a file in a folder on external storage, named by a hex digest of
 * the URL, and reports the outcome to a VideoCacheHelperListener. handleFile checks the storage
 * state and then does one of two things. If the named file exists, it reports it; if not, it trims
 * the folder by deleting the oldest files and downloads the video on an AsyncTask. The calling
 * thread waits for that download for up to the setTimeout value, or 30 seconds when that value is
 * zero. Some callbacks are posted to the main thread through one Handler, and others run directly
 * on the thread that reaches them.
 */
package com.manage.managesdk.video;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.manage.managesdk.BuildConstant;
import com.manage.managesdk.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressLint("NewApi")
public class VideoCacheHelper {
	
    private static final String TAG = "MANAGE." + VideoCacheHelper.class.getSimpleName();

	private static final String SPACE_ENCODE = "%20";	
	/**
	 * Folder limit of 32 × 1024 × 1024 bytes, which is 32 MiB. Trimming starts only once the
	 * folder grows past it.
	 */
	private static final long CACHE_FOLDER_SIZE_LIMITATION = 33554432L;
	private static final String EXTERNAL_CACHE_FOLDER = "/manage/";
	/**
	 * Codes passed to onCacheError: storage errors use 1 and non-200 HTTP responses use 2.
	 */
	public int ERROR_CODE_NO_EXTERNAL_STORAGE = 1;
	public int ERROR_CODE_CONNECTION_FAILED = 2;
	/**
	 * Tied to the main looper, so runnables posted here deliver callbacks on the main thread
	 * whatever thread called handleFile.
	 */
	private Handler videoCacheHandler;
	private VideoCacheHelperListener listener;	
	/**
	 * Milliseconds that downloadFile waits. Zero, the value until setTimeout is called, means
	 * 30000.
	 */
	private long timeout;

	public VideoCacheHelper(VideoCacheHelperListener listener) {
		super();
		videoCacheHandler = new Handler(Looper.getMainLooper());
		this.listener = listener;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Handles video file:
	 * 		Notifies the listener if the file is already cached;
	 * 		Otherwise downloads the file from the server
	 * 
	 * @param videoUrl video url
	 */
	public void handleFile(String videoUrl, boolean requireCache, boolean latencyCheckOkay) {
		// Spaces are encoded before hashing, so "a b.mp4" and "a%20b.mp4" name the same cache
		// file.
		if (!TextUtils.isEmpty(videoUrl) && videoUrl.contains(" ")) {
			videoUrl = videoUrl.replaceAll(" ", SPACE_ENCODE);
		}
		String state = Environment.getExternalStorageState();
		    
	    // Without mounted storage nothing is created or downloaded. The error is posted only when
	    // a listener exists.
	    if(!Environment.MEDIA_MOUNTED.equals(state)) {	    		    	
	    	if (listener != null) {
	    		setCacheErrorNoExternalStorage();
	    	}
	    } else {
	    	String cacheFolderPath = Environment.getExternalStorageDirectory() + EXTERNAL_CACHE_FOLDER;
	    	File folder = new File(cacheFolderPath);
	    	if (!folder.exists()) {
	    		folder.mkdir();
	    	}
	    	// A null name comes from an empty URL or a missing MD5 provider, and it ends the call
	    	// with no callback.
	    	String encryptFileName = encodeMd5(videoUrl);
	    	if (encryptFileName != null) {
	    		handleEncryptedFile(encryptFileName, videoUrl, requireCache, latencyCheckOkay);
	    	}
	    }
	}

	/**
	 * File name is the MD5 of the video url.
	 * 
	 * If the file is not cached and the latency check failed,
	 * nothing is downloaded.
	 */
	private void handleEncryptedFile(String encryptFileName, String videoUrl, boolean requireCache, boolean latencyCheckOkay) {
		
		String filePath =  Environment.getExternalStorageDirectory() + EXTERNAL_CACHE_FOLDER + encryptFileName;
		
		File file = new File(filePath);
		
		// Any file with this name counts as cached. downloadFile deletes a copy that fails
		// partway, so that failure leaves no such file.
		if(file.exists()) {
			//if file already exists
			handleExistingFile(filePath, videoUrl);
		} else {
			//if file not exists 
			if (listener != null){
				// A failed latency check reports a miss and returns before any download starts.
				if (!latencyCheckOkay) {
					listener.onNoCacheFileFound();
					return;
				} else if (!requireCache) {
					// This miss is reported right away on the calling thread, while the
					// requireCache branch posts an error to the main thread. In both branches the
					// download below still runs.
					listener.onNoCacheFileFound();
				} else {
					setCacheErrorNoExternalStorage();
				}
			}
			try {
				// The folder is trimmed before the new file is written, so the new file does not
				// count toward the limit.
				clearCacheFolder();
			} catch (Exception e) {
				Log.e(TAG, "Unexpected error occured during cache folder cleaning: ", e);
			}
			// Blocks this thread until the download ends or the timeout passes.
			downloadFile(file, videoUrl); 
		}
	}

	private void setCacheErrorNoExternalStorage() {
		videoCacheHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onCacheError(ERROR_CODE_NO_EXTERNAL_STORAGE);
			}
		});
	}
	
	/**
	 * One runnable sends onFileReady and then onFileReadyToPlay, in that order. The first Uri is
	 * the local path and the second is the space-encoded source URL.
	 */
	private void handleExistingFile(final String filePath, final String srcUri) {
		if (listener != null) {			
    		videoCacheHandler.post(new Runnable() {
    			@Override
    			public void run() {
    				listener.onFileReady();
    				listener.onFileReadyToPlay(Uri.parse(filePath), Uri.parse(srcUri));  				
    			}
    		});
    	}
	}

	private void clearCacheFolder() {
		
		String cacheFolderPath =  Environment.getExternalStorageDirectory() + EXTERNAL_CACHE_FOLDER;
		File cacheFolder = new File(cacheFolderPath);
		long folderSize = fileSize(cacheFolder);			
		// Size is measured recursively, and nothing is deleted until the total goes above the
		// limit.
		if((cacheFolder.isDirectory()) && folderSize > CACHE_FOLDER_SIZE_LIMITATION) {		   			
			File[] fileArray = cacheFolder.listFiles();
			ArrayList<File> fileList = new ArrayList<File>(Arrays.asList(fileArray));
			sortFileList(fileList);
			deleteFileList(folderSize, fileList); 
		}		
	}

	private void deleteFileList(long folderSize, ArrayList<File> fileList) {
		
		// Deletes the oldest files until the excess is freed. For example, with 40 MiB stored the
		// excess is 8 MiB: deleting a 5 MiB file leaves 3, deleting a 4 MiB file brings it to -1,
		// and the loop stops.
		long delta = folderSize - CACHE_FOLDER_SIZE_LIMITATION;
		File file; 
		int size = fileList.size();
		for (int i = 0; i < size; i++) {
			file = fileList.get(i);
			delta -= fileSize(file);
			file.delete();
			if (delta <= 0) {
				break;
			}
		}
	}

	/**
	 * Sort by last modified
	 */
	private void sortFileList(ArrayList<File> fileList) {		
		// Sorts by ascending last-modified time, so index 0 is the oldest file and is deleted
		// first.
		Collections.sort(fileList, new Comparator<File>() {
		    @Override
		    public int compare(File lhs, File rhs) {
		    	long lhsModified = lhs.lastModified();
		    	long rhsModified = rhs.lastModified();
		    	return lhsModified < rhsModified ? -1 : (lhsModified == rhsModified ? 0 : 1);
		    }
		});
	}
	
	/**
	 * Calculates folder/file size
	 * @return folder size (files inside) or just file size
	 */
	private long fileSize(File file) {	   			
			if (file.exists()) {				
				
				if (file.isDirectory()) {
					
					long folderSize = 0;					
					File[] files = file.listFiles(); 
					if (files != null) {
						for (File fileItem : files) {
							folderSize += fileSize(fileItem);
						}
					} else {
						// A directory that can't be listed counts as 0 bytes, the same as a
						// missing path.
						return 0;
					}
					return folderSize;
				} else {
					return file.length();
				}
			} 
		return 0; 
	}	

	/**
	 * Downloads file from uri to local file
	 * @param file local file
	 * @param uri remote file uri
	 */
	private void downloadFile(final File file, String uri) {
		if (BuildConstant.sIsDebugBuild) {
			Log.d(TAG, "try to download " + uri + " to " + file.toString());
		}
		// Runs the HTTP download off the calling thread. The caller ignores the Long result.
		AsyncTask<String, Integer, Long> downloadTask = new AsyncTask<String, Integer, Long>() {

			@Override
			protected Long doInBackground(String... params) {
				long downloadByte = 0;
				if (params.length >= 1) {
					long curTime = System.currentTimeMillis();
					HttpURLConnection conn = null;
					boolean partialFile = false;
					try {
						URL url = new URL(params[0]);
						conn = (HttpURLConnection) url.openConnection();
						// Connect timeout of 10 × 60 × 1000 = 600000 ms. The whole wait is still
						// capped by the get timeout below.
						conn.setConnectTimeout(10 * 60 * 1000);
						conn.connect();
						if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
							if (listener != null) {
								// Called directly on the background thread, not through the
								// Handler, and before any file is created.
								listener.onCacheError(ERROR_CODE_CONNECTION_FAILED);
							}
							return downloadByte;
						}
						int videoFileLength = conn.getContentLength();
						if (BuildConstant.sIsDebugBuild) {
							Log.d(TAG, "video file size " + videoFileLength/1024 + "k");
						}
						 
						// Set before the file exists and cleared only after a full copy. If an
						// exception stops the copy, the finally block deletes the incomplete file,
						// which a later handleFile would otherwise treat as cached.
						partialFile = true;
						file.createNewFile();
						 
						long totalFileSize = resolveFileSize(file, conn);
						partialFile = false;

						if (BuildConstant.sIsDebugBuild) {
							Log.d(TAG, "total download " + totalFileSize / 1024
									+ "k");
							Log.d(TAG, "total download time : "
									+ (System.currentTimeMillis() - curTime)
									/ 1000 + "s");
						}
						// After a timeout the task is cancelled, and onFileReady is skipped even
						// if the copy finished.
						if (!isCancelled()) {
							videoCacheHandler.post(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.onFileReady();
									}
								}
							});
						}
					} catch (MalformedURLException e) {
						Log.e(TAG, "MalformedURLException occured during file download: ", e);
					} catch (IOException e) {
						Log.e(TAG, "IOException occured during file download: ", e);
					} catch (Exception e){
						Log.e(TAG, "Unexpected error occured during file download: ", e);
					} finally {
						if (partialFile) {
							file.delete();
						}
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
				return downloadByte;
			}

		};
		try {
			long executionTimeout = timeout;
			// A zero timeout means a 30000 ms wait.
			if (timeout == 0) {
				executionTimeout = 30000L;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// get blocks the calling thread until the task finishes or the timeout expires.
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri).get(executionTimeout, TimeUnit.MILLISECONDS);
			} else {
				downloadTask.execute(uri).get(executionTimeout, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "Interrupted exception was occured during ad loading",
					e);
		} catch (ExecutionException e) {
			Log.e(TAG, "Excution exception was occured during ad loading", e);
		} catch (TimeoutException timeoutException){
			// The task is cancelled with interruption, and no listener callback reports the
			// timeout.
			downloadTask.cancel(true);
		}
	}

	/**
	 * Copies the whole response body into the file and returns the byte count. Both streams are
	 * closed even if the copy throws.
	 */
	private long resolveFileSize(File file, HttpURLConnection conn)
			throws IOException {
		long downloadByte;
		InputStream is = conn.getInputStream();
		OutputStream outFileStream = new FileOutputStream(file);
		try {
			downloadByte = IOUtils.copyLarge(is, outFileStream);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(outFileStream);
		}
		return downloadByte;
	}
	
	/**
	 * Get only filename from URI encoded in MD5
	 * Assume only one file with specific name
	 */
	private static String encodeMd5(String uri) {
		
        String fileName = null;
        // A null or empty URL returns null.
        if (uri != null && !uri.isEmpty()) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // getBytes uses the platform default charset.
                md.update(uri.getBytes());
                byte[] messageDigest = md.digest();
                StringBuffer hexString = new StringBuffer();
                for (byte aMessageDigest : messageDigest) {
                    // For byte 0x0A this gives "a", which is padded to "a0" rather than "0a".
                    // Cached files carry names built this way, so changing the padding would stop
                    // existing files from matching.
                    String h = Integer.toHexString(0xFF & aMessageDigest);
                    // single digits are padded at the end
                    while (h.length() < 2)
                        h = h + "0";
                    hexString.append(h);
                }
                fileName = hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return fileName;
    }

}
