/*
 * Declares reporting a non-null session id and dispatching a session buffer.
 */
package app.session.bridge;

import org.jetbrains.annotations.NotNull;

public interface SessionReporter {
    void reportSession(@NotNull String sessionId);

    void dispatchSessionBuffer();
}
