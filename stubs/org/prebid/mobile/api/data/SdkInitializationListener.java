/* Stand-in for Prebid Mobile's SdkInitializationListener. */
package org.prebid.mobile.api.data;

public interface SdkInitializationListener {
    void onInitializationComplete(InitializationStatus status);
}
