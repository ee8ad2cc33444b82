package metrics;

/** An {@link AutoCloseable} whose close throws no checked exceptions and does nothing by default. */
public interface QuietCloseable extends AutoCloseable {
    /**
     * The override drops the throws clause, so callers never need to catch Exception.
     */
    @Override
    default void close() {}
}
