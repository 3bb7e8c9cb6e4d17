/*
 * Runs one ad request on whichever thread executes it. It asks the owning RhythmAdServerAPI for a
 * connection with headers set for validUrlFinal, connects, and on HTTP 200 hands the buffered body
 * to that API's processResponse for parsing. A non-200 status or an IOException is reported to the
 * supplied interface as AD_SERVER_ERROR with alternating key/value strings. Other exceptions go
 * only to the parameters' exception reporter. The connection is disconnected in the finally block
 * whatever the outcome.
 */
package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

 public final class AdRequestRunnable implements Runnable {
     /**
      * Only this URL is requested; the separate url field appears solely in the IOException
      * diagnostics.
      */
     final String validUrlFinal;
     final RhythmAdServerInterface adServerInterface;
     final RhythmAdServerAPI rhythmAdServerAPI;
     final String url;

     public AdRequestRunnable(RhythmAdServerAPI rhythmAdServerAPI, String uRL,
     RhythmAdServerInterface adServerInterface, String url) {
     this.rhythmAdServerAPI = rhythmAdServerAPI;
     this.validUrlFinal = uRL;
     this.adServerInterface = adServerInterface;
     this.url = url;
     }

     @Override
     public final void run() {
     HttpURLConnection urlConnection = null;
     try {
     RLog.d("buildRequestUrl================ " + validUrlFinal);
     System.currentTimeMillis();
     // getUrlConnection returns null for an empty URL, or after an IOException it has already
     // reported, so the null check skips further work without a second report.
     urlConnection = (HttpURLConnection) rhythmAdServerAPI.getUrlConnection(validUrlFinal, adServerInterface);

     if (urlConnection != null) {
     urlConnection.connect();
     // The read timeout comes from the shared parameters' adRequestTimeOut, narrowed to int by the
     // cast.
     urlConnection.setReadTimeout((int) rhythmAdServerAPI.rhythmAdParameters.adRequestTimeOut);
     System.currentTimeMillis();
     int responseCode = urlConnection.getResponseCode();
     if (responseCode == HttpURLConnection.HTTP_OK) {
     InputStream _is = null;
     _is = new BufferedInputStream(urlConnection.getInputStream());
     // processResponse declares IOException, so parse failures also land in the IOException branch
     // below.
     rhythmAdServerAPI.processResponse(_is, validUrlFinal);

     } else {
     RLog.e("AdServer error: unexpected server status of %d", responseCode);
     if (adServerInterface != null) {
     // Even indices are keys and odd indices values; a 404 yields the values "ResponseCode=404"
     // and "404".
     adServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR, new String[] {"Reason", "ResponseCode=" + responseCode, "ResponseCode",
     String.valueOf(responseCode), "URL", validUrlFinal, "Function", "executeAdRequest"});
     }
     }
     }
     } catch (IOException e) {
     RLog.e(e, "AdServer error");
     if (adServerInterface != null) {
     adServerInterface.dataNotLoaded(NoAdReason.AD_SERVER_ERROR,
     new String[] {"Reason", "Exception", "Exception", e.getClass().getName(), "ExceptionMessage", e.getMessage(), "URL", url, "Function", "executeAdRequest"});
     }
     } catch (Exception ex) {
     // Any other exception, including a failed cast to HttpURLConnection, is not passed to the
     // interface; it only goes to mBrameNoAd's reporter when both parameters and reporter exist.
     RLog.e(ex, "AdServer error");
     if (rhythmAdServerAPI.rhythmAdParameters != null && rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
     rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException$66482e59(ex, "&Function=executeAdRequest");
     }
     } finally {
     if (urlConnection != null) {
     try {
     urlConnection.disconnect();
     } catch (Exception ex) {
     RLog.e(ex, "AdServer error");
     if (rhythmAdServerAPI.rhythmAdParameters != null && rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
     rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd.reportException$66482e59(ex,"&Function=executeAdRequest");
     }
     }
     }
     }
     }

     }
