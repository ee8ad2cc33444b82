/*
 * An AutoCloseable whose default close does nothing and declares no checked exception.
 */
package metrics;

public interface NoOpCloseable extends AutoCloseable {
    @Override
    default void close() {}
}
