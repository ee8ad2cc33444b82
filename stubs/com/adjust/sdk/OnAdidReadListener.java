// Stand-in for Adjust SDK v5 (com.adjust.sdk.OnAdidReadListener).
package com.adjust.sdk;

public interface OnAdidReadListener {
    void onAdidRead(String adid);
}
