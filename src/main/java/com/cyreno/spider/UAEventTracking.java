/*
 * Sends install and engagement events to the Kochava tracker, gated by per-event switches. connect
 * creates the tracker once, if the SDK level and ad parameters allow it, and fills eventFlags from
 * a string of '0' and '1' characters. sendEvent and sendEventExtra then send only when the tracker
 * exists, flag 0 is on and the event's own flag is on. checkForDayXRetention uses the saved
 * install time and a per-event "ShouldSend" setting to send each retention event at most once.
 * connect, checkForDayXRetention and the tracker call catch every Throwable.
 */
package com.cyreno.spider;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.kochava.android.tracker.Feature;

public class UAEventTracking 
{	
	// Event flags
	public static final int EVENT_GAMES_COMPLETED_1 = 1;
	public static final int EVENT_GAMES_COMPLETED_100 = 2;	
	public static final int EVENT_FIRST_DAY_RETENTION = 3;
	public static final int EVENT_SEVEN_DAY_RETENTION = 4;
	public static final int EVENT_APP_RATED = 5;
	public static final int EVENT_TELL_A_FRIEND = 6;
	
	/**
	 * Index 0 of eventFlags is a master switch: while it is off, no event is sent.
	 */
	private static final int EVENT_ALL = 0;	// all events
	
	private static final String SHOULD_SEND_PREFIX = "ShouldSend";	// individual event flag
	
	private static final int NUM_EVENT_FLAGS = 7;	//this variable must be the size of the KOCHAVA_EVENTS param flag and one greater than the largest event flag
	
	// Device must be Gingerbread or higher
	private static final int KOCHAVA_MIN_ANDROID_SDK = 9;
	
	private static final String KOCHAVA_APP_ID = (Spider.STORE == 0) ? "YOUR_KOCHAVA_APP_ID_GOOGLE" : "YOUR_KOCHAVA_APP_ID_AMAZON";
	
	private static final String KOCHAVA_ADPARAM_KEY = "Kochava";
	private static final boolean KOCHAVA_ADPARAM_DEFAULT = true;		// send data by default
	
	private static final String KOCHAVA_EVENTS_ADPARAM_KEY = "KEvents";	
	private static final String KOCHAVA_EVENTS_ADPARAM_DEFAULT = (Spider.STORE == 0) ? "1001100" : "1001100";
	
	// these Names have to match the event number constants above and correspond to the EVENT_NAMES defined in Kochava
	private static String[] EVENT_NAMES = new String[NUM_EVENT_FLAGS];
	/**
	 * Index 0 stays null because slot 0 is the master switch, not a sendable event.
	 */
	static
	{
		EVENT_NAMES[EVENT_GAMES_COMPLETED_1] = "gamesCompleted1";	
		EVENT_NAMES[EVENT_GAMES_COMPLETED_100] = "gamesCompleted100";
		EVENT_NAMES[EVENT_FIRST_DAY_RETENTION] = "firstDayRetention";	
		EVENT_NAMES[EVENT_SEVEN_DAY_RETENTION] = "sevenDayRetention";
		EVENT_NAMES[EVENT_APP_RATED] = "appRated";
		EVENT_NAMES[EVENT_TELL_A_FRIEND] = "TAFStarted_";
	}
	
	private static Feature kochavaTracker = null;
	
