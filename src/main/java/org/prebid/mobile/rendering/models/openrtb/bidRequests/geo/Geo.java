/*
 * Holds optional geographic fields for a bid request and turns them into a JSONObject through the
 * addToJson helper inherited from BaseBid.
 */
package org.prebid.mobile.rendering.models.openrtb.bidRequests.geo;

import org.json.JSONException;
import org.json.JSONObject;
import org.prebid.mobile.rendering.models.openrtb.bidRequests.BaseBid;

public class Geo extends BaseBid {

    public Float lat = null;
    public Float lon = null;
    public Integer type = null;
    public Integer accuracy = null;
    public Integer lastFix = null;
    public String country = null;
    public String region = null;
    public String regionFips104 = null;
    public String metro = null;
    public String city = null;
    public String zip = null;
    public Integer utcOffset = null;

    /**
     * Builds a new JSONObject on each call, using lowercase keys that differ from some field
     * names: lastFix becomes "lastfix", regionFips104 "regionfips104", utcOffset "utcoffset".
     */
    public JSONObject getJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        addToJson(jsonObject, "lat", lat);
        addToJson(jsonObject, "lon", lon);
        addToJson(jsonObject, "type", type);
        addToJson(jsonObject, "accuracy", accuracy);
        addToJson(jsonObject, "lastfix", lastFix);
        addToJson(jsonObject, "country", country);
        addToJson(jsonObject, "region", region);
        addToJson(jsonObject, "regionfips104", regionFips104);
        addToJson(jsonObject, "metro", metro);
        addToJson(jsonObject, "city", city);
        addToJson(jsonObject, "zip", zip);
        addToJson(jsonObject, "utcoffset", utcOffset);
        return jsonObject;
    }
}
