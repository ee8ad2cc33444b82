/* Stand-in for PubMatic's OpenWrapSDK: external user ids, one per source (a newer id replaces the older). */
package com.pubmatic.sdk.common;

import com.pubmatic.sdk.common.models.POBExternalUserId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OpenWrapSDK {
    private static final Map<String, POBExternalUserId> externalUserIds = new ConcurrentHashMap<>();

    private OpenWrapSDK() {}

    public static void addExternalUserId(POBExternalUserId id) {
        externalUserIds.put(id.getSource(), id);
    }
}
