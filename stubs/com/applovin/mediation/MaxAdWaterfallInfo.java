/* Stand-in for AppLovin MAX's MaxAdWaterfallInfo: the waterfall that served or failed a load. */
package com.applovin.mediation;

import java.util.List;

public interface MaxAdWaterfallInfo {
    String getName();
    String getTestName();
    List<MaxNetworkResponseInfo> getNetworkResponses();
    long getLatencyMillis();
}
