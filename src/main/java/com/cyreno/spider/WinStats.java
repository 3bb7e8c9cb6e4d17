/*
 * Reports one finished deal to a stats server on a background thread that starts itself as soon as
 * it is constructed. run first skips the report when the device has no connected network. It then
 * builds a query string from the deal's fields, signs it through WinDeal.addSignatureParameter,
 * fetches the URL and logs the round-trip time and up to 1024 bytes of the reply. Both stages of
 * run catch every Throwable, so no failure leaves the thread.
 */
package com.cyreno.spider;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class WinStats extends Thread
{
	private WinDealScore score;
	private int numSuits;
	private int gid;
	private int undos;
	private int hints;
	private String uuid;
	private boolean unrestrictDeal;
	private boolean wasFirstPlay;
	private boolean isDailyChallenge;

	public WinStats(int inNumSuits, int inGid, int inUndos, int inHints, String inUuid, WinDealScore inScore, boolean inUnrestrictDeal, boolean inFirstPlay, boolean inDailyChallenge)
	{
		super();
		score  = inScore;
		numSuits  = inNumSuits;
		gid   = inGid;
		undos = inUndos;
		hints = inHints;
		uuid = inUuid;
		unrestrictDeal = inUnrestrictDeal;
		wasFirstPlay = inFirstPlay;
		isDailyChallenge = inDailyChallenge;
		// All fields are assigned before start, so run sees the complete report.
		start();
	}

	public void run()
	{
		// An exception during the connectivity check is ignored, and the report is still
		// attempted.
		try {
			ConnectivityManager conMgr=(ConnectivityManager)Spider.appInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
	        if (networkInfo==null) return; // no network information, so do nothing
	        if (!networkInfo.isConnected()) return; // no network connection, so do nothing
		} catch (Throwable e) {
        }
		try
		{
			
			StringBuffer sb = new StringBuffer();
			
			sb.append("http://" + Spider.serverName + ".cardgames.example/Spider/ReportStatsA.php?");
			sb.append("&v=0");
			sb.append("&g=" + gid);
			sb.append("&m=" + score.moves);
			// Play time is sent as at least 30: 12 becomes 30, while 45 stays 45.
			sb.append("&t=" + (score.playTime > 30 ? score.playTime : 30));
			// A missing uuid is sent as a single dot.
			if (uuid == null)
				sb.append("&a=.");
			else
				sb.append("&a=" + URLEncoder.encode(uuid, "utf-8"));

			sb.append("&u=" + undos);
			sb.append("&h=" + hints);
			sb.append("&s=" + score.score);
			if (unrestrictDeal)
				sb.append("&z=1");
			else
				sb.append("&z=0");
			
			sb.append("&n=" + numSuits);
			sb.append("&f=" + (wasFirstPlay ? 1 : 0));
			sb.append("&dc=" + (isDailyChallenge ? 1 : 0));

			long start = 0;

			long t;

			start = SystemClock.uptimeMillis();

			URL url = new URL(WinDeal.addSignatureParameter(sb.toString()));
			InputStream in = url.openStream();
			String s = getString(in);
			in.close();
			
			t = SystemClock.uptimeMillis() - start;
			Log.i("WinStats", "response time = " + t);
			Log.i("WinStats", "response was: " + s);

		} catch (Throwable t)
		{
			Log.e("WinStats", "Exception:", t);
		}
	}

	/**
	 * Reads into one 1024-byte buffer until the end of the stream or until the buffer is full, so
	 * a longer reply is cut to its first 1024 bytes; the bytes are decoded with the platform
	 * default charset, and the result is null if reading throws.
	 */
	private String getString(InputStream in)
	{
		int cnt = 0;
		int result = 0;
		String s = null;

		try
		{
			byte[] buff = new byte[1024];
			while (result != -1)
			{
				// buffer full: stop reading, a zero-length read would never return -1
				if (cnt >= buff.length)
					break;
				result = in.read(buff, cnt, 1024 - cnt);
				if (result != -1)
					cnt += result;
			}
			s = new String(buff, 0, cnt);
		}
		catch (Throwable t)
		{}
		return s;
	}
}
