/* Stand-in for Fyber's InneractiveAdRequest: a request for one spot. */
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    private final String spotId;

    public InneractiveAdRequest(String spotId) {
        this.spotId = spotId;
    }

    public String getSpotId() { return spotId; }
}
