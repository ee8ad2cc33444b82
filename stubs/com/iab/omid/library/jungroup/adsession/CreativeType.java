/* Stand-in for the IAB Open Measurement SDK's CreativeType (jungroup partner build). */
package com.iab.omid.library.jungroup.adsession;

public enum CreativeType { DEFINED_BY_JAVASCRIPT, HTML_DISPLAY, NATIVE_DISPLAY, VIDEO, AUDIO }
