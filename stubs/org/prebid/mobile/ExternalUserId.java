/* Stand-in for Prebid Mobile's ExternalUserId: ids of the user from one source (OpenRTB user.ext.eids). */
package org.prebid.mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ExternalUserId {
    private final String source;
    private final List<UniqueId> uniqueIds;

    public ExternalUserId(String source, List<UniqueId> uniqueIds) {
        this.source = source;
        this.uniqueIds = new ArrayList<>(uniqueIds);
    }

    public String getSource() { return source; }

    public List<UniqueId> getUniqueIds() { return uniqueIds; }

    JSONObject toJson() throws JSONException {
        JSONArray uids = new JSONArray();
        for (UniqueId id : uniqueIds) uids.put(id.toJson());
        return new JSONObject().put("source", source).put("uids", uids);
    }

    public static class UniqueId {
        private final String id;
        private final int atype;
        private String rtiPartner;

        public UniqueId(String id, int atype) {
            this.id = id;
            this.atype = atype;
        }

        public String getId() { return id; }

        public void setRtiPartner(String rtiPartner) { this.rtiPartner = rtiPartner; }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject().put("id", id).put("atype", atype);
            if (rtiPartner != null) json.put("ext", new JSONObject().put("rtiPartner", rtiPartner));
            return json;
        }
    }
}
