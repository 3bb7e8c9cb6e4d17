package com.manage.managesdk.model;

/**
 * Common type of the data handed to the SDK's ad activities; VideoAdActivityEntity holds a video
 * ad's.
 */
public class AdActivityEntity {
}
