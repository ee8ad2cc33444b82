/* Stand-in for Amazon Publisher Services' DTBAdNetwork: the mediation that will use the bid. */
package com.amazon.device.ads;

public enum DTBAdNetwork { GOOGLE_AD_MANAGER, ADMOB, MAX, OTHER }
