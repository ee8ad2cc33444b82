// Stand-in for Adjust SDK v5 (com.adjust.sdk.AdjustAttribution): where an install came from (fields unknown without the Adjust server stay null).
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
}
