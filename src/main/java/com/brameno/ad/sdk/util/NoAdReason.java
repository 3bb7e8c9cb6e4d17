package com.brameno.ad.sdk.util;

/**
 * Error codes of AdError; the name is sent as errorCode.
 */
public enum NoAdReason {
    NO_AD, AD_ERROR, AD_SERVER_ERROR, NETWORK_ERROR, INVALID_AD_RESPONSE, AD_ALREADY_EXISTS,
    ERROR_TIMEOUT, AD_LOADED_TIMEOUT_ERROR, VPAID_TEMPLATE_LOAD_ERROR, VPAID_TEMPLATE_TIMEOUT_ERROR
}
