package app.ignite.connection;

public final class SignalSampler extends ConnectionCallbacks {
   public SignalSampler(IgniteServiceConnection conn) {
      super(conn, new ClearSessionScheduler(conn), new AuthErrorHandler(conn));
   }
}
