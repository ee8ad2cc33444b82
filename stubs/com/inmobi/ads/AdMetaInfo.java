/* Stand-in for InMobi's AdMetaInfo: a loaded ad's creative id and bid (the "bid" of its bid info, else 0). */
package com.inmobi.ads;

import org.json.JSONObject;

public class AdMetaInfo {
    private final String creativeID;
    private final JSONObject bidInfo;

    public AdMetaInfo(String creativeID, JSONObject bidInfo) {
        this.creativeID = creativeID;
        this.bidInfo = bidInfo;
    }

    public String getCreativeID() { return creativeID; }

    public double getBid() { return bidInfo == null ? 0 : bidInfo.optDouble("bid", 0); }
}
