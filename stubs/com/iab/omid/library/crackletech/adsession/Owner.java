/* Stand-in for the IAB Open Measurement SDK's Owner: who sends a kind of events. */
package com.iab.omid.library.crackletech.adsession;

public enum Owner { NATIVE, JAVASCRIPT, NONE }
