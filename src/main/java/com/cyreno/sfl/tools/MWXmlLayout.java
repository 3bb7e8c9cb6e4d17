/*
 * Reads a layered design description from an XML resource and turns it into layout frames for
 * Android views. Only mockup layer sets whose names match the current device type are kept, each
 * stored as a flat node list for portrait or landscape, where every node holds its frame as
 * fractions of its parent's frame. updateScreenDimensions picks the orientation and, when that
 * orientation's size changes, recomputes pixel frames: the root is fitted to the screen with
 * optional aspect correction and centered, then each child is derived from its parent in list
 * order. The public accessors find nodes by name in the current orientation's list and apply
 * layout params, drawables and text styling to views. Pixel frames are only computed inside
 * updateScreenDimensions, so nodes parsed after the last size change keep zero sizes until the
 * size changes again.
 */
package com.cyreno.sfl.tools;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.Shared;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MWXmlLayout {

	/**
	 * OFF keeps the screen size as the root frame; SCALE_UP and SCALE_DOWN choose whether the root
	 * grows or shrinks along one axis to reach the device type's desired aspect.
	 */
	public enum AspectScale {OFF, SCALE_DOWN, SCALE_UP}

	/**
	 * Text style read from a textattributes element; rawTextSize is the parsed size in source-file
	 * units, while textSize is the pixel size derived in updateAbsoluteDimensions, and the shadow
	 * values stay raw until setTextAttributes converts them.
	 */
	public class FancyTextAttributes {
		private float rawTextSize;
		public float textSize;
        public int textAlignment;
        public int textColor;
        public boolean boldText = false;
        public boolean hasDropShadow = false;
        public int dropShadowColor;
        public float dropShadowOpacity;

        public float dropShadowRadius;
        public float dropShadowOffset;
        public float dropShadowAngle;
	}

	/**
	 * One layer of the design; parentIndex points into the same orientation list (-1 for the
	 * root), the percent fields are fractions of the parent's frame, and the int fields are pixels
	 * filled in by updateTreeNodesFrameData.
	 */
	private class FancyTreeNode {
		
		public String name;
		public int parentIndex;
		
		public int width, height, originX, originY;
		public float widthPercent, heightPercent, originXPercent, originYPercent;
		
		public boolean rootNode = false;
		/**
		 * Root size in source-file pixels, used as the denominator of the height scaling; only the
		 * node at index 0 has these read.
		 */
		public int rootFileWidth = 1, rootFileHeight = 1;
		
		public boolean hasTextAttributes = false;
		FancyTextAttributes textAttributes;
		
		public FancyTreeNode() { }
		
		/**
		 * frameData is ordered originX, originY, width, height, exactly as parseFrameData builds
		 * it.
		 */
		public void setupTreeNode(String name, int parentIndex, float[] frameData) {
			this.name = name;
			this.parentIndex = parentIndex;
			originXPercent = frameData[0];
			originYPercent = frameData[1];
			widthPercent = frameData[2];
			heightPercent = frameData[3];
		}
		
		public void clearAbsoluteDimensions() {
			originX = 0;
			originY = 0;
			width = 0;
			height = 0;
		}
		
		/**
		 * Example: parent at originX 0 with width 1080, originXPercent 0.25 and widthPercent 0.5
		 * give originX 270 and width 540. The parent must already be updated, which holds because
		 * a parent is always added to the list before its children.
		 */
		public void updateAbsoluteDimensions(FancyTreeNode parent) {
			originX = parent.originX + Math.round(parent.width * originXPercent);
			originY = parent.originY + Math.round(parent.height * originYPercent);
			width = Math.round(parent.width * widthPercent);
			height = Math.round(parent.height * heightPercent);
			
			if (hasTextAttributes) {
				// Uses the outer rootHeightScaling, which is set from the root before children are
				// visited; raw 24 with scaling 0.5 gives 24 × 0.5 × 1.1 = 13.2 px.
				textAttributes.textSize = textAttributes.rawTextSize * rootHeightScaling * FONT_ADJUSTMENT_SCALE;
			}
		}
		
	}
	/**
	 * Index 0 of each tree is the root once a mockup of that orientation has been parsed; the
	 * matching map counts name uses so repeated layer names can be told apart.
	 */
	private ArrayList<FancyTreeNode> portraitTree = new ArrayList<FancyTreeNode>();
	private HashMap<String, Integer> portraitDuplicates = new HashMap<String, Integer>();
	/**
	 * Orientation of the mockup being parsed; it routes addTreeNode and checkForDuplicateNames to
	 * the portrait or landscape collections.
	 */
	private boolean parsingPortrait;
	private ArrayList<FancyTreeNode> landscapeTree = new ArrayList<FancyTreeNode>();
	private HashMap<String, Integer> landscapeDuplicates = new HashMap<String, Integer>();
	/**
	 * Orientation of the screen as last reported, used by every accessor to pick which tree to
	 * search.
	 */
	private boolean isPortrait;
	/**
	 * Last size seen for each orientation, kept separately so switching orientation does not count
	 * as a change for the other one.
	 */
	private int portraitWidth, portraitHeight;
	private int landscapeWidth, landscapeHeight;
	
	/**
	 * Root pixel height divided by root source height, set by updateTreeNodesFrameData and shared
	 * by all text size updates.
	 */
	private float rootHeightScaling;
	 
	private static final String TAG = "MWXmlLayout";
	private static final float DROP_SHADOW_RADIUS_SCALE = 0.80f;
	private static final float FONT_ADJUSTMENT_SCALE = 1.1f;
	
	/**
	 * Root frame fractions are multiplied by these to get the root's source-file size; a height
	 * fraction of 0.5 gives 2048.
	 */
	private static final int PHOTOSHOP_FILE_WIDTH = 4096;
	private static final int PHOTOSHOP_FILE_HEIGHT = 4096;
	
    private XmlPullParser parser;

    private static final String TAG_DOC = "doc";
    private static final String TAG_LAYERSET = "layerset";
    private static final String TAG_LAYER = "layer";
    private static final String TAG_NAME = "name";
    private static final String TAG_TEXT_ATTRIBUTES = "textattributes";    
    
	private static final String LAYOUT_XML_FRAME = "frame";
  	private static final String LAYOUT_XML_ORIGIN_X = "originX";
	private static final String LAYOUT_XML_ORIGIN_Y = "originY";
	private static final String LAYOUT_XML_WIDTH = "width";
	private static final String LAYOUT_XML_HEIGHT = "height";
    
    private static final String TEXT_ATTR_FONT = "font";
    private static final String TEXT_ATTR_FONT_SIZE = "fontsize";
    private static final String TEXT_ATTR_COLOR = "color";
    private static final String TEXT_ATTR_JUSTIFICATION = "justification";
    private static final String TEXT_ATTR_SHADOW = "dropshadow";
    
    private static final String TEXT_ATTR_COLOR_RED = "red";
    private static final String TEXT_ATTR_COLOR_GREEN = "green";
    private static final String TEXT_ATTR_COLOR_BLUE = "blue";
    
    private static final String TEXT_ATTR_OPACITY = "opacity";
    private static final String TEXT_ATTR_RADIUS = "radius";
    private static final String TEXT_ATTR_OFFSET = "offset";
    private static final String TEXT_ATTR_ANGLE = "angle";
    
    /**
     * Substrings matched inside layer set names by checkForMockupLayerSet and isCorrectDeviceType.
     */
    private static final String TAG_MOCK_UP = "Mockup_#";
    private static final String LAYOUT_PHONE_TAG = "Pho";
    private static final String LAYOUT_PHONE_4S_TAG = "4s";
    private static final String LAYOUT_TABLET_TAG = "Tab";
    
  	/**
  	 * A null namespace lets every require call match regardless of namespace.
  	 */
  	private String namespace = null;

	public MWXmlLayout() { }
	
	public void updateScreenDimensions(int newWidth, int newHeight) {
		// Height greater than width means portrait, so a square screen counts as landscape.
		isPortrait = newHeight > newWidth;		
		
    	boolean screenChanged = false;
    	if (isPortrait) {
    		if (newWidth != portraitWidth || newHeight != portraitHeight) {
    			portraitWidth = newWidth;
    			portraitHeight = newHeight;
    			screenChanged = true;
    		}
    	} else {
    		if (newWidth != landscapeWidth || newHeight != landscapeHeight) {
    			landscapeWidth = newWidth;
    			landscapeHeight = newHeight;
    			screenChanged = true;
    		}
    	}
    	
    	// Each tree keeps its computed frames, so returning to an orientation at the same size
    	// reuses them without recomputing.
    	if (screenChanged) {
    		updateTreeNodesFrameData();
    	}
	}
	
	////////////////////////////////////////////////////////////////////////
    // Parsing XML
	////////////////////////////////////////////////////////////////////////	
	
	public boolean readXMLLayout(int xmlID) {
		// Any Throwable, including format and state errors from parsing, is logged and turned into
		// false; nodes added before the failure stay in the trees, and the resource parser is
		// closed in every case.
		boolean success = true;
		XmlResourceParser resourceParser = null;
		try {
			resourceParser = SFLApp.getContext().getResources().getXml(xmlID);
			parser = resourceParser;
			parseDocument();
		} catch (Throwable tr) {
			Log.e(TAG, "readXMLLayout : ", tr);			
			success = false;
		} finally {
			if (resourceParser != null) {
				resourceParser.close();
			}
		}
		return success;
	}

    private void parseDocument() throws XmlPullParserException, IOException {
        // Scans forward to the doc start tag, then nextTag moves onto its first child element.
        while (parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equals(TAG_DOC)) {
        	parser.next();
        }
        
        parser.nextTag();
        
        // Loops over doc's children until doc's end tag; each handler must leave the parser on the
        // next sibling's start tag or on that end tag.
        while (parser.getEventType() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(TAG_LAYERSET)) {
        		checkForMockupLayerSet();
        	} else {
        		skip(false, true);
        	}
        }
    }
    
    // if skipToNextTag is false, we don't agree that we 'own' this depth level 
    // and so we don't skip to the next tag
    private void skip(boolean skipFirstTag, boolean skipToNextTag) throws XmlPullParserException, IOException {
        // The parser must sit on a start tag, otherwise IllegalStateException ends parsing.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting depth until the enclosing element closes. With skipFirstTag the parser is
        // on a child of the element to drop, so starting at 2 consumes that child and its parent's
        // end tag too.
        int depth = 1;
                
        if (skipFirstTag) {
        	depth++;
        }        
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
               
        }
        
        if (skipToNextTag) {
        	parser.nextTag();
        }
    }
    
    private void checkForMockupLayerSet() throws XmlPullParserException, IOException {
		// Moves from the layerset start tag to its name element.
		parser.nextTag();

        String layerName = parseSingleLineText(TAG_NAME).trim();
    
        if (layerName.contains(TAG_MOCK_UP) && isCorrectDeviceType(layerName)) {
        	parseMockupLayerSet(layerName);
        } else {	

        	// skip this layer, it doesn't match the Pho, 4s, or Tab rules
        	skip(true, true);
        	
        }
    }
    
    private boolean isCorrectDeviceType(String mockName) {
    	boolean correctDeviceType = true;
    	
		// Order matters: Tab is checked first, then 4s before Pho, so a name holding both 4s and
		// Pho is judged by the 4s rule.
		if (mockName.contains(LAYOUT_TABLET_TAG)) {
			
			correctDeviceType = SFLFancyPants.isDeviceTablet();
			
		} else if (mockName.contains(LAYOUT_PHONE_4S_TAG)) {
			
			correctDeviceType = (SFLFancyPants.getDeviceType() == SFLFancyPants.DeviceType.PHONE_WIDE);
			
		} else if (mockName.contains(LAYOUT_PHONE_TAG)) {
			
			correctDeviceType = (SFLFancyPants.getDeviceType() == SFLFancyPants.DeviceType.PHONE);
			
		} else {
			
			// not a recognized layerset Mockup type, return false to skip it
			correctDeviceType = false;
		}
		
		return correctDeviceType;
	}

	private void parseMockupLayerSet(String mockName) throws XmlPullParserException, IOException {
    	// Orientation comes only from the name; a name with neither marker throws, which aborts
    	// readXMLLayout.
    	if (mockName.contains("_P_") || mockName.contains("_P.")) {
    		parsingPortrait = true;
    	} else if (mockName.contains("_L_") || mockName.contains("_L.")) {
    		parsingPortrait = false;
    	} else {
    		throw new XmlPullParserException("Mockup name failed parsing : " + mockName);
    	}
    	
    	float[] framePercentData = parseFrameData();
    	FancyTreeNode rootNode = new FancyTreeNode();
    	rootNode.setupTreeNode(mockName, -1, framePercentData);
    	rootNode.rootNode = true;
    	// Example: a width fraction of 0.25 gives a root source width of round(4096 × 0.25) =
    	// 1024.
    	rootNode.rootFileWidth = Math.round((float)(PHOTOSHOP_FILE_WIDTH) * framePercentData[2]);
    	rootNode.rootFileHeight = Math.round((float)(PHOTOSHOP_FILE_HEIGHT) * framePercentData[3]);
    	addTreeNode(rootNode);
    	
		// Top-level layers are attached to index 0, where the root sits.
		parseRemainingLayerDepths(0);
    }
    
    // This recursively parses the remaining levels of the layer tree
    private void parseRemainingLayerDepths(int parentNodeIndex) throws XmlPullParserException, IOException {
		// Handles siblings until the parent's end tag, then steps past it so the caller sees the
		// next sibling; recursion depth follows layerset nesting.
		while (parser.getEventType() != XmlPullParser.END_TAG) {
			if (parser.getName().equals(TAG_LAYERSET)) {
				parseLayerSet(parentNodeIndex);
			} else if (parser.getName().equals(TAG_LAYER)) {
				parseLayerData(parentNodeIndex);
			} else {
				skip(false, true);
			}				
		}
		parser.nextTag();
    }
    
    private void parseLayerSet(int parentNodeIndex) throws XmlPullParserException, IOException {
		// A layerset is itself a node, and its index becomes the parent for its nested layers.
		int currentParentIndex = parseLayerData(parentNodeIndex);			
		parseRemainingLayerDepths(currentParentIndex);
    }
	
    private int parseLayerData(int parentNodeIndex) throws XmlPullParserException, IOException {
		// Starts on a layer or layerset start tag and consumes name, frame and optional
		// textattributes; a layer's end tag is consumed here, while a layerset is left on its
		// first child for parseRemainingLayerDepths.
		parser.nextTag();
        
        String layerName = parseSingleLineText(TAG_NAME).trim();
        
        // Names are lowercased before deduplication, so Title and title count as the same name.
        layerName = layerName.toLowerCase();
        layerName = checkForDuplicateNames(layerName);

        float[] framePercentData = parseFrameData();
        
    	FancyTreeNode node = new FancyTreeNode();
    	node.setupTreeNode(layerName, parentNodeIndex, framePercentData);
    	
    	int currentParentIndex = addTreeNode(node);
    	
    	checkForTextAttributes(node);
	
        if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(TAG_LAYER)) {
       		parser.nextTag();
       	}	
        
		return currentParentIndex;
    }
	
	/**
	 * Expects an element holding only text: next lands on the text, nextTag moves to the end tag,
	 * and the final nextTag leaves the parser on the following tag.
	 */
	private String parseSingleLineText(String tag) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, tag);
		parser.next();
		String text = parser.getText();
		parser.nextTag();
	    parser.require(XmlPullParser.END_TAG, namespace, tag);
	    parser.nextTag();
	    return text;        
	}
    
    /**
     * The four children must appear in this order because each parseSingleLineText requires its
     * exact tag; the values are fractions of the parent frame.
     */
    private float[] parseFrameData() throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, LAYOUT_XML_FRAME);        
        parser.nextTag();
        
		float originX = Float.parseFloat(parseSingleLineText(LAYOUT_XML_ORIGIN_X));
		float originY = Float.parseFloat(parseSingleLineText(LAYOUT_XML_ORIGIN_Y));
		float width = Float.parseFloat(parseSingleLineText(LAYOUT_XML_WIDTH));
		float height = Float.parseFloat(parseSingleLineText(LAYOUT_XML_HEIGHT));
		
	    parser.require(XmlPullParser.END_TAG, namespace, LAYOUT_XML_FRAME);
	    parser.nextTag();	
	    
	    return new float[]{originX, originY, width, height};
    }

    private int parseColor() throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, TEXT_ATTR_COLOR);        
        parser.nextTag();
        
		// Channels may be written as floats and are rounded, so 127.6 becomes 128; Color.rgb
		// yields an opaque color.
		int redValue = Math.round(Float.parseFloat(parseSingleLineText(TEXT_ATTR_COLOR_RED)));
		int greenValue = Math.round(Float.parseFloat(parseSingleLineText(TEXT_ATTR_COLOR_GREEN)));
		int blueValue = Math.round(Float.parseFloat(parseSingleLineText(TEXT_ATTR_COLOR_BLUE)));
		
	    parser.require(XmlPullParser.END_TAG, namespace, TEXT_ATTR_COLOR);
	    parser.nextTag();	
	    
	    return Color.rgb(redValue, greenValue, blueValue);
    }
    
    private void checkForTextAttributes(FancyTreeNode node) throws XmlPullParserException, IOException {
    	// Optional element; without it the node keeps hasTextAttributes false and the parser is
    	// not moved.
    	if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(TAG_TEXT_ATTRIBUTES)) {
    		parser.nextTag();
    		
    		node.hasTextAttributes = true;
    		node.textAttributes = new FancyTextAttributes();
    	    
    		String fontLabel = parseSingleLineText(TEXT_ATTR_FONT);
    		// Strips a pt suffix, so "18pt" parses as 18.0.
    		String textSize = parseSingleLineText(TEXT_ATTR_FONT_SIZE).replace("pt", "").trim();
    		node.textAttributes.rawTextSize = Float.parseFloat(textSize);
			
    		node.textAttributes.textColor = parseColor();
    		
    		String justificationLabel = parseSingleLineText(TEXT_ATTR_JUSTIFICATION);
    		// Matches by substring, so labels other than ones containing LEFT or RIGHT all fall
    		// through to centering.
    		if (justificationLabel.contains("LEFT")) {
    			node.textAttributes.textAlignment = Gravity.START;
    		} else if (justificationLabel.contains("RIGHT")) {
    			node.textAttributes.textAlignment = Gravity.END;
    		} else {
    			// LEFT, RIGHT, CENTER are only possibilities we understand
    			//  so treat anything else as CENTER
    			node.textAttributes.textAlignment = Gravity.CENTER_HORIZONTAL;
    		}
    		
    		// Bold is detected anywhere in the font label, in any letter case.
    		if (fontLabel.toLowerCase().contains("bold")) {
    			node.textAttributes.boldText = true;
    		}
    		
    		
    		// Optional; when present its children must come as color, opacity, radius, offset,
    		// angle.
    		if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(TEXT_ATTR_SHADOW)) {
         		node.textAttributes.hasDropShadow = true;
         		parser.nextTag();    			
    			
        		node.textAttributes.dropShadowColor = parseColor();    			
        		node.textAttributes.dropShadowOpacity = Float.parseFloat(parseSingleLineText(TEXT_ATTR_OPACITY)); 
        		
        		node.textAttributes.dropShadowRadius = Float.parseFloat(parseSingleLineText(TEXT_ATTR_RADIUS));
        		node.textAttributes.dropShadowOffset = Float.parseFloat(parseSingleLineText(TEXT_ATTR_OFFSET));        		
        		node.textAttributes.dropShadowAngle = Float.parseFloat(parseSingleLineText(TEXT_ATTR_ANGLE));
				
        		parser.require(XmlPullParser.END_TAG, namespace, TEXT_ATTR_SHADOW);
        	    parser.nextTag();                
    		}
    		
	        parser.require(XmlPullParser.END_TAG, namespace, TAG_TEXT_ATTRIBUTES);
	        parser.nextTag();    		
    	}
    }

    
    private String checkForDuplicateNames(String name) {
    	HashMap<String, Integer> list;
    	if (parsingPortrait) {
    		list = portraitDuplicates;
    	} else {
    		list = landscapeDuplicates;
    	}
    	
    	// First use keeps the name, later uses get their count appended: button, button2, button3,
    	// so each repeat can be looked up by name.
    	if (!list.containsKey(name)) {
    		// no duplicates yet, add entry count of 1, no name change
    		list.put(name, 1);
    	} else {
    		// name already exists, need to update count, append the count index to the returned name
    		Integer count = list.get(name);
    		count += 1;
    		list.put(name, count);
    		name += count.toString();
    	}
    	
    	return name;
    }
    
    private int addTreeNode(FancyTreeNode node) {
    	int nodeIndex;
    	// The returned index is the node's position in its list and is used as parentIndex by
    	// children, so parents always precede children.
    	if (parsingPortrait) {
    		portraitTree.add(node);
    		nodeIndex = portraitTree.size() - 1;
    	} else {
    		landscapeTree.add(node);
    		nodeIndex = landscapeTree.size() - 1;
    	}
    	
    	return nodeIndex;
    }
    
    ////////////////////////////////////////////////////////////////////////
    // Fancy Accessors
    ////////////////////////////////////////////////////////////////////////    
    
    public String getRootName() {
    	// Returns the current orientation's root name, or an empty string if that orientation was
    	// never parsed.
    	if (isPortrait && portraitTree.size() > 0) {
    		return portraitTree.get(0).name;
    	} else if (!isPortrait && landscapeTree.size() > 0) {
    		return landscapeTree.get(0).name;
    	}
    	return "";
    }
    
    public AbsoluteLayout.LayoutParams getAbsoluteLayoutParams(String nodeName) {
    	FancyTreeNode node = getTreeNodeByName(nodeName, isPortrait);
    	// A missing node yields zero-size params at the origin; getTreeNodeByName has already
    	// logged the miss.
    	if (node != null) {
    		return new AbsoluteLayout.LayoutParams(node.width, node.height, node.originX, node.originY);
    	}
    	
    	return new AbsoluteLayout.LayoutParams(0, 0, 0, 0);
    }
    
    public void setViewParams(View view, String nodeName) {
    	view.setLayoutParams(getAbsoluteLayoutParams(nodeName));
    }
    
    public void setViewParams(View view, String nodeName, boolean useAsBackgroundImage) {
    	setViewParams(view, nodeName, useAsBackgroundImage, false);
    }
    
    public void setViewParams(View view, String nodeName, boolean useAsBackgroundImage, boolean noNinePatch) {
    	setViewParams(view, nodeName);
    	if (useAsBackgroundImage) {
    		if (noNinePatch) {
    			// The drawable is looked up under the same node name and the current orientation;
    			// the other branch also passes the view.
    			view.setBackgroundDrawable(SFLFancyPants.getDrawable(nodeName, isPortrait));
    		} else {
    			view.setBackgroundDrawable(SFLFancyPants.getDrawable(nodeName, isPortrait, view));
    		}
    	}
    }
    
    public void setImageViewParams(ImageView view, String nodeName) {
    	setImageViewParams(view, nodeName, false);	
    }
    
    public void setImageViewParams(ImageView view, String nodeName, boolean noNinePatch) {
    	setViewParams(view, nodeName);
    	if (noNinePatch) {
    		view.setImageDrawable(SFLFancyPants.getDrawable(nodeName, isPortrait));	
    	} else {
    		view.setImageDrawable(SFLFancyPants.getDrawable(nodeName, isPortrait, view));
    	}
    }

    public void setTextViewParams(TextView textView, String nodeName) {
    	setTextViewParams(textView, nodeName, false);
    }
    
    public void setTextViewParams(TextView textView, String nodeName, boolean updateTextToFit) {
    	setViewParams(textView, nodeName);
    	// Height becomes WRAP_CONTENT so the text sets its own height, while the frame width is
    	// kept.
    	textView.getLayoutParams().height = AbsoluteLayout.LayoutParams.WRAP_CONTENT;
    	setTextAttributes(textView, nodeName);

    	if (updateTextToFit) {
	    	// Targets 97% of the frame width, so a 500 px frame gives 485 px, passed with the
	    	// current text size to Shared.shrinkTextToFit.
	    	float desiredWidth = textView.getLayoutParams().width * 0.97f;
	    	
	    	Shared.shrinkTextToFit(0, textView.getTextSize(), desiredWidth, new TextView[]{textView});
    	}
    }
    
    public FancyTextAttributes getTextAttributes(String nodeName) {
    	FancyTreeNode node = getTreeNodeByName(nodeName, isPortrait);
		// Null when the node is missing or has no text attributes.
		return node != null ? node.textAttributes : null;
    }
    
    public void setTextAttributes(TextView textView, String nodeName) {
    	FancyTreeNode node = getTreeNodeByName(nodeName, isPortrait);
    	
    	if (node != null && node.textAttributes != null) {
    		
	    	// textSize is already in pixels, hence the pixel unit.
	    	textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, node.textAttributes.textSize);
	    	textView.setTextColor(node.textAttributes.textColor);
	    	textView.setGravity(node.textAttributes.textAlignment | Gravity.CENTER_VERTICAL);
	    	textView.setIncludeFontPadding(false);
	    	
	    	if (node.textAttributes.boldText) {
	    		// Bold is only ever set here, never cleared, so a reused view keeps an earlier
	    		// bold typeface.
	    		textView.setTypeface(Typeface.DEFAULT_BOLD);
	    	}
	    	
	    	if (node.textAttributes.hasDropShadow) {
	    	
	    		// Opacity is a percentage mapped to 0 to 255: 50 gives round(127.5) = 128.
	    		int dropShadowColor = Shared.getColorWithAlpha(node.textAttributes.dropShadowColor, 
	    				Math.round(node.textAttributes.dropShadowOpacity * 255.0f / 100.0f)) ;
	    		
	    		ArrayList<FancyTreeNode> tree = isPortrait ? portraitTree : landscapeTree;
	    		// Computed from this tree's own root so it matches the orientation in use, even if
	    		// rootHeightScaling was last set for the other orientation.
	    		float treeHeightScaling = (float)(tree.get(0).height) / tree.get(0).rootFileHeight;
	    		float dropShadowRadius = node.textAttributes.dropShadowRadius * treeHeightScaling * DROP_SHADOW_RADIUS_SCALE;
	    		float shadowOffset = node.textAttributes.dropShadowOffset * treeHeightScaling;
	    		float shadowAngle = (float) Math.toRadians(node.textAttributes.dropShadowAngle + 180.0f);
	    		
	    		// this angle indicates where the light source is, but in Photoshop they've inverted it for their little light
	    		// on the shadow UI so we have to take the angle from it to render away from the light source
	    		float offsetX = (float) Math.cos(shadowAngle) * shadowOffset;
	    		// Example: angle 90 becomes 270 degrees, so cos is 0 and sin is -1, giving offsetX
	    		// 0 and offsetY +offset, a shadow straight down since screen y grows downward.
	    		float offsetY = - (float) Math.sin(shadowAngle) * shadowOffset;
	    		
	    		textView.setShadowLayer(dropShadowRadius, offsetX, offsetY, dropShadowColor);
	    	}
    	}
    }	
	
    /**
     * Defaults per device class and orientation; only tablet portrait scales up.
     */
    private AspectScale aspectScalePhonePortrait = AspectScale.SCALE_DOWN;
    private AspectScale aspectScalePhoneLandscape = AspectScale.SCALE_DOWN;
    private AspectScale aspectScaleTabletPortrait = AspectScale.SCALE_UP;
    private AspectScale aspectScaleTabletLandscape = AspectScale.SCALE_DOWN;
    
	public void turnAllAspectScalingOff() {
		setAspectScaleUpFlags(AspectScale.OFF, AspectScale.OFF, AspectScale.OFF, AspectScale.OFF);
	}
	
    public void setAspectScaleUpFlags(AspectScale aspectScalePhonePortrait, AspectScale aspectScalePhoneLandscape, AspectScale aspectScaleTabletPortrait, AspectScale aspectScaleTabletLandscape) {
    	this.aspectScalePhonePortrait = aspectScalePhonePortrait;
    	this.aspectScalePhoneLandscape = aspectScalePhoneLandscape;
    	this.aspectScaleTabletPortrait = aspectScaleTabletPortrait;
    	this.aspectScaleTabletLandscape = aspectScaleTabletLandscape;
	}
   
    private AspectScale getAspectScale(boolean isPortrait) {
    	AspectScale aspectScale;
		// The device class decides which pair of flags applies, then orientation picks one of
		// them.
		if (SFLFancyPants.isDeviceTablet()) {
    		
			if (isPortrait) {
				aspectScale = aspectScaleTabletPortrait;
			} else {
				aspectScale = aspectScaleTabletLandscape;
			}
			
    	} else {

			if (isPortrait) {
				aspectScale = aspectScalePhonePortrait;
			} else {
				aspectScale = aspectScalePhoneLandscape;
			}
			
    	}    	
		return aspectScale;
    }

	private void updateTreeNodesFrameData() {
    	// use the current screen dimensions to update all the absolute frame dimensions
    	// of the tree nodes
    	ArrayList<FancyTreeNode> tree;
    	int potentialNewWidth, potentialNewHeight;
    	if (isPortrait) {
    		tree = portraitTree;
    		potentialNewWidth = portraitWidth;
    		potentialNewHeight = portraitHeight;
    	} else {
    		tree = landscapeTree;
    		potentialNewWidth = landscapeWidth;
    		potentialNewHeight = landscapeHeight;
    	}	    
    	
    	// newWidth and newHeight become the root size; the original values are kept to center the
    	// root afterwards.
    	int newWidth = potentialNewWidth;
    	int newHeight = potentialNewHeight;
		
    	int originalWidth = newWidth;
	   	int originalHeight = newHeight;
		AspectScale aspectScale = getAspectScale(isPortrait);
	    
	    if (aspectScale != AspectScale.OFF) {
	    
		    float apectRatio;
		    
		    // The ratio is always long side over short side, so it is comparable with the desired
		    // aspect in both orientations.
		    if (isPortrait) {
		    	apectRatio = (float)(potentialNewHeight) / potentialNewWidth;
		    } else {
		    	apectRatio = (float)(potentialNewWidth) / potentialNewHeight;
		    }
		    
		    float desiredAspect = SFLFancyPants.getDeviceType().getDesiredAspect();
		    
		    float desiredAdjustmentFactor;
		    boolean scaleWidth;
		    boolean scaleUp = aspectScale == AspectScale.SCALE_UP;
		    
		    // Both branches change one axis so the long-to-short ratio equals the desired one.
		    // Example, portrait 1080 × 2400 (ratio 2.222) with a desired 2.0: SCALE_DOWN scales
		    // height by 0.9 to 2160, SCALE_UP scales width by 1.111 to 1200.
		    if (apectRatio < desiredAspect) {
		    	
		    	if (isPortrait) {
			    	scaleWidth = !scaleUp;
			    } else {
			    	scaleWidth = scaleUp;
			    }
		    	if (scaleUp) {
			    	desiredAdjustmentFactor = desiredAspect / apectRatio;
		    	} else {
			    	desiredAdjustmentFactor = apectRatio / desiredAspect;		    		
		    	}
		    } else {
		    	
		    	if (isPortrait) {
			    	scaleWidth = scaleUp;
			    } else {
			    	scaleWidth = !scaleUp;
			    }
		    	if (scaleUp) {
			    	desiredAdjustmentFactor = apectRatio / desiredAspect;
		    	} else {
			    	desiredAdjustmentFactor = desiredAspect / apectRatio;		    		
		    	}		    	
		    }
		    
		    if (scaleWidth) {
		    	newWidth = Math.round((float)newWidth * desiredAdjustmentFactor);
		    } else {
		    	newHeight = Math.round((float)newHeight * desiredAdjustmentFactor);
		    }
	    }
    
    	if (tree.size() > 0) {
			tree.get(0).width = newWidth;
			tree.get(0).height = newHeight;
			// Centers the root: height 2160 on a 2400 screen gives originY 120, while width 1200
			// on 1080 gives originX -60, spilling evenly past both edges.
			tree.get(0).originX = (originalWidth - newWidth) / 2;
			tree.get(0).originY = (originalHeight - newHeight ) / 2;
		
			rootHeightScaling = (float)(newHeight) / tree.get(0).rootFileHeight;
    	}
    	
    	// Index order guarantees each parent is updated before its children read it.
    	for (int i = 1; i < tree.size(); i++) {
    		FancyTreeNode node = tree.get(i);
    		FancyTreeNode parent = tree.get(node.parentIndex);
    		
    		node.updateAbsoluteDimensions(parent);
    	}
    }
    
    private FancyTreeNode getTreeNodeByName(String nodeName, boolean isPortrait) {
    	FancyTreeNode node = null;
    	// The name is lowercased and compared ignoring case, so lookups match both lowercased
    	// layer names and the root's original name; the first match wins and a miss is logged.
    	nodeName = nodeName.toLowerCase();
    	
    	ArrayList<FancyTreeNode> tree;
    	if (isPortrait) {
    		tree = portraitTree;
    	} else {
    		tree = landscapeTree;
    	}
    	
    	for (int i = 0; i < tree.size(); i++) {
    		if (tree.get(i).name.equalsIgnoreCase(nodeName)) {
    			node = tree.get(i);
    			break;
    		}
    	}
    	if (node == null) {
    		Log.e(TAG, "Tree node not found: " + nodeName + ", portrait = " + isPortrait);
    	}
    	return node;
    }
}
