/*
 * Mutable holder that adds video-specific settings to AdActivityEntity: orientation, source and
 * tracking URLs, duration, playback flags, end-card markup and VAST data. It only stores what
 * callers set and does no checks or conversion.
 */
package com.manage.managesdk.model;

public class VideoAdActivityEntity extends AdActivityEntity {
	
	private String orientation;
	private String videoSrcUrl;
	/**
	 * URL kept apart from trackUrlString; nothing here joins or parses either one.
	 */
	private String trackEndUrl;
	private int videoDuration;
	/**
	 * Tracking URLs held as a single string. This class does not parse or check it.
	 */
	private String trackUrlString;
	/**
	 * The four flags start as false and stay so until their setters run.
	 */
	private boolean isVideoLatencyCheckOkay;
	private boolean isNotSkippable;
	private boolean isDeferClick;
	private boolean isCacheRequired;
    private String endCardHtml;
	private String vastHtml;
	/**
	 * Kept as a string, so an empty value and a number are both possible. The class does not
	 * convert it to a delay.
	 */
	private String vastCloseDelay;
	public String getOrientation() {
		return orientation;
	}
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
	public String getTrackEndUrl() {
		return trackEndUrl;
	}
	public void setTrackEndUrl(String trackEndUrl) {
		this.trackEndUrl = trackEndUrl;
	}
	public String getVideoSrcUrl() {
		return videoSrcUrl;
	}
	public void setVideoSrcUrl(String videoSrcUrl) {
		this.videoSrcUrl = videoSrcUrl;
	}
	public int getVideoDuration() {
		return videoDuration;
	}
	public void setVideoDuration(int videoDuration) {
		this.videoDuration = videoDuration;
	}
	
	public boolean isVideoLatencyCheckOkay() {
		return isVideoLatencyCheckOkay;
	}
	public void setVideoLatencyCheckOkay(boolean isVideoLatencyCheckOkay) {
		this.isVideoLatencyCheckOkay = isVideoLatencyCheckOkay;
	}
	public boolean isNotSkippable() {
		return isNotSkippable;
	}
	public void setNotSkippable(boolean isNotSkippable) {
		this.isNotSkippable = isNotSkippable;
	}
	public boolean isDeferClick() {
		return isDeferClick;
	}
	public void setDeferClick(boolean isDeferClick) {
		this.isDeferClick = isDeferClick;
	}
	public String getTrackUrlString() {
		return trackUrlString;
	}
	public void setTrackUrlString(String trackUrlString) {
		this.trackUrlString = trackUrlString;
	}
	public boolean isCacheRequired() {
		return isCacheRequired;
	}

	public void setCacheRequired(boolean isCacheRequired) {
		this.isCacheRequired = isCacheRequired;
	}

    public String getEndCardHtml() {
        return endCardHtml;
    }

    public void setEndCardHtml(String endCardHtml) {
        this.endCardHtml = endCardHtml;
    }

	public String getVastHtml() {
		return vastHtml;
	}

	public void setVastHtml(String vastHtml) {
		this.vastHtml = vastHtml;
	}

    public String getVastCloseDelay() {
        return vastCloseDelay;
    }

    public void setVastCloseDelay(String vastCloseDelay) {
        this.vastCloseDelay = vastCloseDelay;
    }
}
