// Stand-in for Adjust SDK v5 (com.adjust.sdk.AdjustThirdPartySharing): whether data may be shared with partners.
package com.adjust.sdk;

public class AdjustThirdPartySharing {
    final Boolean enabled;

    public AdjustThirdPartySharing(Boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "third party sharing " + enabled;
    }
}
