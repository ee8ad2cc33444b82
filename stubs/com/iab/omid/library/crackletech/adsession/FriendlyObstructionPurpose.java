/* Stand-in for the IAB Open Measurement SDK's FriendlyObstructionPurpose. */
package com.iab.omid.library.crackletech.adsession;

public enum FriendlyObstructionPurpose { VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER }
