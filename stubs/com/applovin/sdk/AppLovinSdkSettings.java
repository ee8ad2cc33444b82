/* Stand-in for AppLovin's AppLovinSdkSettings: logging, debugger, user id and extra parameters, as set. */
package com.applovin.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppLovinSdkSettings {
    private volatile boolean verboseLogging;
    private volatile boolean creativeDebuggerEnabled = true;
    private volatile String userIdentifier;
    private final Map<String, String> extraParameters = new ConcurrentHashMap<>();

    AppLovinSdkSettings() {}

    public void setVerboseLogging(boolean enabled) { verboseLogging = enabled; }

    public boolean isCreativeDebuggerEnabled() { return creativeDebuggerEnabled; }

    public void setCreativeDebuggerEnabled(boolean enabled) { creativeDebuggerEnabled = enabled; }

    public String getUserIdentifier() { return userIdentifier; }

    public void setUserIdentifier(String userIdentifier) { this.userIdentifier = userIdentifier; }

    /** A null value removes the parameter. */
    public void setExtraParameter(String key, String value) {
        if (value == null) extraParameters.remove(key); else extraParameters.put(key, value);
    }
}
