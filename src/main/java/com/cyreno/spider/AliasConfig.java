/*
 * Screen where the player picks an alias, which a server registers against a device identifier and
 * which is then saved in the MWSpider preferences. aliasAction validates the typed alias and
 * passes it through saveAlias and saveEmail to commTask on a new thread. performAction fetches the
 * reply into resp and posts respTask to mainHandler, so handleResponse updates views on the UI
 * thread. While a request runs, the progress bar shows and both buttons are disabled until
 * handleResponse restores them.
 */
package com.cyreno.spider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyreno.sfl.common.Shared;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class AliasConfig extends Activity {

	/**
	 * Static flag read in onCreate: when true, the layout gets a plain black background instead of
	 * the felt drawable.
	 */
	public static boolean fromSettings = false;

	public static final String ALIAS = "Alias";
	public static final String UUID = "UUID";
	public static final String ALIAS_UUID = "Alias_UUID";
	public static final String EMAIL = "Email";

	private float textTitleSize;
	private float textSize;

	private float density;
	private boolean sounds;
	private int widthDp;

	private boolean largeScreen;

	/**
	 * Created in onCreate on the UI thread, so respTask posted from the worker thread runs there.
	 */
	private Handler mainHandler;
	
	/**
	 * Identifier already registered with the server; while it is null, performAction makes a new
	 * one for each request.
	 */
	private String uuid;
	/**
	 * Hand-off fields between the threads: aliasAction fills saveAlias and saveEmail,
	 * performAction sets saveuuid and resp, and respTask reads all of them back.
	 */
	private String saveAlias;
	private String saveEmail;
	private String saveuuid;
	private String resp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = getSharedPreferences("MWSpider", Context.MODE_PRIVATE);

		mainHandler = new Handler();
		setContentView(R.layout.alias);
		largeScreen = false;

		setDensity();

		// Uses the shorter screen side so sizing matches in both orientations; for example,
		// 1080x1920 px at 320 dpi gives density 2.0 and 540 dp, which stays below the 550 dp
		// large-screen limit.
		int totalWidth = getWindowManager().getDefaultDisplay().getWidth();
		int totalHeight = getWindowManager().getDefaultDisplay().getHeight();
		if (totalWidth > totalHeight) {
			totalWidth = totalHeight;
		}
		widthDp = (int) convertToDp(totalWidth);

		if (widthDp > 550) {
			largeScreen = true;
			calculateTextSize();
		}

		// The alias field and the description are sized to 70% of the shorter side, in pixels.
		int textFieldWidths = (int) (totalWidth * 0.7);

		try {
			sounds = settings.getBoolean("Sounds", true);
		}
		catch (Throwable e) {
			// A failing preference read turns click sounds off instead of aborting setup.
			sounds = false;
		}

		if (largeScreen) {
			TextView t = (TextView) findViewById(R.id.aliasconfig);
			t.setTextSize(textTitleSize);
		}
		
		EditText edit = (EditText) findViewById(R.id.alias);
		if (Build.MANUFACTURER.equalsIgnoreCase("bn llc")) {
			edit.setBackgroundColor(0);
		}

		Button b = (Button) findViewById(R.id.aliasdone);
		b.setSoundEffectsEnabled(sounds);
        b = (Button) findViewById(R.id.aliasaction);
		b.setSoundEffectsEnabled(sounds);

		edit.setWidth(textFieldWidths);
		TextView t = (TextView) findViewById(R.id.aliasdesc);
		t.setWidth(textFieldWidths);
		if (largeScreen) {
			edit.setTextSize(textTitleSize);
			t.setTextSize(textSize);
		}

		String alias = settings.getString(ALIAS, null);
		uuid = settings.getString(UUID, null);
		if (alias != null) {
			TextView t1 = (TextView) findViewById(R.id.alias);
			t1.setText(alias);
		}

		// A stored uuid means an alias is already registered, so the action button is relabelled
		// as an update.
		if (uuid != null) {
			Button bb = (Button) findViewById(R.id.aliasaction);
			bb.setText(R.string.update);
		}
		
		LinearLayout aLayout = (LinearLayout) findViewById(R.id.aliasLayout);
		if (!fromSettings) {
			try {
				aLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.greenfelt));
			}
			catch (Throwable e) {
				/* ignore */
			}
		}
		else {
			aLayout.setBackgroundColor(Color.BLACK);
		}
	}

	private float convertToDp(float px) {
		return px / density;
	}

	private void setDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int dpi = metrics.densityDpi;
		// 160 dpi is the baseline density, so 320 dpi gives a factor of 2.0.
		density = dpi / 160.f;

	}

	private void calculateTextSize() {
		// Called only when widthDp exceeds 550; at 600 dp the title size is (int)(280 * 0.031) +
		// 20 = 28 and the body size is (int)(28 * 0.75) = 21.
		int widthDifference = widthDp - 320;
		textTitleSize = (int) (widthDifference * .031f) + 20;
		textSize = (int) (textTitleSize * .75f);
	}

	public void dismissKeyboard() 
	{
	    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(findViewById(R.id.alias).getWindowToken(), 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		CustomToast.destroyLayout(this);
	}
	
	public void aliasAction(View view) {
		String e;
		int i;
		i = 0;
		e = null;
		
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// With no active connection the request is not attempted; if the check itself throws,
			// the code carries on and the request fails later.
			if (ni == null || !ni.isConnected()) {
				showToastMessage(R.string.nonet); // no connection
				return;
			}
		} 
		catch (Throwable t) {
			/* ignore */
		}

		TextView t = (TextView) findViewById(R.id.alias);
		String a = t.getText().toString();
		a = a.trim();
		// A blank alias becomes null, and the first check below rejects it.
		if (a.length() == 0) {
			a = null;
		}

		if (a == null && i == 0) {
			showToastMessage(R.string.noaliasemail);
		}
		else if (a != null && a.equals(".")) {
			showToastMessage(R.string.badalias);
		}
		else if (a != null && a.indexOf("%") > -1) {
			showToastMessage(R.string.badalias);
		}
		else if (a != null && a.length() > 30) {
			showToastMessage(R.string.badalias);
		}
		else {
			LinearLayout ll = (LinearLayout)findViewById(R.id.progress_bar);
			ll.setVisibility(LinearLayout.VISIBLE);
			findViewById(R.id.aliasdone).setEnabled(false);
			findViewById(R.id.aliasaction).setEnabled(false);

			// saveEmail stays null on this path, so buildURL adds no e parameter.
			saveAlias = a;
			saveEmail = e;
			new Thread(commTask).start();
		}
	}

	private Runnable commTask = new Runnable() {
		public void run() {
			performAction(saveAlias, saveEmail);
		}
	};
	
	private Runnable respTask = new Runnable() {
		public void run() {
			handleResponse(resp, saveuuid, saveAlias, saveEmail);
		}
	};

	/**
	 * Prefers a value derived from the telephony device id: it is wrapped as "M" + id + "W",
	 * passed through Shared.MD5 and prefixed with "-". Ids shorter than 6 characters, the two
	 * excluded constant values, a null hash or any exception fall back to a random java.util.UUID.
	 */
	private String getNewUUID() {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				String deviceID = telephonyManager.getDeviceId();
				if (deviceID != null && deviceID.length() >= 6 && !deviceID.equals("000000000000000") && !deviceID.equals("0")) {
					deviceID = "M" + deviceID + "W";
					deviceID = Shared.MD5(deviceID);
					if (deviceID != null) {
						return("-" + deviceID);
					}
				}
			}
		} 
		catch (Throwable e) {
			/* ignore */
		}
		return(java.util.UUID.randomUUID().toString());
	}

	private void performAction(String a, String e) {
		String u;
		
		// Runs on the worker thread and keeps the uuid it chose in saveuuid, so handleResponse
		// stores the one that was actually sent.
		if (uuid == null) {
			u = getNewUUID();
		}
		else {
			u = uuid;
		}
		saveuuid = u;

		URL url = buildURL(a, e, u);

		// Any failure, including a null URL from buildURL, leaves resp null, which handleResponse
		// reports as a server error.
		try {
			InputStream in = url.openStream();
			resp = getString(in);
			in.close();
		}
		catch (Throwable t) {
			resp = null;
		}		
		mainHandler.post(respTask);
	}

	/**
	 * Writes uuid and alias with a synchronous commit, copies the uuid into ALIAS_UUID, and
	 * updates the uuid field so later requests reuse it; Spider.aliasChanged is then notified and
	 * its errors are ignored.
	 */
	private void updateInfo(String newuuid, String a, String e) {
		SharedPreferences settings = getSharedPreferences("MWSpider", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(UUID, newuuid);
		editor.putString(ALIAS, a);
		String aliasUuid = newuuid;
		editor.putString(ALIAS_UUID, aliasUuid);
		editor.commit();
		uuid = newuuid;
		try {
			Spider.aliasChanged();
		}
		catch (Throwable t) {
			/* ignore */
		}
	}

	private void alertbox(String mymessage, boolean sounds) {
		try {
			AlertDialog alert = new AlertDialog.Builder(this)
			.setMessage(mymessage)
			.setTitle("Spider")
			.setCancelable(true)
			.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/* do nothing */
				}
			})
			.create();

			// The neutral button is looked up after show, once the dialog has built its buttons,
			// and a null result is still tolerated.
			alert.show();
			if (!sounds) {
				Button b = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
				if (b != null) {
					b.setSoundEffectsEnabled(false);
				}
			}
		}
		catch (Throwable t) {
			// If the dialog cannot be shown, the message falls back to a toast.
			showToastMessage(mymessage);
		}
	}

	private void handleResponse(String resp, String newuuid, String a, String e) {
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.progress_bar);
		ll.setVisibility(LinearLayout.INVISIBLE);
		findViewById(R.id.aliasdone).setEnabled(true);
		findViewById(R.id.aliasaction).setEnabled(true);
		
		if (resp == null) {
			alertbox(getString(R.string.servererr), sounds);
		}
		else if (resp.startsWith("OK ")) {
			updateInfo(newuuid, resp.substring(3), e);
			TextView t = (TextView) findViewById(R.id.alias);
			t.setText(resp.substring(3));
			Button b = (Button) findViewById(R.id.aliasaction);
			b.setText(R.string.update);
			dismissKeyboard();
			showToastMessage(R.string.aliasconfigcomp);
			// When the screen was started with MULTI_ALIAS_REQUEST, success returns RESULT_OK and
			// closes it.
			if (getIntent().getBooleanExtra("MULTI_ALIAS_REQUEST", false)) {
				setResult(RESULT_OK);
				finish();
			}
		}
		else if (resp.startsWith("ERR ")) {
			// The character after "ERR " picks the message: D shows aliasused, M missingalias, B
			// badalias, and any other code shows the raw reply.
			char err = resp.charAt(4);
			if (err == 'D') {
				alertbox(getString(R.string.aliasused), sounds);
			}
			else if (err == 'M') {
				alertbox(getString(R.string.missingalias), sounds);
			}
			else if (err == 'B') {
				alertbox(getString(R.string.badalias), sounds);
			}
			else if (err == 'N') {
				alertbox(getString(R.string.error) + "\n" + resp, sounds);
				// N also forgets the uuid, so the next request generates a new one through
				// getNewUUID.
				uuid = null;
				saveuuid = null;
			} else {
                alertbox(getString(R.string.error) + "\n" + resp, sounds);
            }
		}
		else if (resp.trim().length() == 0) {
			alertbox(getString(R.string.servererr), sounds);
		}
		else {
			alertbox(getString(R.string.unknown) + "\n" + resp, sounds);
		}
	}
		
	private URL buildURL(String a, String e, String newuuid) {
		
	    StringBuilder sb = new StringBuilder();
	    
	    // The query begins "?&u="; the uuid is always sent, while alias and email are added only
	    // when non-null. Each value is URL-encoded as UTF-8, and any exception yields a null URL.
	    sb.append("https://" + Spider.serverName + ".cardgames.example/Spider/CreateAlias.php?");

	    URL url = null;
	    try {
	        sb.append("&u=" + URLEncoder.encode(newuuid, "utf-8"));
	        if (a != null) {
	        	sb.append("&a=" + URLEncoder.encode(a, "utf-8"));
	        }
	        if (e != null) {
	        	sb.append("&e=" + URLEncoder.encode(e, "utf-8"));
	        }
	        url = new URL(sb.toString());
	    } 
	    catch (Throwable t) {
	        /* ignore */
	    }
	    return(url);
	}
	
	/**
	 * Reads at most 1024 bytes into one buffer. The loop ends at end of stream, or when a read
	 * returns nothing after more than 4 bytes have arrived. The bytes are decoded with the
	 * platform default charset, and an I/O error is logged and returns null.
	 */
	private String getString(InputStream in) {
		try {
			int cnt = 0;
			int rslt = 0;
			byte buff[] = new byte[1024];
					
			while (rslt != -1) {
				rslt = in.read(buff, cnt, 1024 - cnt);
				if (rslt != -1) {
					cnt += rslt;
				}
				if (rslt < 1 && cnt > 4) {
					break;
				}
			}
			return(new String(buff, 0, cnt));
	
		}	
		catch (Throwable t) {
			Log.e("AliasConfig", "Exception", t);
		}
		return(null);
	}
		
	public void aliasDone(View view) {
		// Closes the screen without a request; any alias already saved stays in preferences.
		Log.d("Spider", ">>>>>>>>>> Alias " + 1 + " (finished) <<<<<<<<<<<<<<<");
		finish();
	}
	
	private void showToastMessage(int messageId) {
        String msg = getString(messageId);
        
        showToastMessage(msg);
    }

	private void showToastMessage(String msg) {
        CustomToast ct = CustomToast.makeText(this, msg, Long.valueOf(2000));
		ct.setBackgroundColor(Color.WHITE);
		ct.setTextColor(Color.BLACK);
		
		// Portrait screens show the toast at the top; in landscape, a diagonal under 6 puts it at
		// the bottom and larger screens at the top.
		if (Spider.calculateWidthDependentOnOrientation() < Spider.calculateHeightDependentOnOrientation()) {
			ct.setPosition(CustomToast.Position.TOP_CENTER);
		}
		else if (Spider.calculateScreenDiagonal() < 6) {
			ct.setPosition(CustomToast.Position.BOTTOM_CENTER);
		} 
		else {
			ct.setPosition(CustomToast.Position.TOP_CENTER);
		}
		
		ct.show();
    }
}
