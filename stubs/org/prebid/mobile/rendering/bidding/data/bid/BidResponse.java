/*
 * Stand-in for Prebid Mobile's BidResponse: a Prebid Server (OpenRTB) response; the winning bid is the
 * highest-priced one at or above the floor when floors are enforced.
 */
package org.prebid.mobile.rendering.bidding.data.bid;

import org.json.JSONArray;
import org.json.JSONObject;

public class BidResponse {
    private final String id;
    private Bid winningBid;
    private String winningBidder;

    public BidResponse(JSONObject json, double floor, boolean enforceFloor) {
        id = json.optString("id", null);
        JSONArray seats = json.optJSONArray("seatbid");
        for (int s = 0; seats != null && s < seats.length(); s++) {
            JSONObject seat = seats.optJSONObject(s);
            JSONArray bids = seat == null ? null : seat.optJSONArray("bid");
            for (int b = 0; bids != null && b < bids.length(); b++) {
                JSONObject bidJson = bids.optJSONObject(b);
                if (bidJson == null) continue;
                Bid bid = new Bid(bidJson);
                if (enforceFloor && bid.getPrice() < floor) continue;
                // The highest price wins here, unlike Prebid Mobile, where the winning bid is the
                // one the server's targeting keywords mark as winner.
                if (winningBid == null || bid.getPrice() > winningBid.getPrice()) {
                    winningBid = bid;
                    winningBidder = seat.optString("seat", null);
                }
            }
        }
    }

    public String getId() { return id; }
    public Bid getWinningBid() { return winningBid; }
    public String getWinningBidder() { return winningBidder; }
}
