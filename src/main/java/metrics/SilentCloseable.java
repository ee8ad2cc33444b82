package metrics;

/** An {@link AutoCloseable} whose close does nothing by default. */
public interface SilentCloseable extends AutoCloseable {
    /**
     * Omitting throws Exception lets try-with-resources use this without a catch.
     */
    @Override
    default void close() {}
}
