package app.ignite.connection;

public final class IntervalSampler extends ConnectionCallbacks {
   public IntervalSampler(IgniteServiceConnection conn) {
      super(conn, NoOpSuccessAction.INSTANCE, NoOpErrorAction.INSTANCE);
   }
}
