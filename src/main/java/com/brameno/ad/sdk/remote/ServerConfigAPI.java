/*
 * Fetches a configuration JSON document over HTTP on a background job, stores its text in the
 * shared RhythmAdParameters and hands it to a ConfigParser. The isAppLevel flag decides whether
 * the text is stored as the app-level or the master config. On a non-200 reply, a master-level
 * request retries itself once with bypassProxy set, and the proxy change is undone in the finally
 * block. App-level requests fall back to parsing the stored master config string on any failure,
 * while master-level failures go to configError. isAppLevel is read both when fetching and when
 * parsing, so it should be set before requestServerConfig and left alone until the job ends.
 */
package com.brameno.ad.sdk.remote;

import com.brameno.ad.sdk.ProxySettings;
import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.config.RhythmServerConfigInterface;
import com.brameno.ad.sdk.parser.ConfigParser;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.JobRunner;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ServerConfigAPI {
   /**
    * When true, parseConfig writes appConfigJsonString and failures fall back to the master
    * config; when false, it writes masterConfigJsonstring and failures are reported through
    * configError.
    */
   public boolean isAppLevel = false;
   public RhythmAdParameters rhythmAdParameters = null;
   public RhythmServerConfigInterface rhythmServerConfigInterface;
   /**
    * Built once in the constructor with this instance, so parsed results can reach this object's
    * listener and parameters.
    */
   private ConfigParser configParser;

   public ServerConfigAPI(RhythmServerConfigInterface rhythmServerConfigInterface, RhythmAdParameters rhythmAdParameters) {
      this.rhythmServerConfigInterface = rhythmServerConfigInterface;
      this.rhythmAdParameters = rhythmAdParameters;
      configParser = new ConfigParser(this, rhythmAdParameters);
   }

   /**
    * Returns at once and does the work on JobRunner; a null or empty url, or a null listener, does
    * nothing and produces no callback. The listener parameter shadows the field of the same name.
    */
   public final void requestServerConfig(final RhythmServerConfigInterface rhythmServerConfigInterface, final String url, final boolean bypassProxy) {
      if(!Util.isNull(url) && rhythmServerConfigInterface != null) {
         JobRunner.instance.submit(new Runnable() {
            public final void run() {
               HttpURLConnection urlConnection = null;
               try {
                  // The proxy is only bypassed when both the parameters and BrameNoAd exist,
                  // matching the conditions under which finally restores it.
                  if (bypassProxy && rhythmAdParameters != null){
                     BrameNoAd brameNoAd = rhythmAdParameters.mBrameNoAd;
                     if (brameNoAd != null){
                        ProxySettings.bypassProxy(brameNoAd.getContext(), brameNoAd);
                     }
                  }

                  rhythmServerConfigInterface.configLogMessage(url);
                  urlConnection = (HttpURLConnection) new URL(url).openConnection();
                  if (urlConnection != null) {
                     urlConnection.setRequestProperty("User-Agent", Util.userAgent);
                     urlConnection.setRequestProperty("cache_control", "no-transform");
                     urlConnection.connect();
                     int nResponseCode = urlConnection.getResponseCode();
                     RLog.d("==============responseCode " + nResponseCode);
                     // Only 200 counts as success; any other code, including other 2xx codes,
                     // takes a failure branch.
                     if (nResponseCode == 200) {
                        if (!isAppLevel){
                           // Fetching a fresh master config clears the stored app-level string.
                           rhythmAdParameters.appConfigJsonString = "";
                        }
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        // The whole body is read into one string and parsed on this job thread
                        // before the connection is closed.
                        parseConfig(Util.convertStreamToString(in));
                     } else if (bypassProxy){ // request without proxy also failed
                        // This is the second attempt, already made without the proxy, so no
                        // further retry happens here.
                        if (isAppLevel) {
                           parseConfig(RhythmAdParameters.getValidString(rhythmAdParameters.masterConfigJsonstring));
                        } else {
                           rhythmServerConfigInterface.configError(NoAdReason.NETWORK_ERROR, new String[]{"Reason", "ResponseCode", "ResponseCode", String.valueOf(nResponseCode), "URL", url, "Function", "requestServerConfig"});
                        }
                     } else { // retry with the proxy bypassed
                        // First failed attempt: app-level requests reuse the stored master config
                        // instead of retrying.
                        if (isAppLevel) {
                           parseConfig(RhythmAdParameters.getValidString(rhythmAdParameters.masterConfigJsonstring));
                        } else {
                           RLog.d("-----------Failed to retrieve config, try bypass proxy now, isAppLevel: " + isAppLevel);
                           // Submits a new job with bypassProxy true; its own failure lands in the
                           // branch above, so there is at most one retry. This job's finally still
                           // runs, but it restores nothing because bypassProxy is false here.
                           requestServerConfig(rhythmServerConfigInterface, url, true);
                        }
                     }
                  }

               } catch (IOException eIO) {
                  // IO failures while connecting or reading are not retried without the proxy,
                  // unlike non-200 replies.
                  RLog.e("AdServer error ", eIO);
                  RLog.d("AdServer error " + url + " , " + isAppLevel);
                  if (isAppLevel) {
                     parseConfig(RhythmAdParameters.getValidString(rhythmAdParameters.masterConfigJsonstring));
                  } else {
                     rhythmServerConfigInterface.configError(NoAdReason.NETWORK_ERROR, new String[]{"Reason", "Exception", "Exception", eIO.getClass().getName(), "ExceptionMessage", eIO.getMessage(), "Function", "requestServerConfig"});
                  }
               } catch (Exception e) {
                  RLog.e(e, "AdServer error");
                  if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
                     rhythmAdParameters.mBrameNoAd.reportException(e, "&Function=requestServerConfig");
                  }
                  // Unlike the IOException branch, this also checks for null parameters before
                  // falling back.
                  if (isAppLevel && rhythmAdParameters != null) {
                     parseConfig(RhythmAdParameters.getValidString(rhythmAdParameters.masterConfigJsonstring));
                  } else {
                     rhythmServerConfigInterface.configError(NoAdReason.NETWORK_ERROR, new String[]{"Reason", "Exception", "Exception", e.getClass().getName(), "ExceptionMessage", e.getMessage(), "Function", "requestServerConfig"});
                  }
               } finally {
                  // Undoes the bypass after the request on every path.
                  if (bypassProxy && rhythmAdParameters != null){
                     BrameNoAd brameNoAd = rhythmAdParameters.mBrameNoAd;
                     if (brameNoAd != null){
                        ProxySettings.restoreProxy(brameNoAd.getContext(), brameNoAd);
                     }
                  }
                  // disconnect has its own try so that a failure while closing cannot escape the
                  // job; it is logged and reported instead.
                  if (urlConnection != null) {
                     try {
                        urlConnection.disconnect();
                     } catch (Exception e) {
                        RLog.e(e, "AdServer error");
                        if (rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) {
                           rhythmAdParameters.mBrameNoAd.reportException(e, "&Function=requestServerConfig");
                        }
                     }
                  }
               }
            }
         });
      }
   }

   /**
    * Stores the raw string, then parses it through getValidString, so a null is parsed as an empty
    * string. It is also called from the failure paths with the stored master string.
    */
   public final void parseConfig(String jsonstring) {
      if (isAppLevel){
         rhythmAdParameters.appConfigJsonString = jsonstring;
         configParser.parseConfig(RhythmAdParameters.getValidString(rhythmAdParameters.appConfigJsonString));
      }else{
         rhythmAdParameters.masterConfigJsonstring = jsonstring;
         configParser.parseConfig(RhythmAdParameters.getValidString(rhythmAdParameters.masterConfigJsonstring));
      }
   }
}
