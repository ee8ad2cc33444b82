/* Stand-in for Prebid Mobile's Bid: one OpenRTB bid of a Prebid Server response. */
package org.prebid.mobile.rendering.bidding.data.bid;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Bid {
    private final double price;
    private final String adm;
    private final String crid;
    private final List<String> adomain;
    private final List<String> cat;
    private final int width;
    private final int height;
    private final String nurl;
    private final String burl;
    private final String lurl;

    Bid(JSONObject json) {
        price = json.optDouble("price", 0);
        adm = json.optString("adm", "");
        crid = json.optString("crid", null);
        adomain = strings(json.optJSONArray("adomain"));
        cat = strings(json.optJSONArray("cat"));
        width = json.optInt("w");
        height = json.optInt("h");
        nurl = json.optString("nurl", null);
        burl = json.optString("burl", null);
        lurl = json.optString("lurl", null);
    }

    private static List<String> strings(JSONArray array) {
        if (array == null) return null;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    public double getPrice() { return price; }
    public String getAdm() { return adm; }
    public String getCrid() { return crid; }
    public List<String> getAdomain() { return adomain; }
    public List<String> getCat() { return cat; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public String getNurl() { return nurl; }
    public String getBurl() { return burl; }
    public String getLurl() { return lurl; }
}
