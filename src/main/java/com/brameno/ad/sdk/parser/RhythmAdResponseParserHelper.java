/*
 * DOM helpers used while parsing an ad XML response: they read the text of named elements and turn
 * an "H:M:S" duration into milliseconds. An element with one child yields that child's value,
 * while one with several children yields its CDATA sections joined together. Failures are logged
 * and reported to the ad reachable from the server API, and never rethrown.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.util.RLog;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class RhythmAdResponseParserHelper {

	private RhythmAdServerAPI mRhythmAdServerAPI;

	public RhythmAdResponseParserHelper(RhythmAdServerAPI rhythmAdServerAPI) {
		mRhythmAdServerAPI = rhythmAdServerAPI;
	}

	/**
	 * Joins the trimmed content of CDATA children only, skipping text and other nodes. Example:
	 * newline, CDATA " abc ", newline gives "abc". A null element or no CDATA child gives "".
	 */
	protected static String getCharacterDataFromElement(Element e) {
		String textValue = "";

		if (e != null) {
			NodeList nl = e.getChildNodes();
			if (nl != null) {
				for (int i = 0; i < nl.getLength(); i++) { 
					Node n = nl.item(i); 
					if (n != null && n.getNodeType() == Node.CDATA_SECTION_NODE) {
						String cdataTextValue = n.getNodeValue();
						if (cdataTextValue != null)
							textValue += cdataTextValue.trim();
					}
				}
			}
		}

		return textValue;
	}

	/**
	 * Collects one trimmed value per matching descendant, in document order. An element with no
	 * children, or whose single child is an element, adds nothing. An exception on one element is
	 * reported and the loop goes on to the next.
	 */
	protected final ArrayList<String> getTextValues(Element ele, String tagName) {
		ArrayList<String> textVals = new ArrayList<String>();
		if (ele != null) {
			NodeList nl = ele.getElementsByTagName(tagName);
			if (nl != null && nl.getLength() > 0) {
				for (int i = 0; i < nl.getLength(); i++) {
					Element el = (Element) nl.item(i);
					if (el != null) {
						String textVal = null; 
						try {
							NodeList childNodes = el.getChildNodes();
							if (childNodes != null) {
								int childNodesLength = childNodes.getLength();
								// Whitespace around a CDATA section makes three children, so the
								// CDATA path is taken instead of reading whitespace.
								if (childNodesLength > 1) {
									textVal = getCharacterDataFromElement(el);
								} 
								else if(childNodesLength == 1) {
									Node child = el.getFirstChild();
									if(child != null) 
										textVal = child.getNodeValue(); 								
								}
							}

							if (textVal != null) {
								textVal = textVal.trim();
								textVals.add(textVal);
							}



						}
						catch(Exception e) { 
							RLog.e("2Exception while parsing", e.toString());
							if (mRhythmAdServerAPI != null && mRhythmAdServerAPI.rhythmAdParameters != null && mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
								BrameNoAd brameNoAd = mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd;
								brameNoAd.reportException(e);
							}

						}
					}
				}
			}
		}
		return textVals;
	}

	/**
	 * Reads only the first matching descendant; returns null when none exists or it has no
	 * children.
	 */
	protected final String getTextValue(Element ele, String tagName) {
		String textVal = null;
		if (ele != null) {
			NodeList nl = ele.getElementsByTagName(tagName);
			if (nl != null && nl.getLength() > 0) {
				Element el = (Element) nl.item(0);
				if (el != null) {
					try {
						NodeList childNodes = el.getChildNodes();
						if (childNodes != null) {
							int childNodesLength = childNodes.getLength();
							if (childNodesLength > 1) {
								textVal = getCharacterDataFromElement(el);
							} else if(childNodesLength == 1) {
								Node child = el.getFirstChild();
								if (child != null)
									textVal = child.getNodeValue();
							}

							if (textVal != null)
								textVal = textVal.trim();
						}

					} catch(Exception e) { 
						RLog.e("Exception while parsing"+tagName, e.toString());
						if (mRhythmAdServerAPI != null && mRhythmAdServerAPI.rhythmAdParameters != null && mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
							BrameNoAd brameNoAd = mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd;
							brameNoAd.reportException(e);
						}
					}
				}
			}
		}
		return textVal;
	}

	/**
	 * Returns milliseconds from up to three colon-separated fields read as hours, minutes and
	 * seconds. Example: "00:01:30" gives 90 seconds, so 90000. "00:01:30.500" fails on "30.500",
	 * is reported, and stops with 60 seconds, so 60000. A single field "90" is read as hours.
	 */
	protected final int convertDuration(String duration) {
		int time = 0;
		if(duration != null) {
			try {
				// The limit of 3 leaves any further colons in the last field, so "1:2:3:4" fails
				// on "3:4" and keeps only hours and minutes.
				String[] dur = duration.split(":", 3);
				int len = dur.length;
				for(int i=0; len>0 && i<len; i++) {
					try {
						int t = Integer.parseInt(dur[i]);
						if(i == 0)
							time += t*60*60;
						else if(i == 1)
							time += t*60;
						else if(i == 2)
							time += t;
					}
					catch(NumberFormatException nfe) { 
						if (mRhythmAdServerAPI != null && mRhythmAdServerAPI.rhythmAdParameters != null && mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
							BrameNoAd brameNoAd = mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd;
							brameNoAd.reportException(nfe, "dur["+i+"] = " + dur[i]);
						}
						// Fields parsed before the bad one stay counted; later ones are ignored.
						break;
					}
				}
			}
			catch(Exception e) {
				if (mRhythmAdServerAPI != null && mRhythmAdServerAPI.rhythmAdParameters != null && mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
					BrameNoAd brameNoAd = mRhythmAdServerAPI.rhythmAdParameters.mBrameNoAd;
					brameNoAd.reportException(e);
				}
				// Any other failure returns 0 rather than the partial sum.
				return 0;
			}
		}
		// Seconds to milliseconds; a null duration returns 0.
		time = time * 1000;
		return time;
	}
}
