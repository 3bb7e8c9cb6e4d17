package com.manage.managesdk.json;

/**
 * Thrown when an ad response can't be read; wraps the underlying cause (a JSONException).
 */
public class ParseException extends Exception {

    public ParseException(Throwable cause) {
        super(cause);
    }
}
