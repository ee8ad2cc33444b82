// Stand-in for Adjust SDK v5 (com.adjust.sdk.AdjustSessionSuccess): a tracked session.
package com.adjust.sdk;

public class AdjustSessionSuccess {
    public String message;
    public String timestamp;
    public String adid;
}
