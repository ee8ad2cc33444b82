// Stand-in for Play Core in-app updates (com.google.android.play.core.install.InstallStateListener).
package com.google.android.play.core.install;

public interface InstallStateListener {
    void onStateUpdate(InstallState state);
}
