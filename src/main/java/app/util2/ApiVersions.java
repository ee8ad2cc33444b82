/*
 * Exposes a shared default version provider and a check of the current library version against a
 * major, minor and patch triple.
 */
package app.util2;

import app.core.LibraryVersion;
import app.platform.DefaultVersionProvider;

public abstract class ApiVersions {
    public static final VersionProvider versionProvider = new DefaultVersionProvider();

    public static final boolean apiVersionIsAtLeast(int major, int minor, int patch) {
        return LibraryVersion.CURRENT.isAtLeast(major, minor, patch);
    }
}
