/*
 * Parses an XML ad response in VAST form into a VideoAdSession and passes it to the ad server
 * API's listener, or reports through dataNotLoaded why no ad loaded. parse$3c0dd73c reads the
 * text, optionally validates it through a BrameNoAd, builds a DOM and hands it to parseRootAdTag,
 * which handles the first Ad element as InLine or Wrapper. Impression, Error, tracking and click
 * URLs go into per-event maps keyed by the current wrapper depth. A Wrapper raises that depth and
 * asks the API to load its VASTAdTagURI with this parser until the configured wrapper limit is
 * passed. setVideoSession then packs every map into an AdMedia, adds it to the session and fires
 * videoSessionLoaded; the URL maps and counters are never reset in this class, so later parses on
 * the same instance add to them.
 */
package com.brameno.ad.sdk.parser;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.media.AdMedia;
import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.remote.RhythmAdServerInterface;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * RhythmAdResponseParser parses the InLine and Wrapper Ad
 */
public final class RhythmAdResponseParser implements RhythmAdServerInterface {

    /**
     * Prefix for error log lines written from the exception handlers in parse.
     */
    private final String LOG_MESSAGE_CLASS = "RhythmAdResponseParser";

    // Represents a sessionAd
    private VideoAdSession videoSession = new VideoAdSession();

    /**
     * Supplies text extraction and duration conversion for the DOM nodes; built in the constructor
     * from the same API object.
     */
    private RhythmAdResponseParserHelper rhythmAdResponseParserHelper = null;

    /** The ad tag name. */
    private final String TAG_AD = "Ad";

    /** The wrapper tag name. */
    private final String TAG_WRAPPER = "Wrapper";

    /** The vast ad tag uri. */
    private final String VAST_AD_TAG_URI_NODE = "VASTAdTagURI";

    /** The creatives tag name. */
    private final String TAG_CREATIVES = "Creatives";

    /** The creative tag name. */
    private final String TAG_CREATIVE = "Creative";

    /** The linear tag. */
    private final String TAG_LINEAR = "Linear";

    /** The tracking events tag. */
    private final String TAG_TRACKING_EVENTS = "TrackingEvents";

    /** The tracking tag. */
    private final String TAG_TRACKING = "Tracking";

    /** The inline tag. */
    private final String TAG_INLINE = "InLine";

    /** The video clicks tag. */
    private final String TAG_VIDEO_CLICKS = "VideoClicks";

    /** The duration tag name. */
    private final String TAG_DURATION = "Duration";

    /** The click-through tag name. */
    private final String TAG_CLICK_THRU = "ClickThrough";

    /** The custom click tag name. */
    private final String TAG_CUSTOM_CLICK = "CustomClick";

    /** The id attribute name. */
    private final String TAG_ATTR_ID = "id";

    /** The event attribute name. */
    private final String TAG_ATTR_EVENT = "event";

    /** Represents if the response was NoAd. */
    private boolean noAd = false;

    private HashMap<String, HashMap<String, String>> adDetails = new HashMap<String, HashMap<String, String>>();

    /**
     * Impression id values, compared ignoring case, that set isRhythm in parseImpressionNode.
     */
    private final String RHYTHM = "Rhythm";
    private final String RHYTHM_NEWMEDIA = "Rhythm NewMedia";

    /**
     * Number of Wrapper responses handled so far; it is the key under which setTrackingUrl files
     * every URL, so the first response's URLs sit under "0", the next under "1", and so on.
     */
    private int depth = 0;
    /**
     * Wrapper limit copied from the request parameters at construction; once xmlWrapper exceeds
     * it, a Wrapper is turned into a session instead of being followed.
     */
    private int wrapperDepth = 0;
    /**
     * Counts Wrapper responses like depth; this count is the one compared with wrapperDepth to
     * decide whether to follow the next VASTAdTagURI.
     */
    private int xmlWrapper = 0;
    private AdMedia adMedia;
    private boolean isRhythm = false;
    private String mediaFileUrl;
    private String adTitle;
    private int duration;

    /**
     * Impression URLs by depth, filled through assignToList and exposed under the "Impression" key
     * of the tracking table.
     */
    private HashMap<String, List<String>> rhythmAckUrl = new HashMap<String, List<String>>();
    /**
     * Error URLs by depth, with the error code macro already substituted by parseErrorTag.
     */
    private HashMap<String, List<String>> errorAckUrls = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> rhyhtmCompletionUrl = new HashMap<String, List<String>>();
    private String impressionId;
    private RhythmAdServerAPI rhythmAdServerAPI;
    /**
     * Event name to per-depth URL map; filled in setVideoSession and handed to the AdMedia as its
     * tracking table.
     */
    private HashMap<String, HashMap<String, List<String>>> alltrackingUrls = new HashMap<String, HashMap<String, List<String>>>();
    /**
     * VASTAdTagURI of the latest Wrapper, with spaces turned into %20; reportAdResponse prefers it
     * over the mediation URL as adRequestUrl.
     */
    private String vastAdTagURI;

