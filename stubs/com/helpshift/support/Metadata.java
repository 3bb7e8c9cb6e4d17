package com.helpshift.support;

import java.util.Map;

/**
 * Stand-in for Helpshift's Metadata, an outside SDK not served by any registry: the custom data
 * and tags attached to a support session.
 */
public class Metadata {
    public Metadata(Map<String, Object> data, String[] tags) {
    }
}
