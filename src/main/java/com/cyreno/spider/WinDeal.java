/*
 * Fetches one deal's data from the game server and parses the XML reply into fields: the id, the
 * deck, the solution, a maximum score count and up to three score tables. The constructor runs the
 * fetch on its own thread or on the caller's. run calls sendRequest, which builds the query and
 * hands the stream to parseResult, and falls back to probe if anything throws. A SAX handler
 * writes results into the instance fields, and the getters return null while fetching is true. For
 * daily or display-only requests, run then posts a callback to Spider.appInstance on the UI
 * thread, unless cancelRequest was set.
 */
package com.cyreno.spider;

import android.util.Log;

import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.dailychallenge.DailyToast;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class WinDeal extends Thread {
	public static final int NUM_TABLES_TO_REQUEST = 3;
	public static final int NUM_SCORES_TO_REQUEST = 100;
	
	public int	numOfSuits;
	/**
	 * The default is 5; it is replaced when the reply's maxNumberOfScores element holds a valid
	 * integer.
	 */
	public int maxNumOfScores = 5;
	private DailyChallengeArchive.DailyDate date;
	private int gidRequested;
	private boolean unresDeal=false;
	private boolean forDisplayOnly=false;

	/**
	 * These are volatile because the fetch thread writes them while other threads read them.
	 */
	public volatile boolean fetching;
	public volatile boolean cancelRequest;
	
	private String solution = "";
	private String gid, deck;
	
	private ArrayList<WinDealScore> firstPlays;
	private ArrayList<WinDealScore> bestScores;
	private ArrayList<WinDealScore> fewestMoves;

	/**
	 * The parser state says which leaf element's text the next end tag stores; 0 means none.
	 */
	private int state;
	/**
	 * Selects the score list that a finished i element joins.
	 */
	private int currTable;
	private WinDealScore parsedScore;
	
	private String rawXML;		// xml data returned by server query
	
	/**
	 * Table indices, selected by the scores, bestmoves and firstplayscores elements.
	 */
	private static final int TABLE_FIRST_PLAY = 2;
	private static final int TABLE_FEWEST_MOVES = 1;
	private static final int TABLE_BEST_SCORES = 0;
	
	/**
	 * State codes run from 1 to 8, leaving 0 free to mean no element of interest.
	 */
	private static final int GID = 1;
	private static final int DECK = 2;
	private static final int SOLUTION = 3;
	private static final int ALIAS = 4;
	private static final int SCORE = 5;
	private static final int MOVES = 6;
	private static final int PLAYTIME = 7;
	
	private static final int MAX_NUM_SCORES = 8;

	public WinDeal(int nos, int gidRequested, boolean unrestDeal, DailyChallengeArchive.DailyDate dailyRequested, boolean async, boolean forDisplayOnly) {
		this.numOfSuits = nos;
		this.gidRequested = gidRequested;
		this.date = dailyRequested;
		this.unresDeal = unrestDeal;
		this.forDisplayOnly = forDisplayOnly;
		
		// The fields are assigned first because run reads them. With async false, the constructor
		// blocks until the request and the parse finish.
		if ( async )			
			start();	// start thread that will run the parsing
		else 
			run();	// use this to request could be used to get win data immediately
	}
	
	public WinDeal( int nos ) {
		// A background fetch with game id 0, no date and no display callback, using the unresDeal
		// flag from MWView.
		this(nos, 0, MWView.unresDeal, null, true, false);
	}	

	private StringReader getStringReader(InputStream is) {		
		final int CUT_OFF_SIZE = 250000;
		
		// The text is kept in rawXML so that a parse failure can log it. A cut-off of 250000 is
		// passed to Shared.inputStreamToString, and a null result makes this return null.
		rawXML = Shared.inputStreamToString(is, CUT_OFF_SIZE);
		if (rawXML == null){
			return null;
		}
		else {
			StringReader sr = new StringReader(rawXML);
			return sr;
		}
	}
	
	private void parseResult(InputStream is) {
		// Cleared so that a failed read never logs an earlier reply.
		rawXML = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();	
			StringReader sr = getStringReader(is);
			if (sr == null)
				Log.d("WinDeal", "parseResult StringReader is null");	
			else{
			
				spf.setFeature("http://xml.org/sax/features/namespaces", false);
				spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
				// don't resolve external entities in the server response
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
				SAXParser sp = spf.newSAXParser();
				
				XMLReader xr = sp.getXMLReader();
				
				xr.setContentHandler(new DefaultHandler() {
					private String data = "";
							
					public void startDocument() throws SAXException {
						super.startDocument();
					}

					// Each start tag resets the collected text and the state, so only a leaf's own
					// text is saved; container tags set up lists, choose a table or create a score
					// instead.
					public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
						super.startElement(uri, localName, name, atts);
						data = "";
						state = 0;
						if (name == null || name.length() == 0)
							name = localName;
						if ( name.equals("id") ) {
							state = GID;
						} else if (name.equals("deck")) {
							state = DECK;
						} else if (name.equals("solution")) {
							state = SOLUTION;
						} else if (name.equals("scores")) {
							firstPlays = new ArrayList<WinDealScore>();
							bestScores = new ArrayList<WinDealScore>();
							fewestMoves = new ArrayList<WinDealScore>();
							currTable = TABLE_BEST_SCORES;
						} else if (name.equals("bestmoves")) {
							currTable = TABLE_FEWEST_MOVES;
						} else if (name.equals("firstplayscores")) {
							currTable = TABLE_FIRST_PLAY;
						} else if (name.equals("i")) {
							parsedScore = new WinDealScore();
						} else if (name.equals("alias")) {
							state = ALIAS;
						} else if (name.equals("score")) {
							state = SCORE;
						} else if (name.equals("moves")) {
							state = MOVES;
						} else if (name.equals("time")) {
							state = PLAYTIME;
						} else if (name.equals("maxNumberOfScores")) {
							state = MAX_NUM_SCORES;
						}
					}
					
					// Example: <i><alias>abc</alias><score>120</score></i> creates a score at i,
					// stores "abc" and 120 at the two inner end tags, and adds the score to the
					// current table when i ends.
					public void endElement(String uri, String localName, String name) throws SAXException {
						super.endElement(uri, localName, name);
						if (name == null || name.length() == 0)
							name = localName;
						switch (state) {
						case GID:
							gid = data;
							break;
						case DECK:
							deck = data;
							break;
						case SOLUTION:
							solution = data;
							break;
						case ALIAS:
							parsedScore.alias = data;
							break;
						case SCORE:
							// Non-numeric text leaves the field at its previous value, and parsing
							// continues.
							try {
								parsedScore.score = Integer.parseInt(data);
							} catch (Throwable t) {
								
							}
							break;
						case MOVES:
							try {
								parsedScore.moves = Integer.parseInt(data);
							} catch (Throwable t) {
								
							}
							break;
						case PLAYTIME:
							try {
								parsedScore.playTime = Integer.parseInt(data);
							} catch (Throwable t) {
								
							}
							break;
						case MAX_NUM_SCORES:
							try {
								maxNumOfScores = Integer.parseInt(data);
							} catch (Throwable t) {
								
							}
							break;
						}
						// Resetting the state means a container's end tag after a leaf cannot
						// store that text a second time.
						state = 0;
						// An i end tag adds the score to the list chosen by the latest table
						// element, then clears parsedScore for the next entry.
						if (name.equals("i")) {
							if (currTable == TABLE_BEST_SCORES)
								bestScores.add(parsedScore);
							else if (currTable == TABLE_FEWEST_MOVES)
								fewestMoves.add(parsedScore);
							else if ( currTable == TABLE_FIRST_PLAY )
								firstPlays.add(parsedScore);
							if (parsedScore != null) {
	
							}
							parsedScore = null;
						}
					}
		            
		            public void characters(char[] ch, int start, int length) throws SAXException {
		            	super.characters(ch, start, length);
		            	// SAX may deliver one text node in several chunks, so each chunk is
		            	// appended rather than replacing the text.
		            	data += new String( ch, start, length);
		            }            
				});
			
				xr.parse(new InputSource(sr));
				
				Log.d("WinDeal", "parseResult complete");
			}
		} catch (Throwable t) {
			// A parse failure is logged with the raw reply, and fields filled before the failure
			// are kept.
			Log.e("WinDeal", "Exception", t);
			if (rawXML != null)
				Log.d("WinDeal", "*rawXML* = " + rawXML);
		}
	}
	
	/**
	 * This second attempt runs after the first request throws. It parses only on HTTP 200; other
	 * codes and errors leave the fields as they were.
	 */
	private void probe(URL url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			int response = conn.getResponseCode();
			if (response == 200) {
				InputStream is = conn.getInputStream();
				if (is != null) {
					parseResult(is);
					is.close();
				}
				fetching = false;
			} else {
				conn.getURL();
			}
		} catch (Throwable t) {
		}
	}
	
	private void sendRequest() {
		URL url = null;
		try {
			StringBuilder sb = new StringBuilder();
			
			// Example query for 2 suits, a deal that is not unrestricted, game id 0 and no date:
			// "?&d=2&r=0&g=0&v=0&statRows=100&statTabs=3".
			sb.append( "http://" + Spider.serverName + ".games.example/Spider/VerifiedA.php?" );
			sb.append("&d=" + numOfSuits);
			sb.append("&r=" + (unresDeal ? 1 : 0) );
			sb.append("&g=" + gidRequested);
			sb.append("&v=" + 0);
			sb.append("&statRows=" + NUM_SCORES_TO_REQUEST);	// send the number of scores to request
			sb.append("&statTabs=" + NUM_TABLES_TO_REQUEST); // the number of statistics
			
			// A daily request adds its date as c; otherwise the server receives no date.
			if (date != null) {
				sb.append("&c=" + date.toServerParsableString());
			}
		
			url = new URL(sb.toString());
			InputStream is = url.openStream();
			if (is != null) {
				// A cancel set before this point skips parsing, but the stream is still closed.
				if (!cancelRequest)
					parseResult(is);
				is.close();
			}
			fetching = false;
			
		} catch (Throwable t) {
			Log.e("WinDeal", "Exception", t);
			// url is null if building it failed; the exception this causes inside probe is
			// swallowed there.
			probe(url);
		}
	}
	
	/**
	 * Hashes everything after the first '?' with Shared.MD5 and appends it as signature. Without a
	 * '?', indexOf gives -1 and the whole URL is hashed. Any error returns the URL unchanged.
	 */
	public static String addSignatureParameter(String url) {
	
		try {
			String gameID = url.substring(url.indexOf('?') + 1);
			String signature = Shared.MD5(gameID);
			url = String.format("%s&signature=%s", url, signature);
			
		} catch (Throwable t) {
		}
		
		return url;
	}
	
	public boolean getUnresDeal( ) {
		return unresDeal;
	}
	
	/**
	 * These gated getters return null while a fetch runs, so callers can poll until the data is
	 * ready.
	 */
	public String getGid( ) {
		return fetching ? null : gid;
	}
	
	public DailyChallengeArchive.DailyDate getDate( ) {
		return fetching ? null : date;
	}
	
	public String getDeck( ) {
		return fetching ? null : deck;
	}
	
	public String getSolution( ) {
		return fetching ? null : solution;
	}
	
	/**
	 * Once fetching is false, the score getters never return null; a reply without that table
	 * yields a new empty list.
	 */
	public ArrayList<WinDealScore> getFirstPlays( ) {
		return fetching ? null : (firstPlays == null) ? (new ArrayList<WinDealScore>()) : firstPlays;
	}
	
	public ArrayList<WinDealScore> getBestScores( ) {
		return fetching ? null : (bestScores == null) ? (new ArrayList<WinDealScore>()) : bestScores;
	}
	
	public ArrayList<WinDealScore> getFewestMoves( ) {
		return fetching ? null : (fewestMoves == null) ? (new ArrayList<WinDealScore>()) : fewestMoves;
	}
	
	public void run() {
		// cancelRequest is cleared here, so a cancel set before run starts has no effect.
		fetching = true;
		cancelRequest = false;
		Log.i( "WinDeal", "starting request, daily = " + (date != null));
		sendRequest();						
		Log.i( "WinDeal", "finished request");
		
		// Cleared again after sendRequest, which covers the paths where it returned without
		// clearing the flag.
		fetching = false;
		
		// Only daily or display-only fetches notify the UI, and display-only takes precedence over
		// daily.
		if ( ( (date != null) || forDisplayOnly ) && (Spider.appInstance != null) && !cancelRequest) {
			Spider.appInstance.runOnUiThread(new Runnable() {
				public void run() {
					DailyToast.dismiss();
					
					// Checked again on the UI thread because appInstance may be cleared between
					// posting and running.
					if (Spider.appInstance == null) {
						return;
					}
					
					if ( forDisplayOnly ) 
					{
						Spider.appInstance.onWinDealDataLoaded( WinDeal.this );
					} 
					else 
					{
						Spider.appInstance.onDailyChallengeLoaded();
					}
				}
			});
		}		
	}
	
	/**
	 *	Returns true when no request is in progress and both the game id and the deck have been loaded
	 */
	public boolean isDealLoaded()
	{
		return !fetching && (gid != null) && (deck != null);
	}
	
}
