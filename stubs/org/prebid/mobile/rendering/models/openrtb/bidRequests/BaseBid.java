/* Stand-in for Prebid Mobile's BaseBid: the base of OpenRTB request objects, writing set fields to JSON. */
package org.prebid.mobile.rendering.models.openrtb.bidRequests;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseBid {
    /** A null value leaves the key out. */
    protected void addToJson(JSONObject jsonObject, String key, Object value) throws JSONException {
        if (value != null) jsonObject.put(key, value);
    }
}
