/* Stand-in for Prebid Mobile's TargetingParams: app, device and user data sent with every bid request. */
package org.prebid.mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TargetingParams {
    private static volatile String deviceIpAddress;
    private static volatile String bundleName;
    private static volatile String domain;
    private static volatile String publisherName;
    private static volatile String storeUrl;
    private static volatile List<ExternalUserId> externalUserIds = Collections.emptyList();

    private TargetingParams() {}

    public static void setDeviceIpAddress(String ip) { deviceIpAddress = ip; }
    public static void setBundleName(String bundle) { bundleName = bundle; }
    public static void setDomain(String value) { domain = value; }
    public static void setPublisherName(String name) { publisherName = name; }
    public static void setStoreUrl(String url) { storeUrl = url; }

    /** Never null: an empty list when none are set. */
    public static List<ExternalUserId> getExternalUserIds() { return externalUserIds; }

    public static void setExternalUserIds(List<ExternalUserId> ids) {
        externalUserIds = ids == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(ids));
    }

    /** Puts the app, device and user objects of an OpenRTB request. */
    static void fill(JSONObject request, String accountId) throws JSONException {
        JSONObject publisher = new JSONObject().put("id", accountId).putOpt("name", publisherName);
        request.put("app", new JSONObject().putOpt("bundle", bundleName).putOpt("domain", domain)
                .putOpt("storeurl", storeUrl).put("publisher", publisher));
        request.put("device", new JSONObject().putOpt("ip", deviceIpAddress));
        JSONArray eids = new JSONArray();
        for (ExternalUserId id : externalUserIds) eids.put(id.toJson());
        if (eids.length() > 0) request.put("user", new JSONObject().put("ext", new JSONObject().put("eids", eids)));
    }
}
