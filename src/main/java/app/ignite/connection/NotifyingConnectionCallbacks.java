/*
 * Wires a connection to a session-clearing success action and an auth error handler.
 */
package app.ignite.connection;

public final class NotifyingConnectionCallbacks extends ConnectionCallbacks {
   public NotifyingConnectionCallbacks(IgniteServiceConnection conn) {
      super(conn, new ClearSessionScheduler(conn), new AuthErrorHandler(conn));
   }
}
