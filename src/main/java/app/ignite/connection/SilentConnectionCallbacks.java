package app.ignite.connection;

/**
 * Wires a connection to success and error actions that both do nothing.
 */
public final class SilentConnectionCallbacks extends ConnectionCallbacks {
   public SilentConnectionCallbacks(IgniteServiceConnection conn) {
      super(conn, NoOpSuccessAction.INSTANCE, NoOpErrorAction.INSTANCE);
   }
}
