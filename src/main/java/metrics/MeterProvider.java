package metrics;

/** MeterProvider provides named instances of {@link Meter}. */
public interface MeterProvider {
    /** Retrieve a meter by name. Shortcut for calling {@link #meterBuilder(String)} */
    default Meter get(String api) {
        // Builds with only the name set. Use meterBuilder directly to configure anything further.
        return meterBuilder(api).build();
    }

    /** Create a builder for a {@link Meter} with the given name. */
    MeterBuilder meterBuilder(String instrumentationScopeName);

    /** Returns a noop provider. */
    static MeterProvider noop() {
        return NoopMeterProvider.getInstance();
    }
}
