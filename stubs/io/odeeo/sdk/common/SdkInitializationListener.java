/* Stand-in for Odeeo's SdkInitializationListener. */
package io.odeeo.sdk.common;

public interface SdkInitializationListener {
    void onInitializationSucceed();

    void onInitializationFailed(int errorCode, String errorMessage);
}