	/**
	 * Every entry is false until connect parses the flag string, so nothing is sent before connect
	 * succeeds.
	 */
	private static boolean[] eventFlags = new boolean[NUM_EVENT_FLAGS];
	
	
	public static boolean isConnected()
	{
		return ( kochavaTracker != null );
	}
	
	
	public static void connect(Context context)
	{
		try {
			if ( Build.VERSION.SDK_INT >= KOCHAVA_MIN_ANDROID_SDK && kochavaTracker == null && context != null )
			{
				boolean sendData = true;
				
				// If there are no ad parameters, tracking stays on and the flag string falls back
				// to the built-in default.
				if( Spider.getAdParams() != null )
				{
					sendData = Spider.getAdParams().getBool(KOCHAVA_ADPARAM_KEY, KOCHAVA_ADPARAM_DEFAULT );
				}
					
				if ( sendData )
				{
					String eventFlagsString = KOCHAVA_EVENTS_ADPARAM_DEFAULT;
			
					if( Spider.getAdParams() != null )
					{
						eventFlagsString = Spider.getAdParams().getString(KOCHAVA_EVENTS_ADPARAM_KEY, KOCHAVA_EVENTS_ADPARAM_DEFAULT );
					}

					kochavaTracker = new Feature(context, KOCHAVA_APP_ID);
					
					// The flag string needs at least NUM_EVENT_FLAGS characters. Character i equal
					// to '1' turns on eventFlags[i], and any other character turns it off.
					for (int i = 0; i < eventFlags.length; i++)
					{
						eventFlags[i] = ( eventFlagsString.charAt(i) == '1' );
					}
				}
			}
			
		} catch(Throwable t) {
			Log.i( "UAEventTracking", "EXCEPTION connect() : " + t.toString());
		}
	}
	
	
	/**
	 * The key is the prefix plus the event name, e.g. "ShouldSendfirstDayRetention". An unset key
	 * reads as true, while a failed lookup returns false so nothing is sent.
	 */
	private static boolean shouldSendRetentionEvent(int event)
	{
		boolean shouldSend = false;
		
		try {
			shouldSend = Spider.settings.getBoolean(SHOULD_SEND_PREFIX + EVENT_NAMES[event], true);
			
		} catch(Throwable t) { }
		
		return shouldSend;
	}
	
	
	private static void setShouldSendRetentionEvent(int event, boolean sendIt)
	{
		try {
			Spider.settings.edit().putBoolean(SHOULD_SEND_PREFIX + EVENT_NAMES[event], sendIt).commit();
	
		} catch(Throwable t) { }
	}
	
	
	/**
	 * Only EVENT_FIRST_DAY_RETENTION gets a one-day offset; any other event number is treated as
	 * the seven-day event.
	 */
	public static void checkForDayXRetention(int event)
	{
		try {
			// Only check if there is a possibility of sending the event
			if (shouldSendRetentionEvent(event)) 
			{
				// A missing timestamp reads as -1, which the check below treats as invalid, and
				// the event is then disabled for good; the same happens once the window has
				// passed.
				long newInstallTimestamp = Spider.settings.getLong("NewInstallTimestamp", -1);
				long timeDiff = System.currentTimeMillis() - newInstallTimestamp;
				
				long dayOffset = (event == EVENT_FIRST_DAY_RETENTION) ? 1 : 7;
				long dayDiffMs = 24 * 60 * 60 * 1000;
				
				// If the new install timestamp is valid check to see if we're in the desired retention window
				if (newInstallTimestamp >= 0 && (timeDiff <= ((dayOffset+1) * dayDiffMs)))
				{
					// Example: for first-day retention the window lies strictly between 86,400,000
					// and 172,800,000 ms after install. A check 30 hours in sends; a check 20
					// hours in, or one with a negative difference, does nothing and keeps the
					// flag.
					if (timeDiff > (dayOffset * dayDiffMs) && timeDiff < ((dayOffset+1) * dayDiffMs))
					{
						// The flag is cleared only after a successful send, so a switched-off
						// event or a missing tracker stays pending for later checks inside the
						// window.
						if ( sendEvent( event ) ) {
							setShouldSendRetentionEvent(event, false);
						}
					}
				} 
				else
				{
					// Disable sending permanently since the time has been whacked
					setShouldSendRetentionEvent(event, false);
				}
			}
		} 
		catch( Throwable t) 
		{
			Log.i( "UAEventTracking", "EXCEPTION checkForDayXRetention() : " + t.toString() );
		} 
    }
	
	
    public static boolean sendEvent( int event )
    {
		return sendEvent( event, "" );
    }
    
    /**
     * Appends extra to the event name; e.g. EVENT_TELL_A_FRIEND with "x" sends "TAFStarted_x".
     */
    public static boolean sendEventExtra( int event, String extra )
    {
		return sendEvent( event, extra );
    }

    private static boolean sendEvent( int event, String extra )
    {
		// Returns false without sending when the number is not below NUM_EVENT_FLAGS or when
		// either switch is off.
		return ( ( event < NUM_EVENT_FLAGS ) && eventFlags[EVENT_ALL] && eventFlags[event] ) ? sendEvent( EVENT_NAMES[event] + extra ) : false;
    }
    
    /**
     * Returns true only if the tracker exists and its event call returns without throwing.
     */
    private static boolean sendEvent( String eventName )
    {
		boolean result = false;

    	if ( isConnected() )
		{
			try {
				kochavaTracker.event( eventName, null );
				
				result = true;
				
			} catch( Throwable t) {
				Log.i( "UAEventTracking", "EXCEPTION sendEvent() : " + t.toString() );
			} 
		}
		
		return result;
    }
}
