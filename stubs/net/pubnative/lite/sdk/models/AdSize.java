/* Stand-in for Verve HyBid's AdSize. */
package net.pubnative.lite.sdk.models;

public enum AdSize { SIZE_320x50, SIZE_300x250, SIZE_728x90 }
