/* Stand-in for MobileFuse's MobileFuseTargetingData: extended user ids by source (null removes one). */
package com.mobilefuse.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MobileFuseTargetingData {
    private static final Map<String, String> extendedUserIds = new ConcurrentHashMap<>();

    private MobileFuseTargetingData() {}

    public static void setExtendedUserId(String source, String id) {
        if (id == null) extendedUserIds.remove(source); else extendedUserIds.put(source, id);
    }
}
