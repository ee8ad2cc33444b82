/* Stand-in for the IAB Open Measurement SDK's ImpressionType (jungroup partner build). */
package com.iab.omid.library.jungroup.adsession;

public enum ImpressionType { DEFINED_BY_JAVASCRIPT, UNSPECIFIED, LOADED, BEGIN_TO_RENDER, ONE_PIXEL, VIEWABLE, AUDIBLE, OTHER }
