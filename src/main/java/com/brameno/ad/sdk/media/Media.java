package com.brameno.ad.sdk.media;

/**
 * A creative of the ad response. duration is in milliseconds.
 */
public class Media {
    public String filePath;
    public String fileName;
    public int duration;

    public Media(String filePath, String fileName, int duration) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.duration = duration;
    }
}
