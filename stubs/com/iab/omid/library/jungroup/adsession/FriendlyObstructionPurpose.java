/* Stand-in for the IAB Open Measurement SDK's FriendlyObstructionPurpose (jungroup partner build). */
package com.iab.omid.library.jungroup.adsession;

public enum FriendlyObstructionPurpose { VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER }
