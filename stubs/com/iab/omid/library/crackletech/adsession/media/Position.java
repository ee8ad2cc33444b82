/* Stand-in for the IAB Open Measurement SDK's media Position. */
package com.iab.omid.library.crackletech.adsession.media;

public enum Position { PREROLL, MIDROLL, POSTROLL, STANDALONE }
