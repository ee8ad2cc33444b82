/*
 * Exposes the active session and its id, both possibly absent. It also offers a setter taking a
 * nullable id with a flag, and registration of paid-event listeners.
 */
package app.session.manager;

import app.functions.PaidEventCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SessionManager {
    void addListener(@NotNull PaidEventCallback paidEventCallback);

    @Nullable
    Session2 getActiveSession();

    @Nullable
    String getActiveSessionId();

    void setActiveSession(@Nullable String sessionId, boolean flag);

    abstract class Defaults {
        @Nullable
        public static String getActiveSessionId(@NotNull SessionManager sessionManager) {
            Session2 activeSession = sessionManager.getActiveSession();
            if (activeSession != null) {
                return activeSession.getId();
            }
            return null;
        }
    }
}
