/* Stand-in for Mintegral's MBConfiguration: the SDK version (read by reflection). */
package com.mbridge.msdk.out;

public final class MBConfiguration {
    public static final String SDK_VERSION = "MAL_17.0.91";

    private MBConfiguration() {}
}