    /**
     * One map per tracking event, each mapping a depth string to the URLs found at that depth;
     * assignToList picks the map by the Tracking element's event attribute.
     */
    private HashMap<String, List<String>> creativeViewTrackingUrls = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> startTrackingUrls = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> pauseTrackingUrls = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> resumeTrackingUrls = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> firstQuartileTrackingUrls = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> midpointTrackingUrls = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> thirdQuartileTrackingUrls = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> completeTrackingUrls = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> closeTrackingUrls = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> skipTrackingUrls = new HashMap<String, List<String>>();
    /**
     * Click maps filled by getVideoClicks from the ClickThrough, ClickTracking and CustomClick
     * texts, keyed by depth like the tracking maps.
     */
    private HashMap<String, List<String>> clickThroughUrls = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> clickTrackingUrls = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> customClickUrls = new HashMap<String, List<String>>();

    /**
     * Click type to per-depth URL map, handed to the AdMedia in setVideoSession.
     */
    private HashMap<String, HashMap<String, List<String>>> allvideoClicks = new HashMap<String, HashMap<String, List<String>>>();

    /**
     * The API object must be non-null with non-null rhythmAdParameters, since its wrapperLevels is
     * read here; a null one throws NullPointerException during construction.
     */
    public RhythmAdResponseParser(RhythmAdServerAPI rhythmAdServerAPI) {
        rhythmAdResponseParserHelper = new RhythmAdResponseParserHelper(rhythmAdServerAPI);

        wrapperDepth = rhythmAdServerAPI.rhythmAdParameters.wrapperLevels;

        this.rhythmAdServerAPI = rhythmAdServerAPI;
    }

