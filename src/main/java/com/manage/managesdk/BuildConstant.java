package com.manage.managesdk;

/**
 * Build settings of the SDK. sIsDebugBuild turns on the SDK's debug logging; it is off unless the
 * host app sets it.
 */
public class BuildConstant {

    public static boolean sIsDebugBuild = false;
}
