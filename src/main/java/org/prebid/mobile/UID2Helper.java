/*
 * Keeps a single UID2 entry in the external user id list held by TargetingParams, found by its
 * source "uidapi.com". Each method reads the current list through getExternalUserIds. The methods
 * that change it build a new list and write it back with setExternalUserIds. Setting a token
 * replaces any existing entry with that source, and clearing removes all such entries.
 */
package org.prebid.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UID2Helper {
    /**
     * Keeps every entry whose source is not "uidapi.com". Calling equals on the literal means an
     * entry with a null source is kept rather than throwing. An empty result is stored as null, so
     * a list that held only the UID2 entry ends as null, not as an empty list.
     */
    public static void clearUID2Token() {
        List<ExternalUserId> externalUserIds = new ArrayList<>();

        for (ExternalUserId externalUserId : TargetingParams.getExternalUserIds()) {
            if (!"uidapi.com".equals(externalUserId.getSource())) {
                externalUserIds.add(externalUserId);
            }
        }

        TargetingParams.setExternalUserIds(externalUserIds.isEmpty() ? null : externalUserIds);
    }

    /**
     * Returns the id of the first UniqueId of the first "uidapi.com" entry that has any ids.
     * Entries with an empty id list are skipped and the search goes on. Returns null when no entry
     * qualifies.
     */
    @Nullable
    public static String getUID2Token() {
        for (ExternalUserId externalUserId : TargetingParams.getExternalUserIds()) {
            if ("uidapi.com".equals(externalUserId.getSource())) {
                List<ExternalUserId.UniqueId> uniqueIds = externalUserId.getUniqueIds();
                if (!uniqueIds.isEmpty()) {
                    return uniqueIds.get(0).getId();
                }
            }
        }

        return null;
    }

    /**
     * Returns true as soon as any entry has the "uidapi.com" source, even if its id list is empty.
     * So this can return true while getUID2Token returns null.
     */
    public static boolean hasUID2Token() {
        for (ExternalUserId externalUserId : TargetingParams.getExternalUserIds()) {
            if ("uidapi.com".equals(externalUserId.getSource())) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty token only logs a warning and leaves the stored list unchanged.
     */
    public static void setUID2Token(@NonNull String uidToken) {
        if (uidToken.isEmpty()) {
            LogUtil.warning("UID2Helper", "Empty UID2 token provided");
            return;
        }

        ExternalUserId.UniqueId uniqueId = new ExternalUserId.UniqueId(uidToken, 1);
        uniqueId.setRtiPartner("UID2");
        ExternalUserId newUID2 = new ExternalUserId("uidapi.com", Collections.singletonList(uniqueId));
        List<ExternalUserId> updated = new ArrayList<>();

        // Existing UID2 entries are dropped and the new one is appended last. This leaves exactly
        // one "uidapi.com" entry, and the other entries keep their order.
        for (ExternalUserId externalUserId : TargetingParams.getExternalUserIds()) {
            if (!"uidapi.com".equals(externalUserId.getSource())) {
                updated.add(externalUserId);
            }
        }

        updated.add(newUID2);
        TargetingParams.setExternalUserIds(updated);
    }
}