    /**
     * Reads one ad response, validates it and parses its first Ad. A null stream returns with no
     * callback at all. Every other failure reports through dataNotLoaded. Empty or unusable input
     * also fires an InvalidAdResponse tracking event, except an empty response seen while a
     * BrameNoAd is present, which reports NO_AD only.
     */
    public final void parse$3c0dd73c(InputStream in, String url) {

        // A null stream ends the call silently: no dataNotLoaded and no tracking event.
        if (in == null) {
            return;
        }

        // Reads the whole stream into a String before any checks, so validation and DOM parsing
        // both work on the full text.
        String response = Util.convertStreamToString(in);

        // Trims only non-empty text; an empty result falls through to the empty checks below.
        if (!Util.isNull(response)) {
            response = response.trim();
        }

        // The BrameNoAd is optional. Without it, validation and exception reporting are skipped
        // and the raw trimmed response is parsed.
        BrameNoAd mBrameNoAd = null;
        if (this.rhythmAdServerAPI != null && this.rhythmAdServerAPI.rhythmAdParameters != null
                && this.rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
            mBrameNoAd = this.rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd;
        }

        // The empty check here reports NO_AD, whereas the same empty text without a BrameNoAd is
        // reported further down as INVALID_AD_RESPONSE.
        if (mBrameNoAd != null) {
            if (Util.isNull(response)) {
                if (this.rhythmAdServerAPI != null)
                    this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.NO_AD, new String[] {
                            "Reason", "Empty response", "URL", url, "Function", "parse"
                    });
                noAd = true;
                return;
            }

            // The validated text replaces the response for every later step, including the XML
            // parse and the tracking events.
            String validatedResponse = mBrameNoAd.validateServerIO("adresponse", response);

            // An empty result from validation counts as invalid: it fires InvalidAdResponse with
            // the unvalidated text and stops.
            if (Util.isNull(validatedResponse)) {
                reportAdResponse("InvalidAdResponse", response);
                if (this.rhythmAdServerAPI != null)
                    this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE, new String[] {
                            "Reason", "validateServerIO returned an empty string", "URL", url, "Function", "parse"
                    });
                noAd = true;
                return;
            }
            response = validatedResponse;
        }

        try {
            // Catches an empty response when no BrameNoAd ran the checks above. It re-checks
            // after trimming because the validated response is not trimmed again.
            if (Util.isNull(response) || Util.isNull(response.trim())) {
                String defReponse = "";
                reportAdResponse("InvalidAdResponse", defReponse);
                if (this.rhythmAdServerAPI != null)
                    this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE, new String[] {
                            "Reason", "response was empty", "URL", url, "Function", "parse"
                    });
                noAd = true;
                return;
            }

            // A fresh factory and builder per call, so no parser state carries over between
            // responses.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Keep external entities and DTDs out of the ad response
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException e) {
                // The parser does not support these features
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Parsing from a StringReader works on the already decoded text, so the stream's byte
            // encoding plays no part here.
            Document doc = db.parse(new InputSource(new StringReader(response)));
            // normalize merges adjacent text nodes so later single-child text reads in
            // getTrackingEvents see one node per text run.
            if (doc != null && doc.getDocumentElement() != null) {
                doc.getDocumentElement().normalize();
            } else {
                reportAdResponse("InvalidAdResponse", response);
                if (this.rhythmAdServerAPI != null)
                    this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE, new String[] {
                            "Reason", "db.parse returned null", "URL", url, "Function", "parse"
                    });
                return;
            }

            RLog.d("============ parseRootAdTag ===================");
            // Hands over the parsed document; parseRootAdTag does all further reporting, so
            // nothing here runs after it on success.
            parseRootAdTag(doc, response, url);
        } catch (ParserConfigurationException e) {
            if (mBrameNoAd != null) {
                mBrameNoAd.reportException$77d15a4f(e);
            }
            reportAdResponse("InvalidAdResponse", response);
            RLog.e(LOG_MESSAGE_CLASS + " ParserConfigurationException  " + e);
            if (this.rhythmAdServerAPI != null)
                this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE, new String[] {
                        "Function", "parse", "Reason", "Exception", "Exception", e.getClass()
                                .getName(), "ExceptionMessage", e.getMessage(), "URL", url
                });
        } catch (SAXException e) {
            reportAdResponse("InvalidAdResponse", response);
            if (this.rhythmAdServerAPI != null)
                this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE, new String[] {
                        "Function", "parse", "Reason", "Exception", "Exception", e.getClass()
                                .getName(), "ExceptionMessage", e.getMessage(), "URL", url
                });
            RLog.e(LOG_MESSAGE_CLASS + " SAXException  " + e);
        } catch (IOException e) {
            if (this.rhythmAdServerAPI != null)
                this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.AD_SERVER_ERROR, new String[] {
                        "Function", "parse", "Reason", "Exception", "Exception", e.getClass()
                                .getName(), "ExceptionMessage", e.getMessage(), "URL", url
                });
            RLog.e(LOG_MESSAGE_CLASS + "IOException " + e);
            reportAdResponse("InvalidAdResponse", response);
            if (mBrameNoAd != null) {
                mBrameNoAd.reportException$77d15a4f(e);
            }
        } catch (Exception e) {

            if (this.rhythmAdServerAPI != null)
                this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.AD_SERVER_ERROR, new String[] {
                        "Function", "parse", "Reason", "Exception", "Exception", e.getClass()
                                .getName(), "ExceptionMessage", e.getMessage(), "URL", url
                });

            RLog.e(LOG_MESSAGE_CLASS + "Exception " + e);
            reportAdResponse("InvalidAdResponse", response);
            if (mBrameNoAd != null) {
                mBrameNoAd.reportException$77d15a4f(e);
            }
        }

    }

    /**
     * Handles the first Ad element of a parsed response: InLine builds the session, Wrapper
     * collects URLs and follows or stops, anything else reports an error. With no Ad element at
     * all it tells an empty root (NO_AD) from other content (invalid).
     */
    private void parseRootAdTag(Document doc, String response, String url) {
        Element adNode = null;
        NodeList adNodeList = null;

        // Extract the first AdTag
        BrameNoAd mBrameNoAd = null;
        if (this.rhythmAdServerAPI != null && this.rhythmAdServerAPI.rhythmAdParameters != null
                && this.rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
            mBrameNoAd = this.rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd;
        }

        try {

            // getElementsByTagName searches the whole document in document order, so an Ad nested
            // anywhere counts and only the first one found is used; any others are ignored.
            adNodeList = doc.getElementsByTagName(TAG_AD);
        } catch (Exception e) {
            if (mBrameNoAd != null) {
                mBrameNoAd.reportException$77d15a4f(e);
            }
            reportAdResponse("InvalidAdResponse", response);
            if (this.rhythmAdServerAPI != null)
                this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE, new String[] {
                        "Reason", "Exception", "Exception", e.getClass().getName(),
                        "ExceptionMessage", e.getMessage(), "URL", url, "Function",
                        "parseRootAdTag"
                });
            return;
        }

        // noAd is recomputed for each response and later copied into the session by
        // setVideoSession.
        if (adNodeList != null && adNodeList.getLength() > 0) {
            noAd = false;
            RLog.d("============ noAd ===================" + noAd);
            adNode = (Element) adNodeList.item(0);
        } else {
            noAd = true;
            RLog.d("============ noAd ===================" + noAd);

        }

        if (!noAd) {
            if (adNode != null) {
                try {
                    NodeList wrapperNl = adNode.getElementsByTagName(TAG_WRAPPER);
                    NodeList linearNl = adNode.getElementsByTagName(TAG_INLINE);
                    // InLine is checked first, so an Ad holding both an InLine and a Wrapper
                    // descendant is treated as InLine.
                    if (linearNl.getLength() > 0) {
                        isWrapperLevel = false;
                        Element inlineElement = getElement(adNode, TAG_INLINE);
                        if (inlineElement != null) {
                            // we need a element of the tag Creative --start
                            Element creativeNode = inlineElement;
                            // Impression and Error URLs are collected whether or not a Creative
                            // follows, under the current depth key.
                            parseImpressionNode(inlineElement);
                            parseErrorTag(inlineElement);

                            if (creativeNode != null) {

                                // Only the first Creatives, its first Creative and that Creative's
                                // first Linear are read; other creatives are ignored.
                                NodeList creativesNl = creativeNode.getElementsByTagName(TAG_CREATIVES);
                                if (creativesNl != null && creativesNl.getLength() > 0) {
                                    Element creativesNlElement = (Element) creativesNl.item(0);
                                    NodeList creativeNl = creativesNlElement.getElementsByTagName(TAG_CREATIVE);
                                    if (creativeNl != null && creativeNl.getLength() > 0) {
                                        Element eachCreative = (Element) creativeNl.item(0);
                                        if (eachCreative != null) {

                                            NodeList linearNodes = eachCreative.getElementsByTagName(TAG_LINEAR);
                                            if (linearNodes != null && linearNodes.getLength() > 0) {
                                                Element linearNode;

                                                linearNode = (Element) linearNodes.item(0);

                                                String durationString = rhythmAdResponseParserHelper.getTextValue(linearNode, TAG_DURATION);
                                                // Duration is reset first, so an InLine without a
                                                // Duration text leaves 0 rather than a value from an
                                                // earlier response.
                                                duration = 0;
                                                if (!Util.isNull(durationString)) {
                                                    duration = rhythmAdResponseParserHelper.convertDuration(durationString);
                                                }

                                                // Both lookups start from the whole InLine element,
                                                // so they take the first TrackingEvents and
                                                // VideoClicks elements under InLine in document
                                                // order, not necessarily those of the Linear just
                                                // read. They run only when that first Creative has a
                                                // Linear.
                                                getTrackingEvents(inlineElement, TAG_TRACKING, TAG_ATTR_EVENT);

                                                getVideoClicks(inlineElement, TAG_VIDEO_CLICKS);
                                            }
                                        }
                                    }
                                }
                            }
                            // we need a element of the tag Creative --end

                            reportAdResponse("AdResponse", response);

                            RLog.d("=================isWrapperLevel ===" + isWrapperLevel);
                            if (!isWrapperLevel) {

                                // Builds and delivers the session here, so an InLine ends the
                                // wrapper chain.
                                setVideoSession(response);
                            }

                        }
                    } else if (wrapperNl.getLength() > 0) {
                        isWrapperLevel = true;
                        if (wrapperNl != null) {
                            // Counted before the limit check below, so with wrapperLevels 2 the
                            // first and second Wrapper responses are followed (counts 1 and 2) and
                            // the third (count 3) becomes the session.
                            xmlWrapper++;
                            Element wrapNode = getElement(adNode, TAG_WRAPPER);
                            if (wrapNode != null) {
                                parseImpressionNode(wrapNode);
                                parseErrorTag(wrapNode);
                                // The wrapper's clicks and tracking URLs are stored under the
                                // depth key before depth is raised, so they stay apart from the
                                // URLs of the next response.
                                getVideoClicks(wrapNode, TAG_VIDEO_CLICKS);
                                getTrackingEvents(wrapNode, TAG_TRACKING, TAG_ATTR_EVENT);
                                reportAdResponse("VastWrapper", response);
                                // Stored before reportAdResponse runs again, so later events from
                                // this parser send this URI as adRequestUrl.
                                vastAdTagURI = rhythmAdResponseParserHelper.getTextValue(wrapNode, VAST_AD_TAG_URI_NODE);
                                if (!Util.isNull(vastAdTagURI)) {
                                    // Only spaces are escaped; other characters in the URI are
                                    // left as they are.
                                    vastAdTagURI = vastAdTagURI.replace(" ", "%20");
                                }
                                // Raising depth after collection means the next response loaded
                                // for this chain files its URLs under the next key, for example
                                // "1" after a first wrapper at "0".
                                depth++;

                                RLog.d("=============================depth=" + depth);
                                RLog.d("=============================WrapperDepth=" + wrapperDepth);

                                // Exceeding the limit here is only logged; the decision below uses
                                // xmlWrapper.
                                if (depth > wrapperDepth) {
                                    RLog.d("Marking Invalid due to depth issue WrapperDepth=");
                                }

                                // With wrapperLevels 0 the first Wrapper already gives xmlWrapper
                                // 1 > 0, so a session is built from the wrapper's URLs alone with
                                // no media duration read.
                                if (!isWrapperLevel || xmlWrapper > wrapperDepth) {
                                    RLog.d(" ==================XMl response length=================" + response.length());
                                    setVideoSession(response);
                                } else {
                                    // Passes this parser as the callback interface; the URL maps
                                    // and counters gathered so far remain in this instance.
                                    if (this.rhythmAdServerAPI != null)
                                        this.rhythmAdServerAPI.directLoadUrl(vastAdTagURI, this);
                                }
                            }
                        }
                    } else {
                        // An Ad with neither InLine nor Wrapper is an invalid response, and no
                        // session is built.
                        reportAdResponse("InvalidAdResponse", response);
                        if (this.rhythmAdServerAPI != null)
                            this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE, new String[] {
                                    "Reason", "No InLine or Wrapper nodes", "URL", url, "Function",
                                    "parseRootAdTag"
                            });
                    }
                } catch (Exception e) {
                    if (mBrameNoAd != null) {
                        mBrameNoAd.reportException$77d15a4f(e);
                    }
                    // The InvalidAdResponse event fires only when the document has children or
                    // when that check itself throws; dataNotLoaded below runs in every case.
                    try {
                        if (doc.hasChildNodes()) {
                            reportAdResponse("InvalidAdResponse", response);
                        }
                    } catch (Exception e1) {
                        if (mBrameNoAd != null) {
                            mBrameNoAd.reportException$77d15a4f(e1);
                        }
                        reportAdResponse("InvalidAdResponse", response);
                    }
                    if (this.rhythmAdServerAPI != null)
                        this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE, new String[] {
                                "Reason", "Exception", "Exception", e.getClass().getName(),
                                "ExceptionMessage", e.getMessage(), "URL", url, "Function",
                                "parseRootAdTag"
                        });

                }
            }
        } else {
            boolean isInvalidResponseParsed = false;
            try {
                // Whitespace text counts as a child node, so a root written as an empty element
                // such as <VAST/> reaches NO_AD, while one holding any content, even a line break
                // between tags, is reported as invalid. An empty document is invalid too.
                if (!doc.hasChildNodes() || doc.getFirstChild().hasChildNodes()) {
                    isInvalidResponseParsed = true;
                    reportAdResponse("InvalidAdResponse", response);
                    if (this.rhythmAdServerAPI != null)
                        this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE, new String[] {
                                "Reason", "doc or firstChild have no child nodes", "URL", url,
                                "Function", "parseRootAdTag"
                        });
                }
            } catch (Exception e) {
                isInvalidResponseParsed = true;
                if (mBrameNoAd != null) {
                    mBrameNoAd.reportException$77d15a4f(e);
                }
                reportAdResponse("InvalidAdResponse", response);
                if (this.rhythmAdServerAPI != null)
                    this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE, new String[] {
                            "Reason", "Exception", "Exception", e.getClass().getName(),
                            "ExceptionMessage", e.getMessage(), "URL", url, "Function",
                            "parseRootAdTag"
                    });
            }
            // NO_AD is reported only when the response was well formed but carried no Ad.
            if (!isInvalidResponseParsed) {
                if (this.rhythmAdServerAPI != null)
                    this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.NO_AD, new String[] {
                            "Reason", "NO_AD", "URL", url, "Function", "parseRootAdTag"
                    });
            }
        }
    }

    /**
     * Stores the response text in the session as JSON with one array key, for example the text abc
     * gives {"xmlResponseArray":["abc"]}; each call replaces the earlier value.
     */
    private void setVastXmlString(String xmlResponse) {
        try {
            JSONArray xmlArray = new JSONArray();
            JSONObject xmlObjects = new JSONObject();
            xmlArray.put(xmlResponse);
            xmlObjects.put("xmlResponseArray", xmlArray);
            videoSession.vastMediaFileJsonString = xmlObjects.toString();

            RLog.d(" ============= xmlResponseArray length============ " + xmlArray.length());
            RLog.d(" ============= xmlResponse to string============ " + videoSession.vastMediaFileJsonString);
        } catch (JSONException e) {
            reportAdResponse("InvalidAdResponse", xmlResponse);
            if (this.rhythmAdServerAPI != null)
                this.rhythmAdServerAPI.dataNotLoaded(NoAdReason.INVALID_AD_RESPONSE, new String[] {
                        "Reason", "Exception", "Exception", e.getClass().getName(),
                        "ExceptionMessage", e.getMessage(), "Function", "setVastXmlString",
                        "InvalidAdResponse", xmlResponse
                });
            BrameNoAd mBrameNoAd = null;
            if (this.rhythmAdServerAPI != null && this.rhythmAdServerAPI.rhythmAdParameters != null
                    && this.rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
                mBrameNoAd = this.rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd;
            }
            if (mBrameNoAd != null) {
                mBrameNoAd.reportException$77d15a4f(e);
            }
        }

    }

    /**
     * Reads the first element named videoClick under element, searched at any depth, and files its
     * ClickThrough, ClickTracking and CustomClick texts under the current depth key.
     */
    private void getVideoClicks(final Element element, String videoClick) {
        if (element != null) {
            NodeList creativesNl = element.getElementsByTagName(videoClick);
            if (creativesNl != null && creativesNl.getLength() > 0) {
                Element creativesNlElement = (Element) creativesNl.item(0);
                if (creativesNlElement != null) {

                    String clickTrackTag = "ClickTracking";

                    String clickThruValue = rhythmAdResponseParserHelper.getTextValue(
                            creativesNlElement, TAG_CLICK_THRU);
                    // Blank or missing texts are skipped, so no empty URL entries are stored.
                    if (clickThruValue != null && !clickThruValue.trim().equals("")) {
                        setTrackingUrl(clickThroughUrls, clickThruValue);
                    }
                    String clickTrackingValue = rhythmAdResponseParserHelper.getTextValue(creativesNlElement, clickTrackTag);
                    if (clickTrackingValue != null && !clickTrackingValue.trim().equals("")) {
                        setTrackingUrl(clickTrackingUrls, clickTrackingValue);
                    }
                    String customClickValue = rhythmAdResponseParserHelper.getTextValue(
                            creativesNlElement, TAG_CUSTOM_CLICK);
                    if (customClickValue != null && !customClickValue.trim().equals("")) {
                        setTrackingUrl(customClickUrls, customClickValue);
                    }

                }
            }
        }
    }

    /**
     * Does nothing when the API object is null; otherwise builds one AdMedia from the collected
     * state, appends it to the session and notifies the API's listener.
     */
    private void setVideoSession(String response) {
        if (rhythmAdServerAPI != null) {

            // prepare a videoMedia
            adMedia = new AdMedia(mediaFileUrl, adTitle, duration);
            RLog.d("==============================VideoSession Admedia => " + adMedia);
            if (adMedia != null) {
                // Every event key points at the parser's own map objects, not copies, so the
                // AdMedia sees the per-depth lists from every response handled so far.
                alltrackingUrls.put("start", startTrackingUrls);
                alltrackingUrls.put("pause", pauseTrackingUrls);
                alltrackingUrls.put("resume", resumeTrackingUrls);
                alltrackingUrls.put("firstQuartile", firstQuartileTrackingUrls);
                alltrackingUrls.put("midpoint", midpointTrackingUrls);
                alltrackingUrls.put("thirdQuartile", thirdQuartileTrackingUrls);
                alltrackingUrls.put("complete", completeTrackingUrls);
                alltrackingUrls.put("creativeView", creativeViewTrackingUrls);
                alltrackingUrls.put("close", closeTrackingUrls);
                alltrackingUrls.put("skip", skipTrackingUrls);

                alltrackingUrls.put("Impression", rhythmAckUrl);
                alltrackingUrls.put(AdMedia.RHYTHM_COMPLETION, rhyhtmCompletionUrl);
                // The same clickTrackingUrls map sits in both the tracking table and the click
                // table.
                alltrackingUrls.put("ClickTracking", clickTrackingUrls);
                alltrackingUrls.put("Error", errorAckUrls);
                RLog.d(">>>>>>>>>>>> all trackingUrl=" + alltrackingUrls.toString());
                adMedia.alltrackingUrlTable = alltrackingUrls;

                allvideoClicks.put(AdMedia.VIDEO_CLICK_THROUGH, clickThroughUrls);
                allvideoClicks.put("ClickTracking", clickTrackingUrls);
                allvideoClicks.put(AdMedia.VIDEO_CUSTOM_CLICK, customClickUrls);

                adMedia.allVideoClicksTable = allvideoClicks;
                adMedia.adDetails = adDetails;

                // add the media to the session and extend the session duration
                videoSession.mediaList.add(adMedia);
                videoSession.duration = adMedia.duration + videoSession.duration;
            }

            // Copies the current noAd flag, which parseRootAdTag cleared when it found an Ad.
            videoSession.noAd = noAd;
            RLog.d("==============================VideoSessionSummary => ");
            RLog.d("markedNoAd:" + noAd);
            RLog.d("NoAd=:" + videoSession.noAd);
            RLog.d("isDirect:" + videoSession.directRequest);

            RLog.d("==============================VideoSessionSummary => ");

            // Stored before the callback so the listener receives the session with the XML already
            // attached.
            setVastXmlString(response);

            VideoAdSession videoSession = this.videoSession;
            // The session is delivered only when the API has a listener; without one the built
            // session is kept but not sent.
            if (rhythmAdServerAPI.rhythmAdServerInterface != null)
                rhythmAdServerAPI.rhythmAdServerInterface.videoSessionLoaded(videoSession);
        }

    }

    /**
     * Reads every Impression text under the element into the Impression map and sets isRhythm from
     * the id attribute of the first Impression only.
     */
    private void parseImpressionNode(Element inlineElement) {
        if (inlineElement != null) {

            ArrayList<String> nodeValues = rhythmAdResponseParserHelper.getTextValues(inlineElement, "Impression");
            // Reset on each call, so a missing or empty id leaves isRhythm false for this
            // response.
            isRhythm = false;
            NodeList creativesNl = inlineElement.getElementsByTagName("Impression");
            if (creativesNl != null && creativesNl.getLength() > 0) {
                Element creativesNlElement = (Element) creativesNl.item(0);
                if (creativesNlElement != null) {
                    // getAttribute gives an empty string when the attribute is absent, which the
                    // length check treats as no id.
                    impressionId = creativesNlElement.getAttribute(TAG_ATTR_ID);
                    if (impressionId != null && impressionId.length() > 0) {

                        // Matching ignores case, so "RHYTHM" and "rhythm newmedia" both set
                        // isRhythm.
                        if (impressionId.equalsIgnoreCase(RHYTHM)
                                || impressionId.equalsIgnoreCase(RHYTHM_NEWMEDIA)) {
                            isRhythm = true;
                        } else {
                            isRhythm = false;
                        }
                    }
                }
            }
            if (nodeValues.size() > 0) {
                for (String creativeValue : nodeValues) {
                    if (!Util.isNull(creativeValue)) {
                        RLog.d("=============================ImpressionsURL" + creativeValue);
                        // The Impression key is matched ignoring case in assignToList and filed
                        // under the current depth.
                        assignToList("Impression", creativeValue);
                    }
                }
            }

        }
    }

    /**
     * Collects every Error text under the element into the Error map after filling in the error
     * code macro.
     */
    private void parseErrorTag(Element inlineElement) {
        if (inlineElement != null) {

            ArrayList<String> nodeValues = rhythmAdResponseParserHelper.getTextValues(inlineElement, "Error");
            if (nodeValues.size() > 0) {
                for (String creativeValue : nodeValues) {
                    if (!Util.isNull(creativeValue)) {
                        RLog.d("=============================errorUrls" + nodeValues);
                        // Every occurrence of the macro is replaced with the literal 900, for
                        // example e?code=[ERRORCODE] becomes e?code=900.
                        creativeValue = creativeValue.replace("[ERRORCODE]", "900");
                        assignToList("Error", creativeValue);
                    }
                }
            }

        }
    }

    /**
     * Reads the first TrackingEvents element under creativeElement and files each child element
     * named tracking under the event named by its event attribute.
     */
    private void getTrackingEvents(Element creativeElement, String tracking, String event) {
        if (creativeElement != null) {
            NodeList trackingNode = creativeElement.getElementsByTagName(TAG_TRACKING_EVENTS);
            if (trackingNode != null && trackingNode.getLength() > 0) {

                Element trackingElement = (Element) trackingNode.item(0);
                if (trackingElement != null) {
                    NodeList trackingNl = trackingElement.getElementsByTagName(tracking);
                    if (trackingNl != null && trackingNl.getLength() > 0) {
                        for (int x = 0; x < trackingNl.getLength(); x++) {
                            Element el = (Element) trackingNl.item(x);

                            if (el != null) {
                                String creativeValue = null;
                                Node node = null;
                                NodeList childNodes = el.getChildNodes();
                                if (childNodes != null) {
                                    int len = childNodes.getLength();
                                    // A Tracking element with no child nodes has no URL and is
                                    // skipped.
                                    if (len > 0) {

                                        // Several child nodes, such as whitespace around a CDATA
                                        // section, go to the helper to pull out the character
                                        // data; a single child is read directly as its node value.
                                        if (len > 1) {
                                            creativeValue = RhythmAdResponseParserHelper.getCharacterDataFromElement(el);
                                        } else {
                                            node = el.getFirstChild();
                                            if (node != null) {
                                                creativeValue = node.getNodeValue();
                                            }
                                        }

                                        // A missing attribute yields an empty string, which
                                        // matches no key in assignToList, so such a URL is
                                        // dropped.
                                        String complete = el.getAttribute(event);

                                        if (complete != null) {
                                            // Event names outside the list in assignToList, or in
                                            // another letter case, are dropped as well.
                                            assignToList(complete, creativeValue);
                                        }
                                    }
                                }

                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Fires a tracking event named responseType with the URL-encoded response and the request url.
     * It does nothing without a BrameNoAd. If encoding fails, the raw response is sent.
     */
    private void reportAdResponse(String responseType, String response) {

        BrameNoAd mBrameNoAd = null;
        if (rhythmAdServerAPI != null && rhythmAdServerAPI.rhythmAdParameters != null
                && rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd != null) {
            mBrameNoAd = rhythmAdServerAPI.rhythmAdParameters.mBrameNoAd;
        }

        if (mBrameNoAd != null) {

            String responseSent = response;

            try {
                responseSent = URLEncoder.encode(response, "UTF-8");
            } catch (Exception e) {
                mBrameNoAd.reportException$77d15a4f(e);
            }

            try {

                HashMap<String, String> requestParameters = new HashMap<String, String>();

                // Builds the query-like payload, for example type AdResponse and response <VAST>
                // give event=AdResponse&AdResponse=%3CVAST%3E, followed by &adRequestUrl= and the
                // encoded URL.
                String vpaidEventParametersString = "event=" + responseType + "&" + responseType
                        + "=" + responseSent;

                try {
                    // The latest wrapper URI wins; without one the mediation URL is used, or an
                    // empty value when that is missing too.
                    if (vastAdTagURI != null) {
                        String encodedUrl = URLEncoder.encode(vastAdTagURI, "UTF-8");
                        vpaidEventParametersString = vpaidEventParametersString
                                + "&adRequestUrl=" + encodedUrl;
                    } else if (rhythmAdServerAPI != null) {
                        String adRequestUrl = "";
                        if (rhythmAdServerAPI.adMediation != null
                                && rhythmAdServerAPI.adMediation.url != null) {
                            adRequestUrl = rhythmAdServerAPI.adMediation.url;
                        }

                        String encodedUrl = URLEncoder.encode(adRequestUrl, "UTF-8");
                        vpaidEventParametersString = vpaidEventParametersString
                                + "&adRequestUrl=" + encodedUrl;
                    }
                } catch (Exception ex) {

                }

                requestParameters.put("vpaidEventParameters", vpaidEventParametersString);

                // Sends the payload under the single key vpaidEventParameters, with the response
                // type as the event name.
                mBrameNoAd.fireTracking(responseType, requestParameters);

            } catch (Exception e) {
                mBrameNoAd.reportException$77d15a4f(e);
            }
        }

    }

    /**
     * Adds the url to the list stored under the current wrapper depth, creating the list if needed.
     * 
     * @param trackingListUrls the map of url lists keyed by depth.
     * @param url the url to add.
     */
    private void setTrackingUrl(HashMap<String, List<String>> trackingListUrls, String url) {

        // Duplicate URLs are kept: adding the same URL twice at depth 1 gives the list under "1"
        // two entries.
        if (trackingListUrls != null && url != null) {
            Integer intDepth = depth;
            String csDepth = intDepth.toString();
            if (trackingListUrls != null && !trackingListUrls.containsKey(csDepth)) {
                trackingListUrls.put(String.valueOf(depth), new ArrayList<String>());
            }

            List<String> listUrl = trackingListUrls.get(String.valueOf(depth));

            if (listUrl != null) {
                // URLs are stored trimmed, so surrounding whitespace from the XML text is dropped.
                listUrl.add(url.trim());
            }
        }
    }

    /**
     * Returns the first descendant named tagName at any depth in document order, or null when the
     * parent is null or has none.
     */
    private Element getElement(Element parentElement, String tagName) {

        Element element = null;
        NodeList elementList = null;

        if (parentElement != null) {
            elementList = parentElement.getElementsByTagName(tagName);
            if (elementList != null && elementList.getLength() > 0) {
                element = (Element) elementList.item(0);
            }
        }
        return element;
    }

    /**
     * Routes a URL to the tracking map named by key; null keys and empty URLs are ignored.
     */
    private void assignToList(String key, String url) {
        RLog.d(">>>>>>>>>>>>key=" + key);
        RLog.d(">>>>>>>>>>>>url=" + url);
        RLog.d(">>>>>>>>>>>>depth=" + depth);
        if (key != null && !Util.isNull(url)) {

            // Only the Impression key ignores case; all other keys must match exactly.
            if (key.equalsIgnoreCase("Impression")) {
                setTrackingUrl(rhythmAckUrl, url);

            } else if (key.equals("Error")) {
                setTrackingUrl(errorAckUrls, url);
            } else if (key.equals("start")) {
                setTrackingUrl(startTrackingUrls, url);

            } else if (key.equals("pause")) {
                setTrackingUrl(pauseTrackingUrls, url);

            } else if (key.equals("resume")) {
                setTrackingUrl(resumeTrackingUrls, url);

            } else if (key.equals("firstQuartile")) {
                setTrackingUrl(firstQuartileTrackingUrls, url);

            } else if (key.equals("midpoint")) {
                setTrackingUrl(midpointTrackingUrls, url);

            } else if (key.equals("thirdQuartile")) {
                setTrackingUrl(thirdQuartileTrackingUrls, url);

            } else if (key.equals("complete")) {
                setTrackingUrl(completeTrackingUrls, url);

            } else if (key.equals("creativeView")) {
                setTrackingUrl(creativeViewTrackingUrls, url);

            } else if (key.equals("close")) {
                setTrackingUrl(closeTrackingUrls, url);

            } else if (key.equals("skip")) {
                setTrackingUrl(skipTrackingUrls, url);

            }

        }
    }

    /**
     * Set by parseRootAdTag for each response: false for InLine, true for Wrapper.
     */
    private boolean isWrapperLevel;

    /**
     * These callbacks have empty bodies, so any call made on this parser through the interface has
     * no effect.
     */
    @Override
    public final void videoSessionLoaded(VideoAdSession session) {
    }

    @Override
    public final void logMessage(String message) {
    }

    @Override
    public final void dataNotLoaded(NoAdReason noAdReason, String[] extraInfo) {
    }

}
