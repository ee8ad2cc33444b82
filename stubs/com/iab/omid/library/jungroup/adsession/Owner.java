/* Stand-in for the IAB Open Measurement SDK's Owner (jungroup partner build): who sends a kind of events. */
package com.iab.omid.library.jungroup.adsession;

public enum Owner { NATIVE, JAVASCRIPT, NONE }
