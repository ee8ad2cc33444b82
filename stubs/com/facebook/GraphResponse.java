/* Stand-in for Facebook's GraphResponse: an answer of the Graph API; here always a failed one, without JSON. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    public JSONObject getJSONObject() { return null; }
}
