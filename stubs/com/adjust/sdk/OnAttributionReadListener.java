// Stand-in for Adjust SDK v5 (com.adjust.sdk.OnAttributionReadListener).
package com.adjust.sdk;

public interface OnAttributionReadListener {
    void onAttributionRead(AdjustAttribution attribution);
}
