/*
 * Stand-in for Amazon Publisher Services' DTBAdResponse: the answer to a bid request, for the slots asked.
 * The stand-in bids nothing, so it carries no price points.
 */
package com.amazon.device.ads;

import java.util.Collections;
import java.util.List;

public final class DTBAdResponse {
    private final List<DTBAdSize> sizes;
    private final DTBAdNetworkInfo networkInfo;

    DTBAdResponse(List<DTBAdSize> sizes, DTBAdNetworkInfo networkInfo) {
        this.sizes = Collections.unmodifiableList(sizes);
        this.networkInfo = networkInfo;
    }

    @Override
    public String toString() {
        return "DTBAdResponse{network=" + (networkInfo != null ? networkInfo.getAdNetwork() : null) + ", sizes=" + sizes + "}";
    }
}
